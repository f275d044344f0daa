/*
 * Stand-in for the map renderer's GoogleMap (Google Maps is not served here). Nothing is drawn:
 * the map keeps the markers, circles and camera position that the app sets, and tells a camera
 * move listener about each camera change.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** Web Mercator: the whole world is 256 dp wide at zoom 0. */
    private static final double WORLD_DP = 256;
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private View view;

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public void animateCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else {
            camera = fit(update.bounds, update.padding);
        }
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the view less the
     * padding; before the view has a size only the centre changes.
     */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        LatLng centre = new LatLng(inverseMercatorY((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        if (view == null || view.getWidth() <= 2 * padding || view.getHeight() <= 2 * padding) {
            return new CameraPosition(centre, camera.zoom);
        }
        float density = view.getResources().getDisplayMetrics().density;
        double width = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double height = Math.abs(south - north);
        double zoom = MAX_ZOOM;
        if (width > 0) {
            zoom = Math.min(zoom, log2((view.getWidth() - 2 * padding) / density / WORLD_DP / width));
        }
        if (height > 0) {
            zoom = Math.min(zoom, log2((view.getHeight() - 2 * padding) / density / WORLD_DP / height));
        }
        return new CameraPosition(centre, (float) Math.max(0, zoom));
    }

    /** Latitude to the Web Mercator y, 0 at the top of the world and 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double inverseMercatorY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
