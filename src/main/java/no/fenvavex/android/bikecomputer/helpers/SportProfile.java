package no.fenvavex.android.bikecomputer.helpers;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.strava.api.v3.model.ActivityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.fenvavex.android.bikecomputer.R;

/**
 * Single source of truth for all per-sport data (display strings and icons, FIT mapping,
 * Strava mapping, gear type).
 */
public enum SportProfile {

    // @formatter:off
    //        sport key                  display                       icon                  FIT sport, FIT sub-sport
    UNKNOWN     (0, R.string.unknown,           R.drawable.welcome_cycling,   Sport.CYCLING, SubSport.GENERIC,        ActivityType.RIDE,    0, Motion.ON_FOOT, true,  false),
    /**
     * Ids are the stable keys looked up by of() and must stay unique, since the first match wins;
     * declaration order also sets the order of selectable().
     */
    CYCLING     (1, R.string.sport_cycling,     R.drawable.welcome_cycling,   Sport.CYCLING, SubSport.GENERIC,        ActivityType.RIDE,    1, Motion.CYCLING, true,  false),
    /**
     * The only indoor profile, so it alone is upgraded to a virtual sub-sport or ride when a track
     * exists.
     */
    INDOOR_CYCLING(5, R.string.sport_indoorCycling, R.drawable.welcome_cycling,   Sport.CYCLING, SubSport.INDOOR_CYCLING, ActivityType.RIDE,    1, Motion.CYCLING, false, true),
    RUNNING     (2, R.string.sport_running,     R.drawable.welcome_running,   Sport.RUNNING, SubSport.GENERIC,        ActivityType.RUN,     2, Motion.ON_FOOT, true,  false),
    HIKING      (3, R.string.sport_hiking,      R.drawable.welcome_hiking,    Sport.HIKING,  SubSport.GENERIC,        ActivityType.HIKE,    2, Motion.ON_FOOT, true,  false),
    WALKING     (4, R.string.sport_walking,     R.drawable.welcome_walking,   Sport.WALKING, SubSport.GENERIC,        ActivityType.WALK,    2, Motion.ON_FOOT, true,  false);
    // @formatter:on

    /** Motion class of a sport. */
    public enum Motion {CYCLING, ON_FOOT}

    /**
     * Cycling profiles share gear type 1, on-foot profiles share 2, and UNKNOWN uses 0.
     */
    public final int mId;
    public final int mNameId;
    public final int mImageId;
    public final Sport mFitSport;
    public final SubSport mFitSubSport;
    public final ActivityType mStravaType;
    public final int mGearType;
    public final Motion mMotion;
    public final boolean mUsesGps;
    public final boolean mIsIndoor;

    SportProfile(int id, int nameId, int imageId, Sport fitSport, SubSport fitSubSport, ActivityType stravaType, int gearType, Motion motion, boolean usesGps, boolean indoor) {
        mId = id;
        mNameId = nameId;
        mImageId = imageId;
        mFitSport = fitSport;
        mFitSubSport = fitSubSport;
        mStravaType = stravaType;
        mGearType = gearType;
        mMotion = motion;
        mUsesGps = usesGps;
        mIsIndoor = indoor;
    }

    /** True for cycling profiles. */
    public boolean isCycling() {
        return mMotion == Motion.CYCLING;
    }

    /** FIT sub-sport, upgraded to a virtual activity when an indoor profile has positions. */
    public SubSport fitSubSport(boolean hasTrack) {
        return (mIsIndoor && hasTrack) ? SubSport.VIRTUAL_ACTIVITY : mFitSubSport;
    }

    /** Strava activity type, upgraded to a virtual ride when an indoor profile has a track. */
    public ActivityType stravaType(boolean hasTrack) {
        return (mIsIndoor && hasTrack) ? ActivityType.VIRTUALRIDE : mStravaType;
    }

    /**
     * Linear scan; never returns null, so unknown ids, including UNKNOWN's own 0, all resolve to
     * UNKNOWN.
     */
    public static SportProfile of(int sportId) {
        for (SportProfile sport : values()) {
            if (sport.mId == sportId) return sport;
        }
        return UNKNOWN;
    }

    /** All sports a user may actually pick (everything but the {@link #UNKNOWN} placeholder). */
    public static List<SportProfile> selectable() {
        // Builds a fresh read-only list on each call; callers cannot add or remove sports through
        // it.
        List<SportProfile> result = new ArrayList<>();
        for (SportProfile sport : values()) {
            if (sport != UNKNOWN) result.add(sport);
        }
        return Collections.unmodifiableList(result);
    }

    /** Reverse lookup: Strava activity type (+ its trainer flag) back to a sport. */
    public static SportProfile fromStrava(ActivityType type, Boolean isVirtualActivity) {
        // Mirrors stravaType(): indoor cycling with a track goes out as VIRTUALRIDE and returns
        // here as INDOOR_CYCLING; without a track it goes out as RIDE and only comes back indoor
        // if the trainer flag is true.
        if (type == ActivityType.VIRTUALRIDE) return INDOOR_CYCLING;
        if (type == ActivityType.RIDE) {
            // Boolean.TRUE.equals keeps a null flag from unboxing and treats it as false.
            return Boolean.TRUE.equals(isVirtualActivity) ? INDOOR_CYCLING : CYCLING;
        }
        if (type == ActivityType.RUN) return RUNNING;
        if (type == ActivityType.WALK) return WALKING;
        if (type == ActivityType.HIKE) return HIKING;
        return UNKNOWN;
    }
}
