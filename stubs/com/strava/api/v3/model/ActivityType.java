package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): the sport of an activity, as Strava names it. */
public enum ActivityType {
    @SerializedName("Ride") RIDE,
    @SerializedName("Run") RUN,
    @SerializedName("Hike") HIKE,
    @SerializedName("Walk") WALK,
    @SerializedName("VirtualRide") VIRTUALRIDE
}
