/*
 * Stand-in for Google Play services' GoogleMap (no Play services on this host): the map of a
 * SupportMapFragment. It keeps its markers and camera and draws one solid colour with each marker
 * as a dot at its projected point (no tiles). showInfoWindow() shows the InfoWindowAdapter's view
 * over the map above the marker, and a tap near a dot goes to the OnMarkerClickListener. Camera
 * moves are not animated: the camera jumps at once.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    // The info window's bottom sits this far above the marker's point, the height of Play
    // services' default marker (scrollMapFragment is given the same 39dp).
    private static final int MARKER_HEIGHT_DP = 39;
    private static final int DOT_RADIUS_DP = 8, TAP_RADIUS_DP = 24;
    private static final float MAX_ZOOM = 21;

    final FrameLayout view;
    private final View surface;
    private final float density;
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private Marker infoMarker;
    private FrameLayout infoHolder;

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new FrameLayout(context);
        surface = new View(context) {
            private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                dot.setColor(0xFFD23C2F);
                Projection projection = getProjection();
                for (Marker marker : markers) {
                    Point p = projection.toScreenLocation(marker.getPosition());
                    canvas.drawCircle(p.x, p.y, DOT_RADIUS_DP * density, dot);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Drags never pan the camera here, so any gesture that ends on the map counts as a
                // tap, unlike Play services.
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    onTap(event.getX(), event.getY());
                return true;
            }
        };
        surface.setBackgroundColor(0xFFE6E2D8);
        view.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        surface.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
        surface.invalidate();
    }

    // The stand-in has no my-location layer.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, surface.getWidth(), surface.getHeight());
    }

    public void animateCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            target = update.target;
            // The zoom is taken as given, without clamping to the map's zoom range as Play
            // services does.
            if (!Float.isNaN(update.zoom))
                zoom = update.zoom;
        }
        surface.invalidate();
        placeInfoWindow();
    }

    // Centres the bounds and takes the highest zoom at which they fit inside the padding.
    private void fitBounds(LatLngBounds bounds, int padding) {
        double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
        double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
        target = Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2);
        // Before layout the width is 0, so the zoom comes out negative or NaN. Play services
        // instead throws IllegalStateException for this update until the map is laid out.
        double worldSize = Math.min((surface.getWidth() - 2 * padding) / (x2 - x1),
                (surface.getHeight() - 2 * padding) / (y2 - y1));
        zoom = (float) Math.min(MAX_ZOOM, Math.log(worldSize / 256) / Math.log(2));
    }

    // As in Play services: a tap on a dot goes to the listener and, unless it returns true, opens
    // the marker's info window and centres the camera on it; a tap elsewhere closes the window.
    private void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker tapped = null;
        double nearest = TAP_RADIUS_DP * density;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= nearest) {
                nearest = d;
                tapped = marker;
            }
        }
        if (tapped == null) {
            hideInfoWindow();
        } else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(tapped)) {
            tapped.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(tapped.getPosition()));
        }
    }

    /**
     * For Marker.showInfoWindow(): asks the adapter for the window (getInfoWindow, then
     * getInfoContents), else makes one of the title and snippet, and shows it above the marker.
     * On a device the window is a picture of the view, so touches on it do not reach its views;
     * here a holder swallows them the same way (scrollMapFragment hands them on itself).
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null)
                window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            if (marker.getTitle() == null)
                return;
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            int pad = Math.round(8 * density);
            text.setPadding(pad, pad, pad, pad);
            window = text;
        }
        if (window.getParent() != null)
            ((ViewGroup) window.getParent()).removeView(window);

        infoHolder = new FrameLayout(view.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                return true;
            }
        };
        infoHolder.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int width = view.getWidth();
        infoHolder.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST) : View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        infoMarker = marker;
        // Just above the map surface, so views added over the map (scrollMapFragment's) stay on top.
        view.addView(infoHolder, 1, new FrameLayout.LayoutParams(infoHolder.getMeasuredWidth(), infoHolder.getMeasuredHeight()));
        placeInfoWindow();
    }

    // For Marker.isInfoWindowShown().
    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoMarker;
    }

    private void hideInfoWindow() {
        if (infoHolder != null)
            view.removeView(infoHolder);
        infoHolder = null;
        infoMarker = null;
    }

    // Centres the window above the marker's point. It is laid out at once, so its size and place
    // can be read right after showInfoWindow(), as on a device.
    private void placeInfoWindow() {
        if (infoHolder == null)
            return;
        Point p = getProjection().toScreenLocation(infoMarker.getPosition());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) infoHolder.getLayoutParams();
        lp.leftMargin = p.x - lp.width / 2;
        lp.topMargin = p.y - lp.height - Math.round(MARKER_HEIGHT_DP * density);
        infoHolder.setLayoutParams(lp);
        infoHolder.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
    }
}
