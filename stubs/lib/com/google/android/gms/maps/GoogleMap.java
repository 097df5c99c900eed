// Stand-in for play-services-maps' com.google.android.gms.maps.GoogleMap (the real map is drawn by Google Play
// services, absent under Robolectric). It keeps the markers, polylines, camera, map type and style, ui settings
// and the my-location layer, calls the listeners the app sets, and redraws its MapView.
//
// What the device and its user do to a real map comes in through the deliver* methods (the host's part, called
// by whoever plays the device, e.g. a test): a location fix, a tap on a marker, on the map or on the my-location
// button, and a drag of the map.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /**
     * Only MAP_TYPE_NORMAL is defined, and setMapType stores any int without drawing differently;
     * the library also has satellite, terrain, hybrid and none types with their own imagery.
     */
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is consumed; false lets the map show the info window and centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMyLocationButtonClickListener {
        /** True when the click is consumed; false lets the map move the camera to the my-location fix. */
        boolean onMyLocationButtonClick();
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

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private float minZoom = 2f;
    private float maxZoom = 21f;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    private Location myLocation;

    private OnMapClickListener onMapClick;
    private OnMarkerClickListener onMarkerClick;
    private OnMyLocationChangeListener onMyLocationChange;
    private OnMyLocationButtonClickListener onMyLocationButtonClick;
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnCameraMoveListener onCameraMove;
    private OnCameraIdleListener onCameraIdle;

    GoogleMap(MapView view) {
        this.view = view;
        uiSettings = new UiSettings(this::redraw);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turns the my-location layer on or off; while off, location fixes are not taken. */
    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here; the library throws SecurityException when the
        // layer is turned on without it.
        myLocationEnabled = enabled;
        if (!enabled) myLocation = null;
        redraw();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    /** Applies a JSON style; answers false (keeping the old style) when the JSON is not a style array. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null && style.backgroundColor(0) == null) return false;
        this.style = style;
        redraw();
        return true;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (maxZoom < minZoom) maxZoom = minZoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        if (minZoom > maxZoom) minZoom = maxZoom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * Moves the camera: the new position holds at once, and the camera listeners (move started with
     * REASON_DEVELOPER_ANIMATION, move, idle) and then the callback run on the main looper, without waiting out the
     * duration; once the MapView is destroyed, none of them is called.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // Any duration is accepted here, including the zero that the one-argument form passes; the
        // library's three-argument form throws IllegalArgumentException unless the duration is
        // strictly positive.
        moveCamera(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] self = new Marker[1];
        self[0] = new Marker(options, this::redraw, () -> {
            markers.remove(self[0]);
            redraw();
        });
        markers.add(self[0]);
        redraw();
        return self[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] self = new Polyline[1];
        self[0] = new Polyline(options, () -> {
            polylines.remove(self[0]);
            redraw();
        });
        polylines.add(self[0]);
        redraw();
        return self[0];
    }

    /** Removes every marker and polyline. */
    public void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
        for (Polyline p : new ArrayList<>(polylines)) p.remove();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChange = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClick = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStarted = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdle = listener;
    }

    // ---- The host's part: what the device and the user do to the map ----

    /**
     * The device's location provider reports a fix to the my-location layer. It is taken only while the layer is on
     * and the MapView is resumed (never once it is destroyed); the my-location listener is then called with it.
     * Answers whether it was taken.
     */
    public boolean deliverMyLocation(Location location) {
        if (!myLocationEnabled || !view.isResumed() || view.isDestroyed()) return false;
        myLocation = new Location(location);
        redraw();
        if (onMyLocationChange != null) onMyLocationChange.onMyLocationChange(myLocation);
        return true;
    }

    /**
     * The user taps a marker of this map. Unless the marker-click listener consumes it, the map shows the marker's
     * info window and centres the camera on it. Answers whether the listener consumed it.
     */
    public boolean deliverMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible())
            throw new IllegalArgumentException("marker is not shown on this map");
        boolean consumed = onMarkerClick != null && onMarkerClick.onMarkerClick(marker);
        if (!consumed) {
            for (Marker m : markers) if (m != marker && m.isInfoWindowShown()) m.hideInfoWindow();
            marker.showInfoWindow();
            moveCamera(new CameraPosition(marker.getPosition(), camera.zoom), OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
        }
        return consumed;
    }

    /** The user taps the map (not a marker): open info windows close and the map-click listener gets the point. */
    public void deliverMapClick(LatLng point) {
        for (Marker m : markers) if (m.isInfoWindowShown()) m.hideInfoWindow();
        if (onMapClick != null) onMapClick.onMapClick(point);
    }

    /**
     * The user taps the my-location button. Unless its listener consumes the click, the camera moves to the last
     * fix (when there is one).
     */
    public void deliverMyLocationButtonClick() {
        boolean consumed = onMyLocationButtonClick != null && onMyLocationButtonClick.onMyLocationButtonClick();
        if (!consumed && myLocation != null)
            moveCamera(new CameraPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), camera.zoom),
                    OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
    }

    /** The user drags the map so that its centre comes to the target (zoom unchanged); reason REASON_GESTURE. */
    public void deliverCameraDrag(LatLng target) {
        moveCamera(new CameraPosition(target, camera.zoom), OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    // ---- internals ----

    Location myLocation() {
        return myLocation;
    }

    List<Marker> markers() {
        return markers;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    MapStyleOptions style() {
        return style;
    }

    /**
     * The library's public moveCamera(CameraUpdate) is absent; this private one takes a finished
     * position and, like the library, clamps its zoom into the min and max preferences.
     */
    private void moveCamera(CameraPosition target, int reason, CancelableCallback callback) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, target.zoom));
        camera = new CameraPosition(target.target, zoom);
        redraw();
        main.post(() -> {
            if (view.isDestroyed()) return;
            if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(reason);
            if (onCameraMove != null) onCameraMove.onCameraMove();
            if (onCameraIdle != null) onCameraIdle.onCameraIdle();
            // onCancel is never called here, while the library calls it when another camera move
            // or stopAnimation interrupts the animation; stopAnimation is absent too.
            if (callback != null) callback.onFinish();
        });
    }

    private void redraw() {
        view.postInvalidate();
    }
}
