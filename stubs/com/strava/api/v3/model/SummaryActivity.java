/*
 * Only these activity fields are kept and Gson skips others; a type outside ActivityType's five
 * names reads as null rather than failing.
 */
package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): an activity as the athlete's activity list gives it. */
public class SummaryActivity {
    private Long id;
    private String name;
    private Float distance;
    @SerializedName("moving_time")
    private Integer movingTime;
    @SerializedName("elapsed_time")
    private Integer elapsedTime;
    @SerializedName("total_elevation_gain")
    private Float totalElevationGain;
    private ActivityType type;
    @SerializedName("start_date")
    private DateTime startDate;
    private Boolean trainer;
    private String visibility;
    private MetaAthlete athlete;
    @SerializedName("gear_id")
    private String gearId;
    private PolylineMap map;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Float getDistance() {
        return distance;
    }

    public Integer getMovingTime() {
        return movingTime;
    }

    public Integer getElapsedTime() {
        return elapsedTime;
    }

    public Float getTotalElevationGain() {
        return totalElevationGain;
    }

    public ActivityType getType() {
        return type;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public Boolean isTrainer() {
        return trainer;
    }

    public String getVisibility() {
        return visibility;
    }

    public MetaAthlete getAthlete() {
        return athlete;
    }

    public String getGearId() {
        return gearId;
    }

    public PolylineMap getMap() {
        return map;
    }
}
