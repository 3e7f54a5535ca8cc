package com.strava.api.v3.model;

/** Stand-in for the Strava API v3 model (not served by any registry): an activity with its details. */
public class DetailedActivity extends SummaryActivity {
    private String description;
    private Float calories;
    private PhotosSummary photos;

    public String getDescription() {
        return description;
    }

    public Float getCalories() {
        return calories;
    }

    public PhotosSummary getPhotos() {
        return photos;
    }
}
