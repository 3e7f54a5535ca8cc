/*
 * Callback for SensorFusionReceiver: values and whole histories arrive tagged with sensor type and
 * user id; locations and addresses arrive untagged.
 */
package no.fenvavex.android.bikecomputer;

import android.location.Address;
import android.location.Location;

public interface SensorListener {
    void setValue(Double value, History.SensorType type, long userId);

    void setValue(History value, History.SensorType type, long userId);

    void setLocation(Location location);

    void setLocationAddress(Address address);
}
