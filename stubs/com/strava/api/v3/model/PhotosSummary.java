package com.strava.api.v3.model;

/** Stand-in for the Strava API v3 model (not served by any registry): how many photos an activity has. */
public class PhotosSummary {
    private Integer count;

    public Integer getCount() {
        return count;
    }
}
