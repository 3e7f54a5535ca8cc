package no.fenvavex.android.bikecomputer.service;

/**
 * A route resampled onto a fixed spacing of {@value #STEP} metres along its own distance axis.
 *
 * <p>The profile is immutable: every value is kept in flat columns, interpolated linearly, so a
 * query is an index and a multiply rather than a search through the route.
 */
public final class CourseProfile {

    /** The spacing, in metres, of every resampled arc length. */
    public static final double STEP = 10;

    /** Width, in metres, of the moving average the elevation is smoothed over. */
    public static final double SMOOTHING = 80;

    /** Shortest span over which a grade is trusted; anything less would be rounding error. */
    private static final double MIN_SPAN = 1;

    /**
     * These are parallel columns of the same length, with at least two samples. Distances are STEP
     * apart, except for the last gap, which can be shorter.
     */
    private final double[] mDistance;
    private final double[] mLatitude;
    private final double[] mLongitude;
    private final double[] mElevation;

    /**
     * Keeps the arrays as given. Only resample calls this, with arrays it has just made.
     */
    private CourseProfile(double[] distance, double[] latitude, double[] longitude, double[] elevation) {
        mDistance = distance;
        mLatitude = latitude;
        mLongitude = longitude;
        mElevation = elevation;
    }

    /**
     * Resample a route, or return {@code null} when it has fewer than two usable points.
     *
     * @param distance  the distance of every point, in metres along the route
     * @param latitude  the latitude of every point
     * @param longitude the longitude of every point
     * @param elevation the elevation of every point
     * @throws IllegalArgumentException when the arrays differ in length
     */
    public static CourseProfile build(double[] distance, double[] latitude,
            double[] longitude, double[] elevation) {
        int count = distance.length;
        if (latitude.length != count || longitude.length != count || elevation.length != count) {
            throw new IllegalArgumentException("The course's arrays must have the same length");
        }

        // The columns are sized for every input point, but only the first total entries are
        // filled.
        double[] cleanDistance = new double[count];
        double[] cleanLatitude = new double[count];
        double[] cleanLongitude = new double[count];
        double[] cleanElevation = new double[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            // A point without a usable distance or position is dropped. A missing elevation is
            // kept and filled in later.
            if (!isFinite(distance[i]) || !isFinite(latitude[i]) || !isFinite(longitude[i])) {
                continue;
            }
            if (total > 0) {
                double step = distance[i] - cleanDistance[total - 1];
                // A step that is too short or goes backwards is not kept. Kept distances therefore
                // rise by at least MIN_SPAN, and later spans are never zero.
                if (step < MIN_SPAN) {
                    // Not far enough past the last point to be its own sample; only lend that point
                    // an elevation if it has none.
                    if (step >= 0 && !isFinite(cleanElevation[total - 1])) {
                        cleanElevation[total - 1] = elevation[i];
                    }
                    continue;
                }
            }
            cleanDistance[total] = distance[i];
            cleanLatitude[total] = latitude[i];
            cleanLongitude[total] = longitude[i];
            cleanElevation[total] = elevation[i];
            total++;
        }
        // For example, every point lying within one metre of the first.
        if (total < 2) {
            return null;
        }
        // Must come before resampling, or a NaN elevation would spread into every sample
        // interpolated from it.
        fillElevations(cleanDistance, cleanElevation, total);
        return resample(cleanDistance, cleanLatitude, cleanLongitude, cleanElevation, total);
    }

    /**
     * The first resampled distance. It need not be zero.
     */
    public double start() {
        return mDistance[0];
    }

    public double end() {
        return mDistance[mDistance.length - 1];
    }

    public double length() {
        return end() - start();
    }

    public int size() {
        return mDistance.length;
    }

    /** The latitude of the point at this distance along the course, interpolated between samples. */
    public double latitudeAt(double distance) {
        return interpolate(mLatitude, distance);
    }

    /** The longitude of the point at this distance along the course, interpolated between samples. */
    public double longitudeAt(double distance) {
        return interpolate(mLongitude, distance);
    }

    /** The smoothed elevation at this distance along the course. */
    public double elevationAt(double distance) {
        return interpolate(mElevation, distance);
    }

    /**
     * The compass bearing the course runs on at this distance, in degrees.
     *
     * <p>Where the points of the segment there coincide, the nearest segment that has a direction is
     * used; 0 when none has.
     */
    public double bearingAt(double distance) {
        int point = segment(distance);
        // Searches outward from the current segment, the later side first, so on a tie the segment
        // ahead wins. At reach 0 both sides are the same index.
        for (int reach = 0; reach < mDistance.length; reach++) {
            int[] side = {point + reach, point - reach};
            for (int index : side) {
                if (index < 0 || index >= mDistance.length - 1) {
                    continue;
                }
                if (mLatitude[index] != mLatitude[index + 1]
                        || mLongitude[index] != mLongitude[index + 1]) {
                    return bearing(mLatitude[index], mLongitude[index],
                            mLatitude[index + 1], mLongitude[index + 1]);
                }
            }
        }
        return 0;
    }

    /** The grade of the road between two distances along the course, as a fraction (0.05 is 5%). */
    public double gradeBetween(double from, double to) {
        // The argument order does not matter. The grade always runs toward the larger distance, so
        // it is negative downhill.
        double start = clamp(Math.min(from, to));
        double end = clamp(Math.max(from, to));
        // A span under a metre returns flat rather than dividing by almost nothing.
        if (end - start < MIN_SPAN) {
            return 0;
        }
        return (elevationAt(end) - elevationAt(start)) / (end - start);
    }

