// Stand-in for the trail library's RouteOverlayView: a transparent view laid over the map that draws the routes it is
// given as two-layer paths, re-projected whenever the map camera moves.
package com.amalbit.trail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteOverlayView extends View {
    public enum RouteType { PATH }

    private final List<Route> routes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private Projection projection;

    public RouteOverlayView(Context context) {
        this(context, null);
    }

    public RouteOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Redraws the routes with the map's new projection. */
    public void onCameraMove(Projection projection, CameraPosition cameraPosition) {
        this.projection = projection;
        invalidate();
    }

    /** Test hook: the routes drawn on this overlay, oldest first. */
    public List<Route> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    void addRoute(Route route, Projection projection) {
        routes.add(route);
        this.projection = projection;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (projection == null) return;
        for (Route route : routes) {
            Path path = new Path();
            for (LatLng latLng : route.getLatLngs()) {
                Point p = projection.toScreenLocation(latLng);
                if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(route.getBottomLayerColor());
            paint.setStrokeWidth(8 * density);
            canvas.drawPath(path, paint);
            paint.setColor(route.getTopLayerColor());
            paint.setStrokeWidth(4 * density);
            canvas.drawPath(path, paint);
        }
    }
}
