package com.strava.api.v3.model;

import java.util.List;

/** Stand-in for the Strava API v3 model (not served by any registry): the logged-in athlete with weight, FTP and gear. */
public class DetailedAthlete extends SummaryAthlete {
    private Float weight;
    private Integer ftp;
    private List<SummaryGear> bikes;
    private List<SummaryGear> shoes;

    public Float getWeight() {
        return weight;
    }

    public Integer getFtp() {
        return ftp;
    }

    public List<SummaryGear> getBikes() {
        return bikes;
    }

    public List<SummaryGear> getShoes() {
        return shoes;
    }
}
