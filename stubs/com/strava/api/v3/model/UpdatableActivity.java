package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): the fields of an activity that an update may change; null fields are left out. */
public class UpdatableActivity {
    private String name;
    private String description;
    private String visibility;
    private ActivityType type;
    @SerializedName("gear_id")
    private String gearId;
    private Boolean trainer;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public void setType(ActivityType type) {
        this.type = type;
    }

    public void setGearId(String gearId) {
        this.gearId = gearId;
    }

    public void setTrainer(Boolean trainer) {
        this.trainer = trainer;
    }
}
