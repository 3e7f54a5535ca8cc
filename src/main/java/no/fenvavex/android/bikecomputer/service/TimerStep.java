package no.fenvavex.android.bikecomputer.service;

import no.fenvavex.android.bikecomputer.MyLog;

/**
 * A timer step that runs guarded, so a failing step does not tear down the timer. It reports once
 * when it starts failing and once when it recovers, with nothing per run in between.
 */
public final class TimerStep
{
	public interface Action
	{
		void run() throws Exception;
	}

	/** Called on a failing run's first error, and once when a failing step recovers, nothing else. */
	interface Reporter
	{
		void failed(String step, Throwable error);

		void recovered(String step, int failedRuns);
	}

	/** Logs the failure and the recovery, and sends the failure on as an exception report. */
	private static final Reporter LogReporter = new Reporter()
	{
		@Override
		public void failed(final String step, final Throwable error)
		{
			MyLog.e(step + " failed, the timer runs on: " + error);
			MyLog.sendException(error);
		}

		@Override
		public void recovered(final String step, final int failedRuns)
		{
			MyLog.i(step + " works again after " + failedRuns + " failed runs");
		}
	};

	private final String mName;
	private final Action mAction;
	private final Reporter mReporter;
	private int mFailedRuns;

	public TimerStep(final String name, final Action action)
	{
		this(name, action, LogReporter);
	}

	TimerStep(final String name, final Action action, final Reporter reporter)
	{
		mName = name;
		mAction = action;
		mReporter = reporter;
	}

	public void run()
	{
		try
		{
			mAction.run();
		}
		catch (final Throwable e)
		{
			// The counter goes up on every failed run, but only the first failure of a streak is
			// reported. Throwable is caught, so Errors are counted and reported the same way.
			if (mFailedRuns++ == 0)
				mReporter.failed(mName, e);
			// Returning here skips the recovery check, so a failing run never counts as a
			// recovery.
			return;
		}
		if (mFailedRuns > 0)
		{
			mReporter.recovered(mName, mFailedRuns);
			// Reset after reporting, so the next failure reports again as a new streak.
			mFailedRuns = 0;
		}
	}

	/** True from the first failing run until one succeeds. */
	boolean isFailing()
	{
		return mFailedRuns > 0;
	}
}
