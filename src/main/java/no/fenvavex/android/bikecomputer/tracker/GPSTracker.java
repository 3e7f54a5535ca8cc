/*
 * Feeds GPS fixes from the system LocationManager into the service's sensor fusion. Updates are
 * requested on start, on a repeated start, when the tracker is re-enabled and once fine-location
 * permission is granted. They are removed when it is disabled or destroyed. The mEnabled flag
 * gates both the requests and the delivery of fixes, so a disabled tracker forwards nothing.
 */
package no.fenvavex.android.bikecomputer.tracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import no.fenvavex.android.bikecomputer.MyLog;
import no.fenvavex.android.bikecomputer.service.BackgroundService;
import no.fenvavex.android.bikecomputer.service.ServiceCycleListener;

/**
 * This class is responsible for location received from GPS
 */
public class GPSTracker implements LocationListener, ServiceCycleListener {
    private boolean mIsGPSEnabled = false;
    /**
     * Starts true, so a new tracker requests updates on its first start without any setEnabled
     * call.
     */
    private boolean mEnabled = true;

    private LocationManager mLocationManager;
    private BackgroundService mService;

    public GPSTracker(BackgroundService service) {
        mService = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops any fix delivered while the tracker is disabled.
        if (!mEnabled) {
            return;
        }
        mService.mSensorFusion.setLocation(location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        MyLog.d("onProviderEnabled. provider = " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        MyLog.d("onProviderDisabled. provider = " + provider);
    }

    @Override
    public void onCreate() {
        mLocationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onStart() {
        requestLocationUpdates();
    }

    @Override
    public void onStartAgain() {
        requestLocationUpdates();
    }

    public void setEnabled(boolean enabled) {
        // A call with the current value does nothing, so requests and removals happen only on a
        // real change.
        if (mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        MyLog.d("GPSTracker.setEnabled(" + enabled + ")");
        if (enabled) {
            requestLocationUpdates();
        } else if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Called from several places. A repeated request for the same listener replaces the earlier
     * one rather than adding to it. With the GPS provider off or permission missing it returns
     * quietly, and the permission case is retried from onRequestPermissionsResult. Zero time and
     * zero distance ask for every fix.
     */
    private void requestLocationUpdates() {
        if (!mEnabled) {
            return;
        }
        if (mLocationManager != null) {
            mIsGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (mIsGPSEnabled) {
                MyLog.d("GPS Enabled");
                if (ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Register for location update from GPS
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Stops at the first granted fine-location entry, so one request is made however the
        // results are ordered.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                requestLocationUpdates();
                break;
            }
        }
    }
}
