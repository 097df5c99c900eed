// Stand-in for play-services-maps' com.google.android.gms.maps.model.Polyline: a line kept by the stand-in
// GoogleMap, which draws it on its MapView.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final Runnable onRemove;

    /** Stand-in internal: made by GoogleMap.addPolyline, which is told of the removal. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        points = Collections.unmodifiableList(new ArrayList<>(options.points));
        width = options.width;
        color = options.color;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    /** Takes the line off its map. */
    public void remove() {
        onRemove.run();
    }
}
