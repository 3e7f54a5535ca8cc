package com.strava.api.v3.model;

/** Stand-in for the Strava API v3 model (not served by any registry): a bike or a pair of shoes. */
public class SummaryGear {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
