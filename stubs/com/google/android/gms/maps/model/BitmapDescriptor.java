// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker image, either a bitmap or a default pin colour (hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The image to draw, or null for a default pin in the colour of {@link #getHue()}. */
    public Bitmap getBitmap() {
        // The Maps SDK's BitmapDescriptor has no public image or hue getters.
        return bitmap;
    }

    public float getHue() {
        return hue;
    }
}
