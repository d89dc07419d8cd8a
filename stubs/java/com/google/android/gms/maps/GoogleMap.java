// Stand-in for the Google Maps SDK (not served here): keeps markers, shapes, camera and listeners in memory; draws no map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final FrameLayout view;
    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final Host host = new Host();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private int mapColorScheme;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(FrameLayout view) {
        this.view = view;
        this.context = view.getContext();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapColorScheme(int colorScheme) {
        mapColorScheme = colorScheme;
    }

    public int getMapColorScheme() {
        return mapColorScheme;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(host, options);
        checkIcon(marker.getIcon());
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(host, options);
        for (StyleSpan span : polyline.getSpans()) {
            if (span.getStyle().getStamp() != null) {
                checkIcon(span.getStyle().getStamp().getStamp());
            }
        }
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(host, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(host, options);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(host, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        closeInfoWindow(false);
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        tileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        // Both listeners run at once inside this call; the real map calls them later, as it
        // renders the move.
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once like moveCamera; the real map animates over time and reports idle only at
        // the end.
        moveCamera(update);
    }

    // stand-in only: the markers now on the map, oldest first
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // stand-in only: the polylines now on the map, oldest first
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // stand-in only: the polygons now on the map, oldest first
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    // stand-in only: the circles now on the map, oldest first
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    // stand-in only: a tap on a marker; unless the listener consumes it, the info window opens and the camera centres on it
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    // stand-in only: a tap on the map away from markers; it closes the open info window first
    public void performMapClick(LatLng latLng) {
        closeInfoWindow(true);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    // An image from a resource must be a bitmap file (png, jpg, webp), not an XML drawable, as on a phone.
    private void checkIcon(BitmapDescriptor icon) {
        if (icon == null || icon.getResourceId() == 0) {
            return;
        }
        TypedValue value = new TypedValue();
        context.getResources().getValue(icon.getResourceId(), value, true);
        if (value.string == null || value.string.toString().endsWith(".xml")) {
            throw new IllegalArgumentException("image resource " + context.getResources().getResourceName(icon.getResourceId())
                    + " is not a bitmap: " + value.string);
        }
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                View inner = infoWindowAdapter.getInfoContents(marker);
                if (inner != null) {
                    content = frame(inner);
                }
            }
        }
        if (content == null) {
            if (TextUtils.isEmpty(marker.getTitle())) {
                return;
            }
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setText(marker.getTitle());
            box.addView(title);
            if (!TextUtils.isEmpty(marker.getSnippet())) {
                TextView snippet = new TextView(context);
                snippet.setText(marker.getSnippet());
                box.addView(snippet);
            }
            content = frame(box);
        }
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            closeInfoWindow(true);
        }
        if (infoWindowView != null) {
            view.removeView(infoWindowView);
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        content.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The window is a live view centred in the map view; the real map draws a snapshot image
        // above the marker, so its inner views do not react to taps.
        view.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindowMarker = marker;
        infoWindowView = content;
    }

    private View frame(View inner) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.WHITE);
        if (inner.getParent() instanceof ViewGroup) {
            ((ViewGroup) inner.getParent()).removeView(inner);
        }
        frame.addView(inner);
        return frame;
    }

    private void closeInfoWindow(boolean notifyListener) {
        Marker marker = infoWindowMarker;
        if (marker == null) {
            return;
        }
        view.removeView(infoWindowView);
        infoWindowMarker = null;
        infoWindowView = null;
        if (notifyListener && onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    private final class Host implements MapHost {
        @Override
        public void checkIcon(BitmapDescriptor icon) {
            GoogleMap.this.checkIcon(icon);
        }

        @Override
        public void removed(Object shape) {
            if (shape == infoWindowMarker) {
                GoogleMap.this.closeInfoWindow(false);
            }
            markers.remove(shape);
            polylines.remove(shape);
            polygons.remove(shape);
            circles.remove(shape);
            tileOverlays.remove(shape);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void closeInfoWindow(Marker marker, boolean notifyListener) {
            if (marker == infoWindowMarker) {
                GoogleMap.this.closeInfoWindow(notifyListener);
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    }
}
