// Stand-in for play-services-maps' com.google.android.gms.maps.model.MapStyleOptions: a JSON map style (the
// stand-in MapView paints its background in the colour of the style's general "geometry" rule).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Reads the style JSON from a raw resource; throws Resources.NotFoundException when it cannot be read. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
    }

    /**
     * Stand-in internal: the colour of the last rule with no featureType and elementType "geometry" (or fallback when
     * there is none); null when the JSON is not a style array.
     */
    public Integer backgroundColor(int fallback) {
        try {
            JSONArray rules = new JSONArray(json);
            int color = fallback;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.has("featureType") || !"geometry".equals(rule.optString("elementType"))) continue;
                JSONArray stylers = rule.optJSONArray("stylers");
                for (int j = 0; stylers != null && j < stylers.length(); j++) {
                    String c = stylers.getJSONObject(j).optString("color", null);
                    // A colour that Color.parseColor cannot read throws IllegalArgumentException,
                    // so the whole method answers null rather than the fallback.
                    if (c != null) color = Color.parseColor(c);
                }
            }
            return color;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
