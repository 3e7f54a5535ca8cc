/*
 * Shows one stored training on a Google map as a simplified route line with start, finish and
 * pause markers, and fits the camera to the route. The training id is stored in the fragment
 * arguments by newInstance and read back in onCreate. It is then used twice: in onMapReady to load
 * the records that are drawn, and in onResume to pick the screen title. onCreateView creates the
 * MapView and only requests the map, so all drawing waits for the asynchronous onMapReady
 * callback. The other lifecycle callbacks pass each event on to the MapView, which the map library
 * needs in order to render and keep its state.
 */
package no.fenvavex.android.bikecomputer.ui.training;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.helpers.TimeHelper;
import no.fenvavex.android.bikecomputer.helpers.TrainingHelper;
import no.fenvavex.android.bikecomputer.sql.DbRecord;
import no.fenvavex.android.bikecomputer.sql.DbTraining;
import no.fenvavex.android.bikecomputer.ui.BaseFragment;

public class TrainingMapFragment extends BaseFragment implements OnMapReadyCallback {

    public static final String NAME = TrainingMapFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the training id and onCreate reads it back.
     */
    public static final String ARG_TRAINING_ID = "trainingId";

    /**
     * Pixels per dp, set in onCreateView and used to scale the line width and camera padding to
     * the screen.
     */
    private float mDensity;
    private MapView mMapView;
    /**
     * Stays null until onMapReady assigns it.
     */
    private GoogleMap mGoogleMap;
    private Marker mStartMarker;
    private Marker mFinishMarker;
    /**
     * Holds only markers for pauses of at least five seconds; it is cleared before onMapReady adds
     * new ones.
     */
    private final ArrayList<Marker> mPauseMarkers = new ArrayList<>();
    private Polyline mRoutePolyline;
    private long mTrainingId;

    public TrainingMapFragment() {
        // Required empty public constructor
    }

    /**
     * @param trainingId Training to show in map.
     * @return A new instance of fragment TrainingMapFragment
     */
    public static TrainingMapFragment newInstance(long trainingId) {
        // The id goes through the arguments Bundle, not a constructor parameter, so a fragment
        // recreated by the framework through the empty constructor still finds it.
        TrainingMapFragment fragment = new TrainingMapFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TRAINING_ID, trainingId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreate");
        super.onCreate(savedInstanceState);
        // The fragment must come from newInstance; with no arguments, getArguments() returns null
        // and this line throws.
        mTrainingId = getArguments().getLong(ARG_TRAINING_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(NAME + ".onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        MyLog.d("inflater");
        View rootView = inflater.inflate(R.layout.fragment_training_map, container, false);
        // The density is read from the system resources, not from the fragment's own context.
        mDensity = Resources.getSystem().getDisplayMetrics().density;

        mMapView = rootView.findViewById(R.id.mapview);

        // The MapView must get onCreate with the saved state before getMapAsync; the ready map
        // then arrives in onMapReady.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        MyLog.d(NAME + ".onCreateView(done)");
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MyLog.i("onMapReady");
        mGoogleMap = googleMap;

        // Dark mode selects the bundled dark map style here and a different route colour below.
        if (mActivity.isDarkMode()) {
            mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, R.raw.googlemap_style_aubergine));
        }

        // The my-location layer is only switched on when fine location is already granted; no
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // The full records are kept alongside the coordinates because pause detection below needs
        // their timestamps, not just positions.
        List<DbRecord> dbRecords = mActivity.mDatabaseRepository.loadTrainingRecords(mTrainingId);
        List<LatLng> points = DbRecord.convertRecordsToLatLng(dbRecords);
        // With no positions nothing is drawn: no line and no markers, and the camera is not moved.
        if (points.size() > 0) {
            MyLog.d("Loaded " + points.size() + " records");
            // The width is 5 dp in pixels, e.g. 5 × 2.0 = 10 px on a screen of density 2.
            mRoutePolyline = mGoogleMap.addPolyline(new PolylineOptions()
                    .width(5 * mDensity)
                    .color(mActivity.isDarkMode() ? 0xFF66CBE6 : 0xFF0000FF)
                    .geodesic(false));
            // Douglas-Peucker simplification with a 1-metre tolerance drops points that lie within
            // a metre of the simplified line while keeping the first and last points. The start,
            // finish and bounds below use this shorter list.
            points = PolyUtil.simplify(points, 1);
            MyLog.d("Simplified to " + points.size() + " points");
            mRoutePolyline.setPoints(points);

            // Pause markers
            mPauseMarkers.clear();
            List<Range<DbRecord>> pauses = TrainingHelper.findPauses(dbRecords);
            double durationTotal = 0;
            for (Range<DbRecord> range : pauses) {
                DbRecord pauseStart = range.getLower();
                DbRecord pauseEnd = range.getUpper();
                // The timestamps are scaled from milliseconds to seconds, e.g. 12500 ms apart
                // gives 12.5 s.
                double durationS = (pauseEnd.mCreatedAt - pauseStart.mCreatedAt) * 0.001;
                // The total also counts short pauses that get no marker, and it is only logged.
                durationTotal += durationS;
                // Only pauses of at least 5 seconds get a marker
                if (durationS < 5.0) continue;
                // A pause whose start record has no position is still counted in the total but
                // cannot be placed on the map.
                if (pauseStart.mLatitude == null || pauseStart.mLongitude == null) continue;

                // An anchor of 0.5, 0.5 centres the icon on the pause point instead of the default
                // bottom-centre pin tip.
                Marker mr = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(pauseStart.mLatitude, pauseStart.mLongitude))
                        .anchor(0.5F, 0.5F)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pause_marker))
                        .title("Pause " + TimeHelper.durationToString(durationS)));
                mPauseMarkers.add(mr);
            }
            MyLog.d("Total pause time: " + durationTotal);

            // Start and finish markers
            mStartMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(points.get(0))
                    .anchor(0.5F, 0.5F)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker)));
            // The start and finish positions are the first and last simplified points, which
            // simplification leaves unchanged.
            mFinishMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(points.get(points.size() - 1))
                    .anchor(0.5F, 0.5F)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_marker)));

            // The bounds enclose every simplified route point.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng ppp : points) {
                builder.include(ppp);
            }

            LatLngBounds bounds = builder.build();
            // The padding is 40 dp in pixels, e.g. 80 px at density 2.
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Math.round(40 * mDensity));

            // newLatLngBounds with padding throws IllegalStateException if the map view has no
            // size yet. Posting the move to the view's queue runs it after the current layout
            // pass.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    mGoogleMap.moveCamera(cu);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The result is used without a null check, so the id must refer to an existing training.
        DbTraining training = mActivity.mDatabaseRepository.getTraining(mTrainingId);
        // A null or empty title falls back to the generic map title string.
        if (!TextUtils.isEmpty(training.mTitle)) {
            mActivity.setTitle(training.mTitle);
        } else {
            mActivity.setTitle(R.string.fragment_training_map_title);
        }

        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed along with the view and then nulled. onLowMemory and
        // onSaveInstanceState check for null because they can run while no view exists.
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This writes the map's state into the same Bundle that is later passed to
        // mMapView.onCreate when the view is recreated.
        if (mMapView != null) mMapView.onSaveInstanceState(outState);
    }
}
