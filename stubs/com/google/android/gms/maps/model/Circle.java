/*
 * Stand-in for the map renderer's Circle (Google Maps is not served here): a circle kept on the
 * map until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> onMap;

    /** Made by GoogleMap.addCircle, which passes the map's list of circles. */
    public Circle(CircleOptions options, List<Circle> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
