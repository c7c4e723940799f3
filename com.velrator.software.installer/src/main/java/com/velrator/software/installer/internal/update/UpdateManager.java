package com.velrator.software.installer.internal.update;

import com.velrator.software.installer.internal.update.epl.LastAutoCheckForUpdateMemo;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdateMessages;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench startup hook that starts the background update checker.
 */
public class UpdateManager implements IStartup {

	private static boolean debugEnabled = false;

	/**
	 * Also used as the startup job's delay in normal mode, not just in debug mode.
	 */
	private static final int DEBUG_INITIAL_DELAY = 30000; /* ms */
	private static final int DEBUG_TIME_BETWEEN_CHECKS = 60000; /* ms */

	public static void enableDebug() {
		debugEnabled = true;
	}

	private UpdateChecker updateChecker;

	@Override
	public void earlyStartup() {
		var updaterJob = new Job("updater job") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				scheduleUpdate();
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				// Lets callers cancel or join this job by passing UpdateManager.class as the
				// family.
				if (UpdateManager.class == family)
					return true;
				else
					return false;
			}

			@Override
			public boolean shouldRun() {
				// The job is skipped if the workbench is no longer running when it comes due.
				return PlatformUI.isWorkbenchRunning();
			}
		};
		updaterJob.setSystem(true);
		updaterJob.schedule(DEBUG_INITIAL_DELAY);
	}

	public void scheduleUpdate() {
		updateChecker = new UpdateChecker();
		if (debugEnabled)
			updateChecker.startUpdateChecker(DEBUG_INITIAL_DELAY, DEBUG_TIME_BETWEEN_CHECKS);
		else
			updateChecker.startUpdateChecker(UpdateManager.computeDelay(),
					UpdateManager.computeTimeBetweenChecks());
		// The checker waits on its own thread, so this job returns straight away.
		updateChecker.run();
	}

	private static final int ONE_MINUTE_IN_MS = 60 * 1000;

	private static final int ONE_HOUR_IN_MS = 3600 * 1000;
	private static final int ONE_DAY_IN_MS = 86400 * 1000;

	public static long computeDelay() {
		return computeFuzzyDelay();
	}

	public static long computeTimeBetweenChecks() {
		// The interval between checks reuses the grace period, e.g. 6 hours for daily recurrence,
		// not the poll period itself.
		return getMaxDelay();
	}

	// Compute the next start time based on last time we checked and the recurrence
	// schedule.
	// Within the grace period (the recurrence's max delay) do the planned checking,
	// then delay for a random period in an 8 hour window.
	private static long computeFuzzyDelay() {

		IPreferenceStore pref = AutomaticUpdatePlugin.getDefault().getPreferenceStore();
		Date nowDate = Calendar.getInstance().getTime();
		long now = nowDate.getTime();
		// On the first run the current time is stored as the last check, so the first delay is
		// about one full poll period plus fuzz.
		long lastCheckForUpdateSinceEpoch = new LastAutoCheckForUpdateMemo().readAndStoreIfAbsent(nowDate).getTime();
		long poll = computeFuzzyPoll(pref);

		// Are we beyond the grace period?
		if (((now - lastCheckForUpdateSinceEpoch) >= (poll + getMaxDelay()))) {
			// we're beyond the grace period so assume a decent startup
			// we will pick a random 1 minute time period to start a check to stagger
			// potential update checks
			return new Random().nextInt(ONE_MINUTE_IN_MS);
		} else {

			// we are within the grace period so fuzz the startup time
			// normal startup remainder plus a fuzzy period to randomize the check time.
			// Example: Assume poll is once a day and we are delta miliseconds after the
			// last check
			// this makes the calculated delay be 24 hours - delta + a fuzzy 8 hour period.
			long delay = now - lastCheckForUpdateSinceEpoch;
			// For example, daily poll with the last check 10 h ago gives 14 h plus 0 to 8 h; the
			// result is always positive inside the grace window.
			return (poll - delay) + new Random().nextInt(8 * ONE_HOUR_IN_MS);
		}
	}

	private static long getMaxDelay() {
		IPreferenceStore pref = AutomaticUpdatePlugin.getDefault().getPreferenceStore();
		String recurrence = pref.getString("fuzzy_recurrence"); //$NON-NLS-1$
		// Any unrecognised recurrence value falls through to the monthly figures, here and in
		// computeFuzzyPoll.
		if (AutomaticUpdateMessages.SchedulerStartup_OnceADay.equals(recurrence)) {
			return 6 * ONE_HOUR_IN_MS;
		} else if (AutomaticUpdateMessages.SchedulerStartup_OnceAWeek.equals(recurrence)) {
			return 48 * ONE_HOUR_IN_MS;
		} else {
			return 144 * ONE_HOUR_IN_MS;
		}
	}

	private static long computeFuzzyPoll(IPreferenceStore pref) {
		// Determine how often the user wants to be notified
		String recurrence = pref.getString("fuzzy_recurrence"); //$NON-NLS-1$
		if (AutomaticUpdateMessages.SchedulerStartup_OnceADay.equals(recurrence)) {
			return ONE_DAY_IN_MS;
		} else if (AutomaticUpdateMessages.SchedulerStartup_OnceAWeek.equals(recurrence)) {
			return 7 * ONE_DAY_IN_MS;
		} else {
			// The long literal keeps 30 days in milliseconds from overflowing int arithmetic.
			return 30L * ONE_DAY_IN_MS;
		}
	}

}
