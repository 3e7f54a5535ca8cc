/*
 * Builds heart rate zone labels and tooltips from a zero-based zone index.
 */
package no.fenvavex.android.bikecomputer.helpers;

import java.util.Locale;

public class HeartRateZoneHelper {
    /**
     * Zones are zero-based, so zone 0 is shown as Zone 1.
     */
    public static String zoneToString(int zone) {
        return String.format(Locale.getDefault(), "Zone %d", zone + 1);
    }

    /**
     * Zones 0 to 4 have fixed English titles; any other zone falls back to its numbered label.
     */
    public static String zoneToTitle(int zone) {
        switch (zone) {
            case 0:
                return "Endurance";
            case 1:
                return "Moderate";
            case 2:
                return  "Tempo";
            case 3:
                return "Threshold";
            case 4:
                return "Anaerobic";
            default:
                return zoneToString(zone);
        }
    }

    /**
     * For zone 2 this reads Zone 3, Tempo, followed by the duration as formatted by TimeHelper.
     */
    public static String zoneToTooltip(int zone, int duration) {
        return zoneToString(zone) + ", " + zoneToTitle(zone) + ", " + TimeHelper.durationToString(duration);
    }
}
