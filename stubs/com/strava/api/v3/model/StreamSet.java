/*
 * A stream type the response lacks leaves its getter null, and Gson drops any stream type not
 * listed here.
 */
package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): the streams of an activity, keyed by type. */
public class StreamSet {
    private Stream<Integer> time;
    private Stream<Float> distance;
    private Stream<Float> altitude;
    private Stream<LatLng> latlng;
    @SerializedName("velocity_smooth")
    private Stream<Float> velocitySmooth;
    private Stream<Integer> heartrate;
    private Stream<Integer> cadence;
    private Stream<Integer> watts;
    private Stream<Integer> temp;
    private Stream<Boolean> moving;
    @SerializedName("grade_smooth")
    private Stream<Float> gradeSmooth;

    public Stream<Integer> getTime() {
        return time;
    }

    public Stream<Float> getDistance() {
        return distance;
    }

    public Stream<Float> getAltitude() {
        return altitude;
    }

    public Stream<LatLng> getLatlng() {
        return latlng;
    }

    public Stream<Float> getVelocitySmooth() {
        return velocitySmooth;
    }

    public Stream<Integer> getHeartrate() {
        return heartrate;
    }

    public Stream<Integer> getCadence() {
        return cadence;
    }

    public Stream<Integer> getWatts() {
        return watts;
    }

    public Stream<Integer> getTemp() {
        return temp;
    }

    public Stream<Boolean> getMoving() {
        return moving;
    }

    public Stream<Float> getGradeSmooth() {
        return gradeSmooth;
    }
}
