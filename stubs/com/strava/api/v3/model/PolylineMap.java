package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): the encoded track of an activity or route. */
public class PolylineMap {
    @SerializedName("summary_polyline")
    private String summaryPolyline;

    public String getSummaryPolyline() {
        return summaryPolyline;
    }
}
