/*
 * Shows an osmdroid map with the rider's GPS position, the recorded route with its Start, Pause,
 * Lap and Stop markers, and an optional ghost track with a ghost marker. onCreateView must run
 * first, because it builds the map, the location overlay, both polylines and the ghost marker that
 * the other methods use. It also centres the map on the last location from the activity's sensor
 * model. Listeners on the sensor fusion (location and route) and on the ghost rider are registered
 * in onResume and removed in onPause. Each callback rewrites an overlay and invalidates the map so
 * it redraws.
 */
package no.fenvavex.android.bikecomputer.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import no.fenvavex.android.bikecomputer.History;
import no.fenvavex.android.bikecomputer.MainActivity;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.RouteListener;
import no.fenvavex.android.bikecomputer.SensorListener;
import no.fenvavex.android.bikecomputer.ghost.GhostListener;
import no.fenvavex.android.bikecomputer.ghost.GhostRecord;
import no.fenvavex.android.bikecomputer.service.MarkerLocation;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Most methods reach the sensor fusion and the ghost rider through mActivity, which is set only
 * when the inflating context is a MainActivity.
 */
public class OpenStreetMapView extends LinearLayout implements SensorViewInterface, SensorListener, RouteListener,
        GhostListener {
    private final MainActivity mActivity;
    private static final String PREFS_MAP_ZOOM = "map.zoom";
    private static final String PREFS_MAP_LATITUDE = "map.latitude";
    private static final String PREFS_MAP_LONGITUDE = "map.longitude";
    private Polyline mRoutePolyline;
    private Polyline mGhostPolyline;
    /**
     * Holds the markers of the last route build, so that routeChanged can remove exactly that
     * batch from the overlays before it adds new ones.
     */
    private final ArrayList<Marker> mTrainingMarkers = new ArrayList<>();
    private Marker mGhostMarker;
    /**
     * Density factor used to turn the 4 dp line width into pixels; on a density-2.0 screen, for
     * example, 4 * 2.0 gives 8 px.
     */
    private float mDensity;
    private MapView mMapView;
    private MyLocationNewOverlay mLocationOverlay;

    public OpenStreetMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        LayoutInflater.from(context).inflate(R.layout.custom_openstreetmap, this);
    }

    @UiThread
    public void onCreateView(Bundle savedInstanceState) {
        // Resources.getSystem() supplies the system display metrics rather than the metrics of
        // this view's context.
        final Resources res = Resources.getSystem();
        mDensity = res.getDisplayMetrics().density;

        Context context = getContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // osmdroid's configuration is loaded from the default shared preferences before the
        // MapView is set up, because osmdroid reads its settings from that configuration.
        Configuration.getInstance().load(context, prefs);

        this.mMapView = (MapView) findViewById(R.id.openstreetmap);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        // The location overlay gets fixes from its own GPS provider, apart from the sensor fusion
        // updates that arrive in setLocation.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(context), mMapView);
        mLocationOverlay.enableMyLocation();
        mMapView.getOverlays().add(mLocationOverlay);
        // The built-in zoom buttons are hidden; zooming is done by pinch, which the multi-touch
        // controls enable.
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setMultiTouchControls(true);

        IMapController mapController = mMapView.getController();
        // The map starts at zoom 12. When no location is known yet, the centre stays at osmdroid's
        // default.
        mapController.setZoom(12d);
        Location location = mActivity.mSensorFusion.mModel.mLocation;
        if (location != null) {
            GeoPoint startPoint = new GeoPoint(location);
            mapController.setCenter(startPoint);
        }

        // The route and the ghost are drawn under the location marker, as on the Google map.
        mRoutePolyline = new Polyline(mMapView);
        mRoutePolyline.getOutlinePaint().setStrokeWidth(4 * mDensity);
        mGhostPolyline = new Polyline(mMapView);
        mGhostPolyline.getOutlinePaint().setStrokeWidth(4 * mDensity);
        // Opaque purple as ARGB, so the ghost line stands apart from the default route colour.
        mGhostPolyline.getOutlinePaint().setColor(0xFF9575CD);
        mGhostPolyline.setVisible(false);
        mGhostMarker = new Marker(mMapView);
        mGhostMarker.setIcon(ContextCompat.getDrawable(context, R.drawable.ghost_marker));
        mGhostMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        mGhostMarker.setVisible(false);
        // Inserting at indexes 0 and 1 puts the ghost line under the route line, and both under
        // the location overlay that was appended earlier. The ghost marker is appended last, so it
        // draws on top.
        mMapView.getOverlays().add(0, mGhostPolyline);
        mMapView.getOverlays().add(1, mRoutePolyline);
        mMapView.getOverlays().add(mGhostMarker);
        // Both are called directly so the existing route and ghost state show at once, because the
        // listeners that would deliver them are only registered in onResume.
        routeChanged();
        onGhostEnabled(mActivity.mGhostRider.mIsEnabled);
    }

    @Override
    @UiThread
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    @UiThread
    public void onStart() {}

    @Override
    @UiThread
    public void onStop() {}

    @Override
    @UiThread
    public void onResume() {
        // osmdroid needs the MapView's own onResume; after it, the view subscribes to location
        // fixes, route changes and ghost events.
        mMapView.onResume();
        mActivity.mSensorFusion.addSensorListener(this, History.SensorType.LOCATION);
        mActivity.mSensorFusion.addRouteListener(this);
        mActivity.mGhostRider.addGhostListener(this);
    }

    @Override
    @UiThread
    public void onPause() {
        // Listeners are removed in the reverse order of onResume before the map itself is paused.
        mActivity.mGhostRider.removeGhostListener(this);
        mActivity.mSensorFusion.removeRouteListener(this);
        mActivity.mSensorFusion.removeSensorListener(this);
        mMapView.onPause();
    }

    @Override
    @UiThread
    public void onDestroy() {}

    @Override
    @UiThread
    public void onLowMemory() {}

    // SensorListener

    @Override
    @UiThread
    public void setLocation(Location location) {
        // Each fix pans the map with an animation to the new point; the zoom level is left
        // unchanged.
        IMapController mapController = mMapView.getController();
        GeoPoint startPoint = new GeoPoint(location);
        mapController.animateTo(startPoint);
    }

    @Override
    @UiThread
    public void setLocationAddress(Address address) {}

    @Override
    @UiThread
    public void setValue(History sensorValue, History.SensorType sensorType, long userId) {}

    @Override
    @UiThread
    public void setValue(Double sensorValue, History.SensorType sensorType, long userId) {}

    /**
     * Rebuilds the route line and its markers from the route model, reading mGeoPoints and
     * mMarkers inside a lock on that model.
     */
    @Override
    public void routeChanged() {
        // Indexed by mMarkerType: type 3 gives "Lap". Type 0 has no title and is skipped by the
        // range check below, as is any type of 5 or more.
        final String[] titles = {null, "Start", "Pause", "Lap", "Stop"};
        synchronized (mActivity.mSensorFusion.mRouteModel) {
            mRoutePolyline.setPoints(mActivity.mSensorFusion.mRouteModel.mGeoPoints);
            // The old markers are taken off the map before the list is cleared; otherwise they
            // would stay drawn after the list forgets them.
            mMapView.getOverlays().removeAll(mTrainingMarkers);
            mTrainingMarkers.clear();
            for (MarkerLocation markerLocation : mActivity.mSensorFusion.mRouteModel.mMarkers) {
                if (markerLocation.mMarkerType < 1 || markerLocation.mMarkerType >= titles.length)
                    continue;
                Marker marker = new Marker(mMapView);
                marker.setPosition(new GeoPoint(markerLocation.mPoint.latitude, markerLocation.mPoint.longitude));
                marker.setTitle(titles[markerLocation.mMarkerType]);
                mTrainingMarkers.add(marker);
            }
            mMapView.getOverlays().addAll(mTrainingMarkers);
        }
        // Invalidated after the lock is released, so that the redraw picks up the new points and
        // markers.
        mMapView.invalidate();
    }

    // Ghost rider

    @Override
    public void onGhostEnabled(boolean enabled) {
        // Ghost points are converted from LatLng to GeoPoint only when enabling. When disabling,
        // the line keeps its old points but is hidden.
        if (enabled) {
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (LatLng point : mActivity.mGhostRider.mGhostPoints)
                points.add(new GeoPoint(point.latitude, point.longitude));
            mGhostPolyline.setPoints(points);
        }
        mGhostPolyline.setVisible(enabled);
        // The marker also requires an active training; the line only requires the ghost.
        mGhostMarker.setVisible(enabled && mActivity.isTraining());
        mMapView.invalidate();
    }

    @Override
    public void onGhostPosition(GhostRecord ghostRecord) {
        // A null position only hides the marker; a position does not change its visibility.
        if (ghostRecord.mLatLng == null) {
            mGhostMarker.setVisible(false);
        } else {
            // The marker is moved even while hidden, so it appears at the latest ghost position
            // once it is made visible.
            mGhostMarker.setPosition(new GeoPoint(ghostRecord.mLatLng.latitude, ghostRecord.mLatLng.longitude));
        }
        mMapView.invalidate();
    }

    @Override
    public void onUserPosition(GhostRecord userRecord) {

    }

    @Override
    public void onGhostInRange(double distance, long secondsBehind, long secondsInFront, long secondsToGo) {

    }

    @Override
    public void onGhostOutOfRange(double distance) {

    }
}
