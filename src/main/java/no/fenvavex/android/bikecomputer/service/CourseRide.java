package no.fenvavex.android.bikecomputer.service;

/**
 * The state of riding a course: how far along it the rider is, and what grade to ask the trainer
 * for.
 *
 * <p>Distance here is measured in metres along the course.
 */
public final class CourseRide {

    /**
     * The step, in percent, trainer grades are rounded to; a grade within half of it of the last one
     * sent is not sent again.
     */
    public static final double GRADE_RESOLUTION = 0.1;

    /** The difficulty used when none is given. */
    public static final double DEFAULT_DIFFICULTY = 100;
    /**
     * Difficulty only scales a grade down, from flat at 0 to the course's own grade at 100.
     */
    public static final double MIN_DIFFICULTY = 0;
    public static final double MAX_DIFFICULTY = 100;

    /** How much one step changes the difficulty, in percent. */
    public static final double DIFFICULTY_STEP = 10;

    /** Limits, in percent, of the grade asked of the trainer. */
    public static final double MIN_GRADE = -10;
    public static final double MAX_GRADE = 20;

    /** Seconds of riding looked ahead of the wheel, at the rider's own speed. */
    public static final double LOOK_AHEAD_TIME = 1.5;
    /**
     * Limits, in metres, of the look-ahead distance.
     */
    public static final double MIN_LOOK_AHEAD = 5;
    public static final double MAX_LOOK_AHEAD = 20;

    private final CourseProfile mProfile;
    private double mDistance;
    private double mDifficulty;
    /**
     * Null until a grade has been handed out, and again after forgetSentGrade.
     */
    private Double mSentGrade;

    public CourseRide(CourseProfile profile, double difficulty) {
        if (profile == null) {
            throw new IllegalArgumentException("A course ride needs a course");
        }
        mProfile = profile;
        mDistance = profile.start();
        // A NaN difficulty becomes the default of 100.
        mDifficulty = clampDifficulty(difficulty);
    }

    public CourseProfile profile() {
        return mProfile;
    }

    /** How far along the course the rider is, in metres. */
    public double distance() {
        return mDistance;
    }

    /** True once the rider has reached the course's end. */
    public boolean isFinished() {
        // advance never moves past the end, so this becomes true exactly at the end.
        return mDistance >= mProfile.end();
    }

    /** Put the rider back at the course's start. */
    public void restart() {
        mDistance = mProfile.start();
    }

    /** Move along the course by this many metres of riding, stopping at its end. */
    public void advance(double metres) {
        // Zero, negative and NaN distances are ignored, since NaN > 0 is false.
        if (metres > 0) {
            mDistance = Math.min(mProfile.end(), mDistance + metres);
        }
    }

    /**
     * The grade of the road where the rider is, in percent.
     *
     * <p>Measured over a span rather than a point, as {@link CourseProfile#gradeAt} does.
     */
    public double courseGrade() {
        return isFinished() ? 0 : mProfile.gradeAt(mDistance) * 100;
    }

    /**
     * The grade, as a fraction, over the road covered in the last {@code seconds} at {@code speed},
     * and over at least one profile step.
     *
     * @param seconds how much history the average should span
     * @param speed   the rider's current speed
     */
    public double recentGrade(double seconds, double speed) {
        if (isFinished()) {
            return 0;
        }
        // A NaN or non-positive speed leaves the span at one profile step.
        double metres = Double.isNaN(speed) ? 0 : speed * seconds;
        double span = Math.max(CourseProfile.STEP, metres);
        // Never reaching back past the start.
        double from = Math.max(mProfile.start(), mDistance - span);
        // This happens only within a step of the start, for example 5 m in.
        if (mDistance - from < CourseProfile.STEP) {
            // Too little behind yet; use the grade around the current point.
            return mProfile.gradeAt(mDistance);
        }
        return mProfile.gradeBetween(from, mDistance);
    }

    /**
     * The grade to ask the trainer for, in percent, scaled to the rider's difficulty.
     *
     * <p>This is the course's grade a little ahead of the rider, see {@link #lookAhead}.
     *
     * @param speed the rider's current speed; may be NaN when no speed has been reported
     */
    public double trainerGrade(double speed) {
        if (isFinished()) {
            return 0;
        }
        // At 8 m/s the grade is read 12 m ahead. At 2 m/s it would be 3 m, so the 5 m minimum
        // applies.
        double ahead = mProfile.clamp(mDistance + lookAhead(speed));
        // An 8% course grade at difficulty 50 asks for 4%. A 30% grade at 100 is capped at 20%.
        return scale(mProfile.gradeAt(ahead) * 100, mDifficulty);
    }

    /**
     * The grade, in percent and rounded to {@link #GRADE_RESOLUTION}, worth sending to the trainer,
     * or {@code null} when it matches the one last sent.
     */
    public Double gradeToSend(double gradePercent) {
        // For example, 4.27 becomes 4.3. Rounded values come from multiplying by 0.1 and may not
        // be exact, so the check below uses a half-step tolerance instead of equality.
        double snapped = Math.round(gradePercent / GRADE_RESOLUTION) * GRADE_RESOLUTION;
        if (mSentGrade != null && Math.abs(snapped - mSentGrade) < GRADE_RESOLUTION / 2) {
            return null;
        }
        // The grade is recorded as sent before it is returned, so calling this marks it as sent.
        mSentGrade = snapped;
        return snapped;
    }

    /** Forget what was last sent, so the next grade is sent in any case. */
    public void forgetSentGrade() {
        mSentGrade = null;
    }

    public double difficulty() {
        return mDifficulty;
    }

    /**
     * Move the difficulty one step of {@link #DIFFICULTY_STEP} in the direction of {@code ticks}'
     * sign.
     *
     * @return whether the difficulty actually moved, false at either limit
     */
    public boolean stepDifficulty(int ticks) {
        // Only the sign counts: 3 ticks move one step, the same as 1.
        if (ticks == 0) {
            return false;
        }
        double raised = clampDifficulty(
                mDifficulty + Math.signum(ticks) * DIFFICULTY_STEP);
        // At either limit the clamp returns the current value, so nothing moves.
        if (raised == mDifficulty) {
            return false;
        }
        mDifficulty = raised;
        return true;
    }

    /**
     * How far ahead of the rider to read the grade, in metres: the ground covered in
     * {@link #LOOK_AHEAD_TIME} seconds at this speed, kept within the look-ahead limits.
     */
    public static double lookAhead(double speed) {
        if (Double.isNaN(speed) || speed <= 0) {
            return MIN_LOOK_AHEAD;
        }
        return Math.max(MIN_LOOK_AHEAD,
                Math.min(MAX_LOOK_AHEAD, LOOK_AHEAD_TIME * speed));
    }

    /**
     * The course grade, in percent, scaled by the difficulty in percent and kept within the trainer
     * grade limits.
     */
    public static double scale(double coursePercent, double difficulty) {
        // Difficulty is clamped again here because this static method takes any value.
        return Math.max(MIN_GRADE, Math.min(MAX_GRADE, clampDifficulty(difficulty) * coursePercent / 100));
    }

    public static double clampDifficulty(double difficulty) {
        if (Double.isNaN(difficulty)) {
            return DEFAULT_DIFFICULTY;
        }
        return Math.max(MIN_DIFFICULTY, Math.min(MAX_DIFFICULTY, difficulty));
    }
}
