// Stand-in for the Google Maps SDK: the real map is drawn by the Google Play services app, which this machine lacks.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Compass and rotate gestures start disabled here, unlike the SDK, which enables them by
     * default.
     */
    boolean compassEnabled, rotateGesturesEnabled, myLocationButtonEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
