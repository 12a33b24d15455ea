// Stand-in for the Google Maps SDK: the real map is drawn by the Google Play services app, which this machine lacks.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
