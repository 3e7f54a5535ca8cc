package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): a piece of gear with its details. */
public class DetailedGear extends SummaryGear {
    @SerializedName("brand_name")
    private String brandName;
    @SerializedName("model_name")
    private String modelName;
    private String description;
    @SerializedName("frame_type")
    private Integer frameType;

    public String getBrandName() {
        return brandName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getFrameType() {
        return frameType;
    }
}
