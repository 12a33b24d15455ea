// Stand-in for the Google Maps SDK: the real map is drawn by the Google Play services app, which this machine lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 1, true);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, -1, true);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, false);
    }
}
