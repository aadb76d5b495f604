// Stand-in for the trail library's Route: a line through LatLngs with a bottom and a top colour, drawn by the
// RouteOverlayView its Builder was given.
package com.amalbit.trail;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Route {
    private final RouteOverlayView.RouteType routeType;
    private final List<LatLng> latLngs;
    private final int bottomLayerColor;
    private final int topLayerColor;
    private final CameraPosition cameraPosition;

    private Route(Builder builder) {
        routeType = builder.routeType;
        latLngs = Collections.unmodifiableList(new ArrayList<>(builder.latLngs));
        bottomLayerColor = builder.bottomLayerColor;
        topLayerColor = builder.topLayerColor;
        cameraPosition = builder.cameraPosition;
    }

    public RouteOverlayView.RouteType getRouteType() {
        return routeType;
    }

    public List<LatLng> getLatLngs() {
        return latLngs;
    }

    public int getBottomLayerColor() {
        return bottomLayerColor;
    }

    public int getTopLayerColor() {
        return topLayerColor;
    }

    /** The map camera the route was created at. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public static final class Builder {
        private final RouteOverlayView overlayView;
        private RouteOverlayView.RouteType routeType = RouteOverlayView.RouteType.PATH;
        private List<LatLng> latLngs;
        private int bottomLayerColor;
        private int topLayerColor;
        private CameraPosition cameraPosition;
        private Projection projection;

        public Builder(RouteOverlayView overlayView) {
            this.overlayView = overlayView;
        }

        public Builder setRouteType(RouteOverlayView.RouteType routeType) {
            this.routeType = routeType;
            return this;
        }

        public Builder setCameraPosition(CameraPosition cameraPosition) {
            this.cameraPosition = cameraPosition;
            return this;
        }

        public Builder setProjection(Projection projection) {
            this.projection = projection;
            return this;
        }

        public Builder setLatLngs(List<LatLng> latLngs) {
            this.latLngs = latLngs;
            return this;
        }

        public Builder setBottomLayerColor(int color) {
            this.bottomLayerColor = color;
            return this;
        }

        public Builder setTopLayerColor(int color) {
            this.topLayerColor = color;
            return this;
        }

        /** Builds the route and draws it on the overlay view. */
        public Route create() {
            if (overlayView == null || projection == null || latLngs == null) {
                throw new IllegalStateException("overlay view, projection and LatLngs are required");
            }
            Route route = new Route(this);
            overlayView.addRoute(route, projection);
            return route;
        }
    }
}
