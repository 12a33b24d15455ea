// Stand-in for the Google Maps SDK: the real map is drawn by the Google Play services app, which this machine lacks.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/** A map style: JSON, an array of style rules. */
public final class MapStyleOptions {
    final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new MapStyleOptions(scanner.hasNext() ? scanner.next() : "");
        } catch (java.io.IOException e) {
            // A read failure throws IllegalStateException here; the SDK throws
            // Resources.NotFoundException.
            throw new IllegalStateException(e);
        }
    }

    /** The colour of the style's first rule, or the fallback when the style has none. */
    public int getColor(int fallback) {
        try {
            return android.graphics.Color.parseColor(new org.json.JSONArray(json).getJSONObject(0)
                    .getJSONArray("stylers").getJSONObject(0).getString("color"));
        } catch (Exception e) {
            return fallback;
        }
    }
}
