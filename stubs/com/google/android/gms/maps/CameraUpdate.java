// Stand-in for the Google Maps SDK's CameraUpdate: a camera move, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** width and height are the map's area left inside its padding, in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
