/*
 * Turns stored gear codes and optional measurements into localized display strings from the app's
 * string resources, using stateless static lookups.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.content.Context;

import no.fenvavex.android.bikecomputer.R;

public class GearHelper {
    /**
     * Code 1 is a bike and 2 is shoes; any other code, including 0, gives the generic unknown-gear
     * text.
     */
    public static String resolveGearType(Context context, int gearType) {
        switch (gearType) {
            case 1:
                return context.getString(R.string.geartype_bike);

            case 2:
                return context.getString(R.string.geartype_shoes);

            default:
                return context.getString(R.string.geartype_unknown);
        }
    }

    /**
     * Shoes uses the same string in the singular and the plural.
     */
    public static String resolveGearTypePlural(Context context, int gearType) {
        switch (gearType) {
            case 1:
                return context.getString(R.string.geartype_bikes);

            case 2:
                return context.getString(R.string.geartype_shoes);

            default:
                return context.getString(R.string.geartype_unknown);
        }
    }

    /**
     * Null means no bike type was set and reads as not available. A code outside 0 to 4 reads as
     * unknown, which is a different string.
     */
    public static String resolveBikeType(Context context, Integer bikeType) {
        if (bikeType == null)
            return context.getString(R.string.not_available);

        switch (bikeType) {
            case 0:
                return context.getString(R.string.biketype_roadbike);

            case 1:
                return context.getString(R.string.biketype_mountainbike);

            case 2:
                return context.getString(R.string.biketype_fatbike);

            case 3:
                return context.getString(R.string.biketype_cyclocrossBike);

            case 4:
                return context.getString(R.string.biketype_timeTrialBike);

            default:
                return context.getString(R.string.unknown);
        }
    }

    /**
     * The weight is a format argument of the unit_weight resource, so that resource decides the
     * unit and the precision; null reads as not available.
     */
    public static String resolveBikeWeight(Context context, Double bikeWeight) {
        return bikeWeight != null ? context.getString(R.string.unit_weight, bikeWeight) : context.getString(R.string.not_available);
    }

    /**
     * Same pattern as the weight, using the unit_wheelSize resource.
     */
    public static String resolveWheelSize(Context context, Double wheelSize) {
        return wheelSize != null ? context.getString(R.string.unit_wheelSize, wheelSize) : context.getString(R.string.not_available);
    }
}
