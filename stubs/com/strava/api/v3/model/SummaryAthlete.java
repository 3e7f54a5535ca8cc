/*
 * A sex other than M or F reads as null through Gson, and only these profile fields are kept.
 */
package com.strava.api.v3.model;

import com.google.gson.annotations.SerializedName;

/** Stand-in for the Strava API v3 model (not served by any registry): an athlete. */
public class SummaryAthlete {
    public enum SexEnum {
        @SerializedName("M") M("M"),
        @SerializedName("F") F("F");

        private final String mValue;

        SexEnum(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    private Long id;
    private String firstname;
    private String lastname;
    private String city;
    private String state;
    private String country;
    private SexEnum sex;
    private String profile;

    public Long getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public SexEnum getSex() {
        return sex;
    }

    public String getProfile() {
        return profile;
    }
}
