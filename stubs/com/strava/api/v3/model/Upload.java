package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): the state of an uploaded file. */
public class Upload {
    private Long id;
    @SerializedName("activity_id")
    private Long activityId;
    private String error;

    public Long getId() {
        return id;
    }

    public Long getActivityId() {
        return activityId;
    }

    public String getError() {
        return error;
    }
}