    /**
     * The grade of the road around this distance along the course, measured over two steps and
     * shifted inward at either end.
     */
    public double gradeAt(double distance) {
        // The window is 2 * STEP = 20 m. On a 0 to 1000 m course, 3 m reads 0 to 20 m and 995 m
        // reads 980 to 1000 m. A course shorter than 20 m is read whole.
        double half = STEP;
        double from = distance - half;
        double to = distance + half;
        if (from < start()) {
            from = start();
            to = Math.min(end(), start() + 2 * half);
        } else if (to > end()) {
            to = end();
            from = Math.max(start(), end() - 2 * half);
        }
        return gradeBetween(from, to);
    }

    /** Total metres climbed over the course. */
    public double elevationGain() {
        // Sums only the rises, over the smoothed samples.
        double gain = 0;
        for (int i = 1; i < mElevation.length; i++) {
            gain += Math.max(0, mElevation[i] - mElevation[i - 1]);
        }
        return gain;
    }

    /** Limits a distance to the course's start and end. */
    public double clamp(double distance) {
        return Math.max(start(), Math.min(end(), distance));
    }

    /**
     * A recorded elevation can be missing in a stretch of an otherwise good trace. Interpolating
     * across the holes keeps one gap from breaking the profile.
     */
    private static void fillElevations(double[] distance, double[] elevation, int count) {
        // -1 means no finite elevation has been seen yet.
        int known = -1;
        for (int i = 0; i < count; i++) {
            if (!isFinite(elevation[i])) {
                continue;
            }
            if (known < 0) {
                // A missing start borrows the first elevation that is there, not zero, so the profile
                // does not dive for the span of the gap.
                for (int j = 0; j < i; j++) {
                    elevation[j] = elevation[i];
                }
            } else {
                for (int j = known + 1; j < i; j++) {
                    // For example, 50 m at 100 m and 54 m at 140 m give 52 m at 120 m.
                    double span = distance[i] - distance[known];
                    double along = distance[j] - distance[known];
                    elevation[j] = elevation[known]
                            + (elevation[i] - elevation[known]) * along / span;
                }
            }
            known = i;
        }
        for (int j = known + 1; j < count; j++) {
            // A trace with no elevation at all comes out flat at 0.
            elevation[j] = known >= 0 ? elevation[known] : 0;
        }
    }

    private static CourseProfile resample(double[] distance, double[] latitude,
            double[] longitude, double[] elevation, int total) {
        double start = distance[0];
        double end = distance[total - 1];
        // Every whole step until the last one, which lands on the end itself.
        int intervals = (int) Math.floor((end - start) / STEP);
        if (start + STEP * intervals < end - 1e-9) {
            intervals += 1;
        }
        int width = intervals + 1;

        double[] outDistance = new double[width];
        double[] outLatitude = new double[width];
        double[] outLongitude = new double[width];
        double[] outElevation = new double[width];
        int cursor = 0;
        for (int i = 0; i < width; i++) {
            // The last sample takes the end's own value, not one a rounding error off it.
            double wanted = i == width - 1 ? end : start + STEP * i;
            // The cursor only moves forward, because wanted rises. It stops at total - 2, so
            // cursor + 1 stays in range.
            while (cursor < total - 2 && distance[cursor + 1] < wanted) {
                cursor++;
            }
            double span = distance[cursor + 1] - distance[cursor];
            double amount = span > 0 ? Math.max(0, Math.min(1, (wanted - distance[cursor]) / span)) : 0;
            outDistance[i] = wanted;
            outLatitude[i] = latitude[cursor] + (latitude[cursor + 1] - latitude[cursor]) * amount;
            outLongitude[i] = longitude[cursor] + (longitude[cursor + 1] - longitude[cursor]) * amount;
            outElevation[i] = elevation[cursor] + (elevation[cursor + 1] - elevation[cursor]) * amount;
        }

        // The radius is round(80 / 20) = 4, a nine-sample window that spans 80 m of road.
        return new CourseProfile(outDistance, outLatitude, outLongitude,
                smooth(outElevation, (int) Math.round(SMOOTHING / (2 * STEP))));
    }

    /**
     * A moving average over nearby points, so a single bad reading does not draw a spike in the
     * profile.
     */
    static double[] smooth(double[] values, int radius) {
        int count = values.length;
        // Prefix sums: running[k] is the sum of the first k values, so each window costs one
        // subtraction.
        double[] running = new double[count + 1];
        for (int i = 0; i < count; i++) {
            running[i + 1] = running[i] + values[i];
        }
        double[] smoothed = new double[count];
        for (int i = 0; i < count; i++) {
            // Narrow the window near either end so it stays centred on the point.
            int half = Math.min(radius, Math.min(i, count - 1 - i));
            smoothed[i] = (running[i + half + 1] - running[i - half]) / (2 * half + 1);
        }
        return smoothed;
    }

    private int segment(double distance) {
        double at = clamp(distance);
        // The samples are evenly spaced, so the index is a division. The cap at length - 2 keeps
        // index + 1 valid, both at the end itself and in a shorter final gap.
        int index = (int) ((at - start()) / STEP);
        return Math.max(0, Math.min(mDistance.length - 2, index));
    }

    private double interpolate(double[] values, double distance) {
        double at = clamp(distance);
        int index = segment(at);
        double span = mDistance[index + 1] - mDistance[index];
        double amount = span > 0 ? (at - mDistance[index]) / span : 0;
        return values[index] + (values[index + 1] - values[index]) * amount;
    }

    /** The initial bearing in degrees, clockwise from north, between two points. */
    static double bearing(double latitude1, double longitude1, double latitude2, double longitude2) {
        double phi1 = Math.toRadians(latitude1);
        double phi2 = Math.toRadians(latitude2);
        double deltaLambda = Math.toRadians(longitude2 - longitude1);
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        // atan2 returns -180 to 180 degrees. Adding 360 and taking the remainder maps this into
        // [0, 360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
