package no.fenvavex.android.bikecomputer.service;

import java.util.List;

/**
 * Sends the effective trainer command to at most one trainer, the active one. Other trainers that still hold
 * a command are released.
 */
public final class TrainerLink
{
	/**
	 * Absorbs rounding from the percent conversion, so 50.0 and 50.004 count as the same and are
	 * not resent on every update.
	 */
	private static final double SAME_TARGET = 0.01;

	public interface Trainer
	{
		long id();

		boolean isBluetooth();

		String name();

		boolean isConnected();

		boolean isControlGranted();

		/** The last control command was rejected. */
		boolean isControlRefused();

		/** The mode last asked of this trainer, 0 for none. */
		int desiredMode();

		Double desiredTarget();

		/** Target is in the same unit as {@link #desiredTarget()}. */
		void send(int mode, double target);

		/** Forget the control state, no-op when there is none. */
		void forget();

		/** Current resistance level for the UI, null when the trainer does not report one. */
		Double resistance();
	}

	private Trainer mActive;
	private boolean mResend;
	private boolean mHasPreference;
	private boolean mPreferBluetooth;
	private long mPreferredId;

	/** Makes the given trainer the preferred one when choosing the active trainer. */
	public void prefer(final boolean isBluetooth, final long deviceId)
	{
		mHasPreference = true;
		mPreferBluetooth = isBluetooth;
		mPreferredId = deviceId;
	}

	public Trainer active()
	{
		return mActive;
	}

	/** Derived, valid only after the last {@link #update}. */
	public int state()
	{
		// 0 means no trainer or not connected, 1 connected without control, 2 control granted, 3
		// refused. Grant is checked before refusal.
		if (mActive == null || !mActive.isConnected())
			return 0;
		if (mActive.isControlGranted())
			return 2;
		if (mActive.isControlRefused())
			return 3;
		return 1;
	}

	/**
	 * @param trainers every known trainer
	 * @param mode the mode to apply
	 * @param target the target to apply, null for none
	 */
	public void update(final List<? extends Trainer> trainers, final int mode, final Double target)
	{
		// choose returns an element of this list, so the identity check below finds the active
		// trainer.
		mActive = choose(trainers);
		boolean released = false;
		for (final Trainer trainer : trainers)
		{
			// A trainer whose desired mode is 0 holds no command and is left alone.
			if (trainer == mActive || trainer.desiredMode() == 0)
				continue;
			release(trainer);
			released = true;
		}
		if (mActive == null)
			return;

		final boolean changed = !same(mActive.desiredMode(), mActive.desiredTarget(), mode, target);
		// A pending resend waits until the active trainer is connected, but a changed command is
		// driven at once.
		if (changed || (mResend && mActive.isConnected()))
		{
			drive(mActive, mode, target);
			mResend = false;
		}
		/* After releasing another trainer, the command is sent to the active one again on the next update. */
		if (released)
			mResend = true;
	}

	private static void release(final Trainer trainer)
	{
		// A connected trainer is turned off with mode 0. A disconnected one only drops its stored
		// state.
		if (trainer.isConnected())
			trainer.send(0, 0);
		else
			trainer.forget();
	}

	private static void drive(final Trainer trainer, final int mode, final Double target)
	{
		/* Turning off a disconnected trainer only forgets its control state. */
		if (mode == 0 && !trainer.isConnected())
		{
			trainer.forget();
			return;
		}
		// A null target is sent as 0.
		trainer.send(mode, target != null ? target : 0);
	}

	private Trainer choose(final List<? extends Trainer> trainers)
	{
		// Looked up by transport and id, because Trainer objects are new on every update.
		final Trainer previous = find(trainers, mActive);
		/* A connected active trainer stays unless another preferred trainer is connected. */
		if (previous != null && previous.isConnected() && !preferredOther(trainers, previous))
			return previous;

		Trainer best = null;
		for (final Trainer trainer : trainers)
		{
			// A strict comparison keeps the earliest trainer in the list when ranks tie.
			if (trainer.isConnected() && (best == null || rank(trainer) > rank(best)))
				best = trainer;
		}
		if (best != null)
			return best;
		/* Nothing connected - keep the previous one. */
		if (previous != null)
			return previous;
		// Nothing is connected and there is no previous trainer, so the highest rank of all is
		// taken. This gives null for an empty list.
		for (final Trainer trainer : trainers)
		{
			if (best == null || rank(trainer) > rank(best))
				best = trainer;
		}
		return best;
	}

	/** Whether a preferred trainer other than previous is connected. */
	private boolean preferredOther(final List<? extends Trainer> trainers, final Trainer previous)
	{
		if (!mHasPreference || isPreferred(previous))
			return false;
		for (final Trainer trainer : trainers)
		{
			if (isPreferred(trainer) && trainer.isConnected())
				return true;
		}
		return false;
	}

	/** Preference beats grant beats transport. */
	private int rank(final Trainer trainer)
	{
		// For example, a preferred ANT+ trainer without grant scores 4 and beats a granted
		// Bluetooth one at 2 + 1 = 3.
		return (isPreferred(trainer) ? 4 : 0) + (trainer.isControlGranted() ? 2 : 0)
				+ (trainer.isBluetooth() ? 1 : 0);
	}

	private boolean isPreferred(final Trainer trainer)
	{
		return mHasPreference && trainer.isBluetooth() == mPreferBluetooth && trainer.id() == mPreferredId;
	}

	private static Trainer find(final List<? extends Trainer> trainers, final Trainer target)
	{
		if (target == null)
			return null;
		for (final Trainer trainer : trainers)
		{
			if (trainer.isBluetooth() == target.isBluetooth() && trainer.id() == target.id())
				return trainer;
		}
		return null;
	}

	/** Whether two commands are the same; targets closer than SAME_TARGET count as equal. */
	static boolean same(final int mode, final Double target, final int otherMode, final Double otherTarget)
	{
		if (mode != otherMode)
			return false;
		if (mode == 0)
			return true;
		if (target == null || otherTarget == null)
			return target == null && otherTarget == null;
		return Math.abs(target - otherTarget) < SAME_TARGET;
	}
}
