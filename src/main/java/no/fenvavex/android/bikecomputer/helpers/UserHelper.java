/*
 * Derives a user's age, an estimated maximum heart rate, a calorie burn rate from heart rate and
 * heart-rate zones from a DbUser. It also formats profile values into localized strings. Gender 0
 * selects one set of formula coefficients and any other value the second set; optional values fall
 * back to the not_available string.
 */
package no.fenvavex.android.bikecomputer.helpers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import no.fenvavex.android.bikecomputer.R;
import no.fenvavex.android.bikecomputer.sql.DbUser;

public class UserHelper {

    public static int getAge(DbUser user) {
        final Calendar now = new GregorianCalendar();
        final int nowYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 and mMonthOfBirth from 1.
        final int nowMonth = now.get(Calendar.MONTH) + 1;
        final int nowDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        int age = nowYear - user.mYearOfBirth;
        // Subtracts a year until the birthday is reached this year; birth month 6 day 15 with
        // today month 6 day 10 gives one year less.
        if (user.mMonthOfBirth > nowMonth || (user.mMonthOfBirth == nowMonth && user.mDayOfBirth > nowDayOfMonth)) {
            --age;
        }
        return age;
    }

    public static int estimateMaximumHeartRate(DbUser user) {
        int age = getAge(user);
        if (user.mGender == 0) {
            // Example: age 40 gives round(202 - 22) = 180, while the other branch gives round(216
            // - 43.6) = 172.
            return Math.round(202f - age*0.55f);
        }
        return Math.round(216f - age*1.09f);
    }

    /**
     * Calculate calories burned from heart rate.
     * @return kcal/s
     */
    public static Double caloriesBurnedPerSecond(DbUser user, double heartRate) {
        // Returns null without a body weight; a missing or non-positive VO2max selects the
        // formulas without it. Dividing by 4.184 turns kJ into kcal and dividing by 60 turns per
        // minute into per second. Negative results, from low heart rates, become 0.
        final int age = getAge(user);
        final double kcalPerS;
        if (user.mBodyWeight == null) {
            return null;
        }
        if (user.mVO2Max == null || user.mVO2Max <= 0) {
            if (user.mGender == 0) {
                kcalPerS = (-55.0969 + 0.6309 * heartRate + 0.1988 * user.mBodyWeight + 0.2017 * age) / 4.184 / 60;
            } else {
                kcalPerS = (-20.4022 + 0.4472 * heartRate - 0.1263 * user.mBodyWeight + 0.074 * age) / 4.184 / 60;
            }
        } else {
            if (user.mGender == 0) {
                kcalPerS = (-95.77350000000001 + 0.634 * heartRate + 0.404 * user.mVO2Max + 0.394 * user.mBodyWeight + 0.271 * age) / 4.184 / 60;
            } else {
                kcalPerS = (-59.3954 + 0.45  * heartRate + 0.380 * user.mVO2Max + 0.103 * user.mBodyWeight + 0.274 * age) / 4.184 / 60;
            }
        }
        return Math.max(kcalPerS, 0.0);
    }

    public static String resolveGender(Context context, int gender) {
        return context.getString(gender == 0 ? R.string.gender_male : R.string.gender_female);
    }

    /**
     * Each resolver formats the value with its unit resource, or returns the not_available string
     * for null.
     */
    public static String resolveBodyHeight(Context context, Double bodyHeight) {
        return bodyHeight != null ?
                context.getString(R.string.unit_height, bodyHeight) :
                context.getString(R.string.not_available);
    }

    public static String resolveBodyWeight(Context context, Double bodyWeight) {
        return bodyWeight != null ?
                context.getString(R.string.unit_weight, bodyWeight) :
                context.getString(R.string.not_available);
    }

    public static String resolveHeartRate(Context context, Integer heartRate) {
        return heartRate != null ?
                context.getString(R.string.unit_heartRate, heartRate) :
                context.getString(R.string.not_available);
    }

    public static String resolveVO2Max(Context context, Double vo2Max) {
        return vo2Max != null ?
                context.getString(R.string.unit_vo2max, vo2Max) :
                context.getString(R.string.not_available);
    }

    public static String resolveBirthday(GregorianCalendar dateOfBirth) {
        // Formats the date in the default date style of the default locale.
        return SimpleDateFormat.getDateInstance().format(dateOfBirth.getTime());
    }

    /**
     * Returns five rising limits ending at the maximum; 180 gives 105, 140, 158, 174 and 180, with
     * halves rounded up (139.5 becomes 140).
     */
    public static int[] createHeartRateZones(int maxHeartRate) {
        return new int[] {
                (int) Math.round(maxHeartRate * 0.585),
                (int) Math.round(maxHeartRate * 0.775),
                (int) Math.round(maxHeartRate * 0.875),
                (int) Math.round(maxHeartRate * 0.965),
                maxHeartRate,
        };
    }
}
