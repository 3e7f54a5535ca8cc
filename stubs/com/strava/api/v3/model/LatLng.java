package com.strava.api.v3.model;

import java.util.ArrayList;

/** Stand-in for the Strava API v3 model (not served by any registry): a position as [latitude, longitude]. */
public class LatLng extends ArrayList<Double> {
}
