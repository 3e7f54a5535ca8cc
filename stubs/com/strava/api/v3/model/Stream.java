package com.strava.api.v3.model;

import java.util.List;

/** Stand-in for the Strava API v3 model (not served by any registry): one stream of an activity, its values a second apart or at each point. */
public class Stream<T> {
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
