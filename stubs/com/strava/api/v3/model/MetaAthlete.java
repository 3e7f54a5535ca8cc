package com.strava.api.v3.model;

/** Stand-in for the Strava API v3 model (not served by any registry): the athlete an activity belongs to. */
public class MetaAthlete {
    private Long id;

    public Long getId() {
        return id;
    }
}
