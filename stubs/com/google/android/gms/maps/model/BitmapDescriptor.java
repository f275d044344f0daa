/*
 * Stand-in for the map renderer's BitmapDescriptor (Google Maps is not served here): the image of
 * a marker, kept as the bitmap it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
