package no.fenvavex.android.bikecomputer.service;

/**
 * The power-to-speed physics model for riding a course at a given power output.
 *
 * Speed is found by solving the power balance
 *
 * eff * P = v * ( m*g*(sin(ang) + crr*cos(ang)) + 0.5*rho*CdA*v^2 )
 *
 * where P is the power applied on the pedals, eff the drivetrain efficiency and m the total mass.
 * Above the lowest point of the right-hand side it rises monotonically with v, so it is solved for v
 * by bisection rather than with a closed form.
 */
public final class CoursePhysics {

    /** Gravitational acceleration in metres per second squared. */
    public static final double GRAVITY = 9.81;
    /** Density of air in kilograms per cubic metre. */
    public static final double AIR_DENSITY = 1.225;
    /** Drag area (drag coefficient times frontal area) in square metres. */
    public static final double CDA = 0.32;
    /** Coefficient of rolling resistance. */
    public static final double CRR = 0.004;
    /** Fraction of pedal power that reaches the wheel. */
    public static final double DRIVETRAIN_EFFICIENCY = 0.975;
    /** Fallback rider mass, in kilograms, when no rider weight is set. */
    public static final double DEFAULT_RIDER_WEIGHT = 75;
    /** Fallback bike mass, in kilograms, when no bike weight is set. */
    public static final double DEFAULT_BIKE_WEIGHT = 9;
    /** Fallback wheel diameter, in metres, when the wheel circumference is not plausible. */
    public static final double DEFAULT_WHEEL_DIAMETER = 0.7;
    /** Wheel circumferences outside this range are treated as unset. */
    private static final double MIN_WHEEL_CIRCUMFERENCE = 1;
    private static final double MAX_WHEEL_CIRCUMFERENCE = 3;
    /** Upper limit, in metres per second, of the solved speed. */
    public static final double MAX_SPEED = 30;
    /** Bisection steps for the speed solve, well beyond double precision over the search range. */
    private static final int ITERATIONS = 60;

    /**
     * Holds only static constants and functions, so it is never instantiated.
     */
    private CoursePhysics() {
    }

    /**
     * The mass the model uses, in kilograms: the rider and the bike. Either may be unset, and then
     * falls back to a default.
     */
    public static double mass(Double riderWeight, Double bikeWeight) {
        // Each mass falls back on its own: no rider weight and an 8 kg bike give 75 + 8 = 83 kg.
        return riderWeight(riderWeight) + bikeWeight(bikeWeight);
    }

    public static double riderWeight(Double riderWeight) {
        // Zero, negative and NaN weights fail the test and count as unset, the same as null.
        return riderWeight != null && riderWeight > 0 ? riderWeight : DEFAULT_RIDER_WEIGHT;
    }

    public static double bikeWeight(Double bikeWeight) {
        return bikeWeight != null && bikeWeight > 0 ? bikeWeight : DEFAULT_BIKE_WEIGHT;
    }

    /** Wheel diameter, in metres, derived from the wheel circumference in metres. */
    public static double wheelDiameter(Double wheelCircumference) {
        // A circumference is a diameter times pi: 2.105 m gives about 0.670 m.
        if (wheelCircumference == null || wheelCircumference < MIN_WHEEL_CIRCUMFERENCE
                || wheelCircumference > MAX_WHEEL_CIRCUMFERENCE) {
            return DEFAULT_WHEEL_DIAMETER;
        }
        return wheelCircumference / Math.PI;
    }

    /**
     * The speed, in metres per second, at which {@code power} watts produces no acceleration on a
     * segment with the given {@code grade} (a fraction, rise over run) for a total mass of
     * {@code mass} kilograms, at most {@link #MAX_SPEED}.
     */
    public static double speed(double power, double grade, double mass) {
        // Negative or NaN power counts as none. 200 W on the pedals leaves 195 W at the wheel.
        double wheelPower = (Double.isNaN(power) ? 0 : Math.max(0, power)) * DRIVETRAIN_EFFICIENCY;

        // The grade is rise over run, so its arctangent is the road's angle. A NaN grade counts as
        // flat.
        double angle = Math.atan(Double.isNaN(grade) ? 0 : grade);
        // The uphill/downhill component and the rolling resistance are constant, so they are folded
        // into a single force. Negative means a descent steep enough to outpace rolling resistance.
        double forceNeeded = mass * GRAVITY * (Math.sin(angle) + CRR * Math.cos(angle));
        // Aerodynamic drag power grows with the cube of speed; its coefficient collects the rest.
        double aero = 0.5 * AIR_DENSITY * CDA;

        // On a descent the required power first falls with speed; the search starts at its minimum.
        double lower = forceNeeded < 0 ? Math.sqrt(-forceNeeded / (3 * aero)) : 0;
        double upper = MAX_SPEED;
        // Past this check, required(lower) <= wheelPower < required(upper) always holds. On a
        // descent required(lower) is negative, and otherwise it is zero, so a root always lies
        // between the bounds.
        if (lower >= upper || required(forceNeeded, aero, upper) <= wheelPower) {
            return MAX_SPEED;
        }
        // The range from the minimum up to MAX_SPEED is monotonic, so bisection finds one crossing
        // and not the slower root a descent can have below the minimum.
        for (int i = 0; i < ITERATIONS; i++) {
            double middle = (lower + upper) / 2;
            if (required(forceNeeded, aero, middle) < wheelPower) {
                lower = middle;
            } else {
                upper = middle;
            }
        }
        // With 84 kg on the flat at 200 W, this gives about 9.4 m/s.
        return (lower + upper) / 2;
    }

    /** The wheel power needed to travel at {@code speed}; rises without bound. */
    private static double required(double forceNeeded, double aero, double speed) {
        // This is negative at low speed on a descent, where gravity pays for more than the rolling
        // resistance.
        return forceNeeded * speed + aero * speed * speed * speed;
    }
}
