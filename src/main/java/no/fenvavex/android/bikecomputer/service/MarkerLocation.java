/*
 * Immutable pairing of a map point with one of four marker type constants; RouteModel records
 * start, pause and stop markers and sends the type as an int.
 */
package no.fenvavex.android.bikecomputer.service;

import com.google.android.gms.maps.model.LatLng;

public class MarkerLocation {
    public static final int MARKERTYPE_START = 1;
    public static final int MARKERTYPE_PAUSE = 2;
    public static final int MARKERTYPE_LAP = 3;
    public static final int MARKERTYPE_STOP = 4;

    public final LatLng mPoint;
    public final int mMarkerType;
    public MarkerLocation(LatLng point, int markerType) {
        mPoint = point;
        mMarkerType = markerType;
    }
}
