/*
 * Stand-in for the map renderer (Google Maps is not served here): the callback that receives the
 * map once SupportMapFragment.getMapAsync has it ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
