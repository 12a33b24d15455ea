// Stand-in for the Google Maps SDK: the real map is drawn by the Google Play services app, which this machine lacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.VisibleRegion;

/** Keeps the camera, type and style of a map drawn as one solid colour on its view. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int NORMAL_COLOR = Color.rgb(232, 228, 216);

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 3;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveCanceledListener moveCanceledListener;

    GoogleMap(View view) {
        this.view = view;
        draw();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        draw();
    }

    public void setMapStyle(MapStyleOptions style) {
        this.style = style;
        draw();
    }

    /**
     * The Maps SDK throws a SecurityException here when location permission is missing; this stub
     * only stores the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The device's last known location, GPS first, while the my-location layer is on. */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target);
    }

    /** The camera moves at once: move started, the update, moving, then idle. */
    public void animateCamera(CameraUpdate update) {
        if (moveStartedListener != null)
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (update.target != null)
            target = update.target;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoomBy ? zoom + update.zoom : update.zoom));
        if (moveListener != null)
            moveListener.onCameraMove();
        cameraIdle();
    }

    void cameraIdle() {
        if (idleListener != null)
            idleListener.onCameraIdle();
    }

    /** Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level. */
    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        double world = 256 * Math.pow(2, zoom);
        double x = (target.longitude + 180) / 360 * world;
        double sin = Math.sin(Math.toRadians(target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double halfWidth = view.getWidth() / density / 2, halfHeight = view.getHeight() / density / 2;
        LatLng southwest = new LatLng(latitude(y + halfHeight, world), (x - halfWidth) / world * 360 - 180);
        LatLng northeast = new LatLng(latitude(y - halfHeight, world), (x + halfWidth) / world * 360 - 180);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    private static double latitude(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    private void draw() {
        switch (mapType) {
            case MAP_TYPE_SATELLITE:
                view.setBackgroundColor(Color.rgb(38, 70, 40));
                break;
            case MAP_TYPE_TERRAIN:
                view.setBackgroundColor(Color.rgb(196, 214, 160));
                break;
            case MAP_TYPE_HYBRID:
                view.setBackgroundColor(Color.rgb(60, 76, 96));
                break;
            default:
                view.setBackgroundColor(style == null ? NORMAL_COLOR : style.getColor(NORMAL_COLOR));
        }
    }
}
