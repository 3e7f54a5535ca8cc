package no.fenvavex.android.bikecomputer.service;

import java.util.Objects;

/**
 * What each source commands the trainer, and which source is effective. The effective command is the one of
 * the highest priority source that holds a request, {@link #NONE} when no source does.
 */
public final class TrainerTargets
{
	/**
	 * Valid sources are 1 to 3. Index 0 is never set, and source 0 appears only in NONE.
	 */
	private static final int SOURCES = 4;

	/**
	 * Modes are 0 to 3: 0 is off, and 1, 2 and 3 are power, resistance and grade by their steps
	 * and limits.
	 */
	private static final int MODES = 4;

	/** Sources in priority order, the first one that is set is effective. */
	private static final int[] PRIORITY = {1, 3, 2};

	public static final double POWER_STEP = 5;
	public static final double POWER_MAX = 1000;
	public static final double RESISTANCE_STEP = 5;
	public static final double RESISTANCE_MAX = 100;
	public static final double GRADE_STEP = 0.5;
	public static final double GRADE_LIMIT = 40;

	public static final Command NONE = new Command(0, 0, null);

	private final Command[] mRequests = new Command[SOURCES];
	private final StepHandler[] mStepHandlers = new StepHandler[SOURCES];
	/**
	 * Indexed by mode. Index 0 keeps its default 0 and is never updated.
	 */
	private final double[] mManualTargets = new double[MODES];

	/** Steps the target of a source one increment in direction, returns whether it stepped. */
	public interface StepHandler
	{
		boolean onStep(final int direction);
	}

	public TrainerTargets()
	{
		for (int mode = 0; mode < MODES; mode++)
			mManualTargets[mode] = defaultTarget(mode);
	}

	/**
	 * Requests the given mode and target for the given source. A null target takes the last manual target for
	 * the manual source and the mode default for the others.
	 */
	public void set(final int source, final int mode, final Double target)
	{
		checkSource(source);
		checkMode(mode);
		// Mode 0 never has a target. Any other target is clamped. For example, set(1, 1, 1200.0)
		// stores 1000, and set(2, 2, null) stores 30.
		final Double accepted = mode == 0 ? null : clamp(mode, target != null ? target
				: source == 1 ? mManualTargets[mode] : defaultTarget(mode));
		// The manual target is remembered per mode, so switching back to a mode restores it.
		if (source == 1 && mode != 0)
			mManualTargets[mode] = accepted;
		mRequests[source] = new Command(source, mode, accepted);
	}

	public void release(final int source)
	{
		checkSource(source);
		mRequests[source] = null;
	}

	/** Releases the training sources 2 and 3. */
	public void releaseTrainingSources()
	{
		// Source 1 is not touched, so the manual request survives.
		mRequests[2] = null;
		mRequests[3] = null;
	}

	public boolean isSet(final int source)
	{
		checkSource(source);
		return mRequests[source] != null;
	}

	public Command request(final int source)
	{
		checkSource(source);
		return mRequests[source];
	}

	/** The command of the highest priority source that is set. */
	public Command effective()
	{
		for (final int source : PRIORITY)
		{
			if (mRequests[source] != null)
				return mRequests[source];
		}
		return NONE;
	}

	/** The highest priority source other than the manual one that is set, 0 when there is none. */
	public int nextSource()
	{
		for (final int source : PRIORITY)
		{
			if (source != 1 && mRequests[source] != null)
				return source;
		}
		return 0;
	}

	/** The target the manual source would send for the mode right now. */
	public double manualTarget(final int mode)
	{
		checkMode(mode);
		return mManualTargets[mode];
	}

	/** Registers the step handler of a source, replacing its previous one. */
	public void setStepHandler(final int source, final StepHandler handler)
	{
		checkSource(source);
		mStepHandlers[source] = handler;
	}

	/** Whether the effective command can be stepped: a manual one that is not off, or one with a step handler. */
	public boolean canStep()
	{
		final Command command = effective();
		// A manual command can step in any mode but off. Other sources need a handler. NONE, with
		// source 0, cannot step.
		return command.mSource == 1 ? command.mMode != 0
				: command.mSource != 0 && mStepHandlers[command.mSource] != null;
	}

	/** The step handler of the effective source, null when that is the manual source or none. */
	public StepHandler stepHandler()
	{
		final Command command = effective();
		return command.mSource == 1 || command.mSource == 0 ? null
				: mStepHandlers[command.mSource];
	}

	/**
	 * Steps the manual target one increment when the manual source is effective and not off, false when
	 * nothing changed.
	 */
	public boolean stepManual(final int direction)
	{
		final Command command = effective();
		if (command.mSource != 1 || command.mMode == 0 || direction == 0)
			return false;
		// The stored manual target is used when the command carries none.
		final double from = command.mTarget != null ? command.mTarget : mManualTargets[command.mMode];
		// signum makes any positive or negative direction one step. For example, power 998 stepped
		// up gives 1000, and at 1000 stepping up returns false.
		final double to = clamp(command.mMode, from + Math.signum(direction) * stepSize(command.mMode));
		// Exact comparison works because clamp returns the limit itself at the bounds.
		if (to == from)
			return false;
		set(1, command.mMode, to);
		return true;
	}

	public static double stepSize(final int mode)
	{
		switch (mode)
		{
			case 1:
				return POWER_STEP;
			case 2:
				return RESISTANCE_STEP;
			case 3:
				return GRADE_STEP;
			default:
				return 0;
		}
	}

	/** Clamps the target to the range of the mode. */
	public static double clamp(final int mode, final double target)
	{
		switch (mode)
		{
			case 1:
				return Math.max(0, Math.min(POWER_MAX, target));
			case 2:
				return Math.max(0, Math.min(RESISTANCE_MAX, target));
			case 3:
				return Math.max(-GRADE_LIMIT, Math.min(GRADE_LIMIT, target));
			default:
				// Any other mode is passed through unclamped.
				return target;
		}
	}

	/** The initial target of a mode. */
	public static double defaultTarget(final int mode)
	{
		switch (mode)
		{
			case 1:
				return 150;
			case 2:
				return 30;
			default:
				return 0;
		}
	}

	private static void checkSource(final int source)
	{
		// Rejects source 0 as well as anything from SOURCES up.
		if (source <= 0 || source >= SOURCES)
			throw new IllegalArgumentException("Unknown trainer control source " + source);
	}

	private static void checkMode(final int mode)
	{
		if (mode < 0 || mode >= MODES)
			throw new IllegalArgumentException("Unknown trainer control mode " + mode);
	}

	/** A mode and target requested by a source. */
	public static final class Command
	{
		public final int mSource;
		public final int mMode;
		/** Always null when the mode is 0. */
		public final Double mTarget;

		Command(final int source, final int mode, final Double target)
		{
			mSource = source;
			mMode = mode;
			// Enforced here too, so no Command has a target in mode 0.
			mTarget = mode == 0 ? null : target;
		}

		@Override
		public boolean equals(final Object o)
		{
			if (!(o instanceof Command))
				return false;
			final Command other = (Command)o;
			// Exact target equality here, not the tolerance used by TrainerLink.same.
			return mSource == other.mSource && mMode == other.mMode && Objects.equals(mTarget, other.mTarget);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(mSource, mMode, mTarget);
		}

		@Override
		public String toString()
		{
			return "Command(source=" + mSource + ", mode=" + mMode + ", target=" + mTarget + ")";
		}
	}
}
