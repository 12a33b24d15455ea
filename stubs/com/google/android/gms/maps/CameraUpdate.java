// Stand-in for the Google Maps SDK: the real map is drawn by the Google Play services app, which this machine lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change: a new target (or null to keep it) and a zoom, absolute or added to the current one. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final boolean zoomBy;

    CameraUpdate(LatLng target, float zoom, boolean zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
