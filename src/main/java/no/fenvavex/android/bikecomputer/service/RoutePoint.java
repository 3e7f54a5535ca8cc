/*
 * Plain holder for one route sample, with position, altitude and the distance value stored with it
 * in RouteModel.
 */
package no.fenvavex.android.bikecomputer.service;

public class RoutePoint {
    public double mLatitude;
    public double mLongitude;
    public double mAltitude;
    public double mDistance;
    public RoutePoint(double latitude, double longitude, double altitude, double distance) {
        mLatitude = latitude; mLongitude = longitude; mAltitude = altitude; mDistance = distance;
    }
}
