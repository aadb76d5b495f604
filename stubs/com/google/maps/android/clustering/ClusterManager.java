// Stand-in for android-maps-utils' ClusterManager: keeps its items and, when the camera settles (or cluster() is
// called), shows each item on the map as a marker, replacing the markers it showed before. No grouping of nearby items.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final List<Marker> shown = new ArrayList<>();

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        for (Marker marker : shown) marker.remove();
        shown.clear();
        for (T item : items) {
            // Snippet is dropped here, unlike the library's default renderer, which also sets it
            // on the marker.
            shown.add(map.addMarker(new MarkerOptions().position(item.getPosition()).title(item.getTitle())));
        }
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    /** No item click listener can be set here, so the click is left to the map (it centres on the marker). */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
