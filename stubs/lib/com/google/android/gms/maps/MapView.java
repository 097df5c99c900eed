// Stand-in for play-services-maps' com.google.android.gms.maps.MapView (the real one needs Google Play services,
// absent under Robolectric): a FrameLayout that owns one stand-in GoogleMap, hands it to getMapAsync callbacks on
// the main looper once onCreate has run, and draws it plainly (Web Mercator grid, polylines, markers with their
// info windows, the my-location dot and button).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int LAND = 0xfff2efe9;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Makes the map; callbacks asked for before this get it now. The saved state is not used by the stand-in. */
    public void onCreate(Bundle savedInstanceState) {
        if (map != null || destroyed) return;
        map = new GoogleMap(this);
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
    }

    /**
     * The library's onStart, onStop and onSaveInstanceState lifecycle methods are absent here.
     */
    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    /** Clears the map; later getMapAsync callbacks and the map's listeners are not called. */
    public void onDestroy() {
        if (map != null) map.clear();
        destroyed = true;
        resumed = false;
        waiting.clear();
        main.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
        // The real map frees its tile caches here; the stand-in draws from no cache, so there is nothing to free.
    }

    /** Hands the map to the callback on the main looper (after onCreate; a destroyed view never calls back). */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (destroyed) return;
        if (map == null) {
            waiting.add(callback);
            return;
        }
        main.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    boolean isResumed() {
        return resumed;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    // ---- drawing: Web Mercator around the camera target ----

    private float[] toScreen(LatLng p) {
        double world = 256.0 * getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
        LatLng c = map.getCameraPosition().target;
        return new float[]{
                (float) (getWidth() / 2.0 + (mercatorX(p.longitude) - mercatorX(c.longitude)) * world),
                (float) (getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(c.latitude)) * world)};
    }

    private static double mercatorX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private float[] myLocationButton() {
        float d = getResources().getDisplayMetrics().density;
        return new float[]{getWidth() - 60 * d, 12 * d, getWidth() - 12 * d, 60 * d};
    }

    private boolean showsMyLocationButton() {
        return map != null && map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) return;
        // Of a style only its background colour is drawn; the library styles roads, labels and
        // every other feature the JSON names.
        Integer land = map.style() != null ? map.style().backgroundColor(LAND) : null;
        canvas.drawColor(land != null ? land : LAND);
        float tile = 256f * getResources().getDisplayMetrics().density;
        float[] origin = toScreen(map.getCameraPosition().target);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0x22000000);
        for (float x = origin[0] % tile; x < getWidth(); x += tile) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = origin[1] % tile; y < getHeight(); y += tile) canvas.drawLine(0, y, getWidth(), y, paint);
        for (Polyline line : map.polylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            float[] prev = null;
            for (LatLng p : line.getPoints()) {
                float[] s = toScreen(p);
                if (prev != null) canvas.drawLine(prev[0], prev[1], s[0], s[1], paint);
                prev = s;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        List<Marker> markers = new ArrayList<>(map.markers());
        markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Marker marker : markers) {
            float[] s = toScreen(marker.getPosition());
            marker.draw(canvas, s[0], s[1], paint);
        }
        Location me = map.myLocation();
        if (me != null) {
            float[] s = toScreen(new LatLng(me.getLatitude(), me.getLongitude()));
            paint.setColor(0xffffffff);
            canvas.drawCircle(s[0], s[1], 14f, paint);
            paint.setColor(0xff4285f4);
            canvas.drawCircle(s[0], s[1], 10f, paint);
        }
        if (showsMyLocationButton()) {
            float[] b = myLocationButton();
            paint.setColor(0xffffffff);
            canvas.drawRect(b[0], b[1], b[2], b[3], paint);
            paint.setColor(0xff666666);
            canvas.drawCircle((b[0] + b[2]) / 2, (b[1] + b[3]) / 2, (b[2] - b[0]) / 5, paint);
        }
    }

    /** A tap on the drawn my-location button is the user's click on it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps on the my-location button are handled; unlike the library's map, drags, pinch
        // zooms and marker or map taps do nothing here and come in only through GoogleMap's
        // deliver methods.
        if (showsMyLocationButton()) {
            float[] b = myLocationButton();
            boolean inside = event.getX() >= b[0] && event.getX() <= b[2] && event.getY() >= b[1] && event.getY() <= b[3];
            if (inside && event.getAction() == MotionEvent.ACTION_UP) map.deliverMyLocationButtonClick();
            if (inside) return true;
        }
        return super.onTouchEvent(event);
    }
}
