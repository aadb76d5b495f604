// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when MapView.getMapAsync has a map object.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
