/*
 * Only these route fields are kept; Gson drops any others in the JSON.
 */
package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): a planned route. */
public class Route {
    private Long id;
    private Integer timestamp;
    private String name;
    private String description;
    private Integer type;
    private Float distance;
    @SerializedName("elevation_gain")
    private Float elevationGain;
    private PolylineMap map;

    public Long getId() {
        return id;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getType() {
        return type;
    }

    public Float getDistance() {
        return distance;
    }

    public Float getElevationGain() {
        return elevationGain;
    }

    public PolylineMap getMap() {
        return map;
    }
}
