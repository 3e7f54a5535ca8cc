/*
 * Hosts a Google Maps MapView inside a custom layout and passes the host's lifecycle calls on to
 * it. Once getMapAsync delivers the map in onMapReady, the view draws the current route, the
 * training markers and a ghost rider's line and marker. From then on, route, location and ghost
 * callbacks keep these up to date; the listeners are registered in onStart and removed in onStop.
 * mGoogleMap stays null until the map is ready, so callbacks check for the map or an overlay
 * before they draw. The camera moves to each location fix and is stored when the view pauses and
 * stops, then restored when the map is next ready.
 */
package no.fenvavex.android.bikecomputer.ui.views;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.RouteListener;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.ghost.GhostListener;
import no.fenvavex.android.bikecomputer.ghost.GhostRecord;
import no.fenvavex.android.bikecomputer.service.MarkerLocation;

public class GoogleMapView extends LinearLayout implements SensorViewInterface, SensorListener,
                                                           RouteListener, OnMapReadyCallback,
                                                           GhostListener {
    /**
     * Keys for the saved camera; latitude and longitude are stored as the raw bits of a double in
     * a long, since SharedPreferences has no double type.
     */
    private static final String PREFS_MAP_LATITUDE = "map.latitude";
    private static final String PREFS_MAP_LONGITUDE = "map.longitude";
    private static final String PREFS_MAP_ZOOM = "map.zoom";
    /**
     * Markers for training events drawn by routeChanged; they are kept so the previous set can be
     * removed when the route is drawn again.
     */
    private final ArrayList<Marker> mTrainingMarkers = new ArrayList<>();
    private final MainActivity mActivity;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private Polyline mRoutePolyline;
    private Polyline mGhostPolyline;
    private Marker mGhostMarker;
    /**
     * Screen density from the system metrics, used to turn the 5 dp line width into pixels; a
     * density of 2.0 gives 10 px.
     */
    private float mDensity;
    /**
     * Camera taken in onPause and applied again in onMapReady, so a recreated map opens where the
     * old one was left.
     */
    private CameraPosition mCameraPositionAtPause;
    private UrlTileProvider mTileProvider = new UrlTileProvider(256, 256) {
        @Override public URL getTileUrl(int x, int y, int zoom) {
            if (zoom > 16) return null;
            String s = String.format(Locale.getDefault(),
                "http://globalheat.strava.com/tiles/cycling/color1/%d/%d/%d.png?v=6",
                zoom, x, y);
            try {
                return new URL(s);
            }
            catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    };

    public GoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Null when the context is not a MainActivity; later methods use it without a check, so
        // this view must be inflated by that activity.
        mActivity = context instanceof MainActivity ? (MainActivity)context : null;
        LayoutInflater.from(context).inflate(R.layout.custom_googlemap, this);
    }

    @Override public void onCreateView(Bundle savedInstanceState) {
        // Cleared so callbacks that arrive before the new map is ready skip drawing rather than
        // use an old map.
        mGoogleMap = null;

        mDensity = Resources.getSystem().getDisplayMetrics().density;
        mMapView = (MapView) findViewById(R.id.google_map);
        mMapView.onCreate(savedInstanceState);
        // The map arrives later, in onMapReady; nothing is drawn before then.
        mMapView.getMapAsync(this);
    }

    @Override public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // The my-location layer requires the fine location permission, so it is turned on only
        // when that permission has been granted.
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        if (mActivity.isDarkMode()) {
            mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.googlemap_style_aubergine));
        }

        // Clearing removes overlays from any earlier map before the route line, the hidden ghost
        // line and the hidden ghost marker are created again.
        mGoogleMap.clear();
        mRoutePolyline = mGoogleMap.addPolyline(new PolylineOptions()
                .width(5 * mDensity)
                .color(mActivity.isDarkMode() ? 0xFF66CBE6 : Color.BLUE)
                .geodesic(false));
        mGhostPolyline = mGoogleMap.addPolyline(new PolylineOptions()
                .width(5 * mDensity)
                .color(Color.MAGENTA)
                .geodesic(false)
                .visible(false));
        mGhostMarker = mGoogleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ghost_marker))
                .visible(false));

        // These calls draw the route and set the ghost overlays now that the map exists; earlier
        // calls were skipped or found no overlays.
        routeChanged();
        onGhostEnabled(mActivity.mGhostRider.mIsEnabled);
        // The paused camera is applied first and the saved preferences after it, so when a saved
        // zoom exists, the stored camera wins.
        if (mCameraPositionAtPause != null) mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPositionAtPause));

        loadSharedPreferences();
        mMapView.invalidate();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        mMapView.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Listeners are added here and removed in onStop, so updates arrive only while the host is
     * started; each add must stay paired with its removal.
     */
    @Override public void onStart() {
        mActivity.mSensorFusion.addSensorListener(this, History.SensorType.LOCATION);
        mActivity.mSensorFusion.addRouteListener(this);
        mActivity.mGhostRider.addGhostListener(this);
    }

    @Override public void onStop() {
        mActivity.mGhostRider.removeGhostListener(this);
        mActivity.mSensorFusion.removeRouteListener(this);
        mActivity.mSensorFusion.removeSensorListener(this);

        // Saving on stop means the last camera shown is restored the next time onMapReady runs.
        saveSharedPreferences();
    }

    @Override public void onResume() {
        mMapView.onResume();
        if (mGoogleMap != null) mMapView.invalidate();
    }

    @Override public void onPause() {
        // Reset first, so a map that never became ready leaves no old camera behind.
        mCameraPositionAtPause = null;
        if (mGoogleMap != null) {
            mCameraPositionAtPause = mGoogleMap.getCameraPosition();
        }

        mMapView.onPause();
    }

    @Override public void onDestroy() {
        mMapView.onDestroy();
    }

    @Override public void onLowMemory() {
        mMapView.onLowMemory();
    }

    private void loadSharedPreferences() {
        SharedPreferences sharedPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        // The camera moves only when a zoom was saved; saveSharedPreferences writes all three keys
        // together.
        if (sharedPrefs.contains(PREFS_MAP_ZOOM)) {
            float zoom = sharedPrefs.getFloat(PREFS_MAP_ZOOM, 15.0f);
            LatLng latLng = new LatLng(
                    Double.longBitsToDouble(sharedPrefs.getLong(PREFS_MAP_LATITUDE, Double.doubleToLongBits(0))),
                    Double.longBitsToDouble(sharedPrefs.getLong(PREFS_MAP_LONGITUDE, Double.doubleToLongBits(0))));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }
    }

    private void saveSharedPreferences() {
        SharedPreferences sharedPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Without a map, an empty edit is applied and the values saved earlier stay as they were.
        if (mGoogleMap != null) {
            editor.putLong(PREFS_MAP_LATITUDE, Double.doubleToLongBits(mGoogleMap.getCameraPosition().target.latitude));
            editor.putLong(PREFS_MAP_LONGITUDE, Double.doubleToLongBits(mGoogleMap.getCameraPosition().target.longitude));
            editor.putFloat(PREFS_MAP_ZOOM, mGoogleMap.getCameraPosition().zoom);
        }
        editor.apply();
    }

    /**
     * Only location updates are used here; this and the other empty sensor and ghost callbacks do
     * nothing.
     */
    @Override public void setValue(History sensorHistory, History.SensorType sensorType, long units) { }

    @Override public void setValue(Double sensorHistory, History.SensorType sensorType, long units) { }

    @Override public void setLocation(Location location) {
        if (mGoogleMap != null) {
            CameraPosition existingPosition = mGoogleMap.getCameraPosition();
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Only target and zoom are set, so each fix centres the map on the rider at the
            // current zoom, while bearing and tilt take the builder's defaults.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(existingPosition.zoom)
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override public void setLocationAddress(Address address) { }

    /**
     * Can run before the map is ready, so each overlay is checked for null. The ghost's points are
     * reloaded when it is turned on, and its marker is shown only while a training is running.
     */
    @Override public void onGhostEnabled(boolean isEnabled) {
        if (isEnabled && mGhostPolyline != null) {
            mGhostPolyline.setPoints(mActivity.mGhostRider.mGhostPoints);
        }
        if (mGhostMarker != null) {
            mGhostMarker.setVisible(isEnabled && mActivity.isTraining());
        }
        if (mGhostPolyline != null) {
            mGhostPolyline.setVisible(isEnabled);
        }
    }

    @Override public void onGhostPosition(GhostRecord ghostRecord) {
        // A record without a position hides the ghost marker.
        if (ghostRecord.mLatLng == null) {
            if (mGhostMarker != null) {
                mGhostMarker.setVisible(false);
            }
        } else {
            if (mGoogleMap != null) {
                // The marker is created if none exists yet; a hidden marker stays hidden, because
                // only its position changes here.
                if (mGhostMarker == null) {
                    mGhostMarker = mGoogleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(0, 0))
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ghost_marker)));
                }
                mGhostMarker.setPosition(ghostRecord.mLatLng);
            }
        }
    }

    @Override public void onUserPosition(GhostRecord userRecord) { }

    @Override public void onGhostInRange(double distance, long timeBehind, long timeQuickestFinish, long timeFinish) { }

    @Override public void onGhostOutOfRange(double euclideanDistance) { }

    @Override public void routeChanged() {
        if (mGoogleMap != null) {
            final MainActivity activity = mActivity;
            // The route model's lock is held while its points and markers are read, so code that
            // locks the same object cannot change them during the read.
            synchronized (activity.mSensorFusion.mRouteModel) {
                mRoutePolyline.setPoints(activity.mSensorFusion.mRouteModel.mLatLngPoints);

                // Markers
                ArrayList<Marker> oldMarkers = new ArrayList<>(mTrainingMarkers);
                mTrainingMarkers.clear();
                for (MarkerLocation markerLocation : activity.mSensorFusion.mRouteModel.mMarkers) {
                    // Types 1 to 4 become Start, Pause, Lap and Stop markers; no marker is drawn
                    // for any other type.
                    switch (markerLocation.mMarkerType) {
                        case 1:
                            mTrainingMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                                    .title("Start")
                                    .position(markerLocation.mPoint)));
                            break;
                        case 4:
                            mTrainingMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                                    .title("Stop")
                                    .position(markerLocation.mPoint)));
                            break;
                        case 2:
                            mTrainingMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                                    .title("Pause")
                                    .position(markerLocation.mPoint)));
                            break;
                        case 3:
                            mTrainingMarkers.add(mGoogleMap.addMarker(new MarkerOptions()
                                    .title("Lap")
                                    .position(markerLocation.mPoint)));
                            break;
                    }
                }
                for (Marker marker : oldMarkers) {
                    marker.remove();
                }
            }
        }
    }
}
