// Stand-in for play-services-maps' com.google.android.gms.maps.model.Marker: a marker kept by the stand-in
// GoogleMap (com.google.android.gms.maps.GoogleMap), which draws it on its MapView.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class Marker {
    private final Runnable onChange;
    private final Runnable onRemove;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private final float zIndex;
    private final float anchorU;
    private final float anchorV;
    private Object tag;
    private boolean infoWindowShown;

    /** Stand-in internal: made by GoogleMap.addMarker, which is told of every change and of the removal. */
    public Marker(MarkerOptions options, Runnable onChange, Runnable onRemove) {
        this.onChange = onChange;
        this.onRemove = onRemove;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        visible = options.visible;
        zIndex = options.zIndex;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
        onChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Shows the title bubble above the marker (a marker without a title has none). */
    public void showInfoWindow() {
        infoWindowShown = visible && title != null;
        onChange.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Takes the marker off its map. */
    public void remove() {
        infoWindowShown = false;
        onRemove.run();
    }

    /** Stand-in internal: draws the marker with its anchor on the screen point (x, y) of its position. */
    public void draw(Canvas canvas, float x, float y, Paint paint) {
        if (!visible) return;
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        float top;
        if (bitmap != null) {
            top = y - anchorV * bitmap.getHeight();
            canvas.drawBitmap(bitmap, x - anchorU * bitmap.getWidth(), top, paint);
        } else {
            // With no icon, this stub paints a red dot of radius 16 whose bottom sits on the
            // point, where the library draws its default pin image.
            float r = 16f;
            paint.setColor(0xffe53935);
            canvas.drawCircle(x, y - r, r, paint);
            top = y - 2 * r;
        }
        if (infoWindowShown) {
            String text = snippet != null ? title + " - " + snippet : title;
            paint.setTextSize(28f);
            float w = paint.measureText(text) + 24f;
            paint.setColor(0xffffffff);
            // The bubble is 44 pixels tall and ends 8 pixels above the image top; a 40-pixel icon
            // anchored at its bottom has its top at y - 40, so the box spans y - 92 to y - 48.
            canvas.drawRect(x - w / 2, top - 52f, x + w / 2, top - 8f, paint);
            paint.setColor(0xff212121);
            canvas.drawText(text, x - w / 2 + 12f, top - 20f, paint);
        }
    }
}
