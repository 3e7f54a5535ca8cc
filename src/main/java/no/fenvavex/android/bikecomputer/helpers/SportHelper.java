/*
 * Exposes per-sport lookups keyed by integer sport id, and each one resolves through SportProfile;
 * an id with no matching profile falls back to the UNKNOWN entry's name, icon, FIT sport and gear
 * type.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.content.Context;

import com.garmin.fit.Sport;
import com.strava.api.v3.model.ActivityType;

import java.util.ArrayList;

/**
 * Facade helper. Forwards to {@link SportProfile}.
 */
public class SportHelper {

    /**
     * Ids follow SportProfile declaration order without UNKNOWN, so the list is 1, 5, 2, 3, 4.
     */
    public static ArrayList<Integer> getAllSports() {
        ArrayList<Integer> result = new ArrayList<>();
        for (SportProfile profile : SportProfile.selectable()) {
            result.add(profile.mId);
        }
        return result;
    }

    public static String resolveSport(Context context, int sportId) {
        return context.getString(SportProfile.of(sportId).mNameId);
    }

    public static int resolveSportImageResource(int sportId) {
        return SportProfile.of(sportId).mImageId;
    }

    public static Sport convertSportToFit(int sportId) {
        return SportProfile.of(sportId).mFitSport;
    }

    /**
     * RIDE gives 5 when the flag is Boolean.TRUE and 1 when it is false or null.
     */
    public static int convertStravaActivityTypeToSport(ActivityType stravaActivityType, Boolean isVirtualActivity) {
        return SportProfile.fromStrava(stravaActivityType, isVirtualActivity).mId;
    }

    /**
     * Indoor cycling (5) with a track gives VIRTUALRIDE, and without one it gives RIDE.
     */
    public static ActivityType convertSportToStravaActivityType(int sportId, boolean hasTrack) {
        return SportProfile.of(sportId).stravaType(hasTrack);
    }

    public static int convertSportToGearType(int sportId) {
        return SportProfile.of(sportId).mGearType;
    }

}
