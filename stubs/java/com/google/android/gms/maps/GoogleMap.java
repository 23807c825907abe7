// Stand-in for Google Play services' GoogleMap (play-services-maps, not available here): keeps markers and camera in memory. Each marker is a
// clickable view on the MapView placeholder; a click goes to the marker-click listener and, unless that consumes it, shows the info window,
// whose click goes to the info-window-click listener, as a tap on a real map would. "My location" comes from android.location.LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final MapView mapView;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        context = mapView.getContext();
    }

    /**
     * Markers are laid out in a row on the placeholder rather than at their position, which this
     * stub never reads.
     */
    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new PlaceholderMarker(options);
        markers.add(marker);
        return marker;
    }

    public final void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The camera jumps at once and the duration is ignored; onFinish is posted right away and
     * onCancel is never called, unlike the library's animation.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The type is stored but changes nothing on the placeholder.
     */
    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            // Fixes come only from the GPS provider of LocationManager, rather than the library's
            // own location source.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener, Looper.getMainLooper());
        } else if (!enabled && myLocationEnabled) {
            locationManager.removeUpdates(myLocationListener);
        }
        myLocationEnabled = enabled;
    }

    public final void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
        if (listener != null && myLocationEnabled) {
            final Location last = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onMyLocationChangeListener == listener) {
                            listener.onMyLocationChange(last);
                        }
                    }
                });
            }
        }
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    private final class PlaceholderMarker extends Marker {

        private final ImageView view;

        PlaceholderMarker(MarkerOptions options) {
            super(options);
            view = new ImageView(context);
            showIcon(view);
            view.setContentDescription(options.getTitle());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the listener does not consume the click, the library also moves the
                    // camera to the marker; this stub only shows the info window.
                    if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(PlaceholderMarker.this)) {
                        showInfoWindow();
                    }
                }
            });
            mapView.markerLayer.addView(view);
        }

        @Override
        public void showInfoWindow() {
            View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(this);
            if (window == null && infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoContents(this);
            }
            if (window == null) {
                if (getTitle() == null) {
                    return;
                }
                TextView text = new TextView(context);
                text.setText(getSnippet() == null ? getTitle() : getTitle() + "\n" + getSnippet());
                window = text;
            }
            if (window.getParent() != null) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            FrameLayout frame = new FrameLayout(context);
            // The adapter's view is added as a live view, whereas the library draws it as a still
            // image.
            frame.addView(window);
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(PlaceholderMarker.this);
                    }
                }
            });
            mapView.infoWindowLayer.removeAllViews();
            mapView.infoWindowLayer.addView(frame);
            infoWindowMarker = this;
        }

        @Override
        public void hideInfoWindow() {
            if (infoWindowMarker == this) {
                mapView.infoWindowLayer.removeAllViews();
                infoWindowMarker = null;
            }
        }

        @Override
        public boolean isInfoWindowShown() {
            return infoWindowMarker == this;
        }

        @Override
        public void remove() {
            hideInfoWindow();
            mapView.markerLayer.removeView(view);
            markers.remove(this);
        }
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);
    }
}
