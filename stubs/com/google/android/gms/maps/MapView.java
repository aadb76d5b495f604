// Stand-in for the Google Maps SDK's MapView: a plain view that hands the code a map object (GoogleMap) and draws its
// markers on a blank background; the real map renderer needs Google Play services on the device.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Draws the markers and the my-location and compass controls itself from the map object's state; a
 * drag or pinch never moves the camera, unlike the real MapView, where gestures pan, zoom, tilt
 * and rotate the map.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private boolean started;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClickable(true);
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (camera != null) {
            map.restoreCamera(new CameraPosition(new LatLng(camera[0], camera[1]),
                    (float) camera[2], (float) camera[3], (float) camera[4]));
        }
    }

    /** The callback gets the map on the main thread, after the current message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onStart() {
        started = true;
        loadWhenShown();
    }

    public void onResume() {
        resumed = true;
        loadWhenShown();
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        map.destroy();
    }

    public void onLowMemory() {
        destroyDrawingCache();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{
                camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
    }

    /** The map counts as loaded once this view is started, resumed and attached; View.post waits for attachment. */
    void loadWhenShown() {
        if (started && resumed && !destroyed) {
            post(() -> {
                if (started && resumed && !destroyed) map.deliverMapLoaded();
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(232, 234, 223));
        Projection projection = map.getProjection();
        float radius = 8 * density;
        for (Marker marker : map.markers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon().getBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
            } else {
                // A default marker is drawn as a filled circle of its hue sitting just above the
                // point, not as the SDK's pin shape.
                paint.setColor(Color.HSVToColor(new float[]{marker.getIcon().getHue(), 0.9f, 0.9f}));
                canvas.drawCircle(p.x, p.y - radius, radius, paint);
            }
        }
        if (map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled()) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() - 28 * density, 28 * density, 20 * density, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(getWidth() - 28 * density, 28 * density, 6 * density, paint);
        }
        CameraPosition camera = map.getCameraPosition();
        if (map.getUiSettings().isCompassEnabled() && (camera.bearing != 0f || camera.tilt != 0f)) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(28 * density, 28 * density, 20 * density, paint);
            paint.setColor(Color.RED);
            canvas.drawRect(26 * density, 12 * density, 30 * density, 28 * density, paint);
        }
    }

    /** Taps reach the my-location button (top right) or the marker under the finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every finger lift counts as a tap, even at the end of a drag, and a tap on the compass
        // does not reset the bearing, whereas the SDK's compass turns the map back to north.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        if (map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled()
                && Math.hypot(getWidth() - 28 * density - x, 28 * density - y) <= 20 * density) {
            map.clickMyLocationButton();
            return true;
        }
        Marker marker = map.markerAt(x, y, 8 * density);
        if (marker != null) {
            map.clickMarker(marker);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
