package sg.vallavio.app.common;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Logs a crash with the activity it happened under, then hands it to the handler that was in place
 * before the app's, so the process still ends (or the test still fails) as it would have.
 */
public class RadioactiveUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previousHandler;
	private final WeakReference<RadioactiveActivity> activity;

	public RadioactiveUncaughtExceptionHandler(RadioactiveActivity _activity) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Each activity start installs one; chaining to an earlier one of ours would report twice.
		previousHandler = current instanceof RadioactiveUncaughtExceptionHandler
				? ((RadioactiveUncaughtExceptionHandler) current).previousHandler : current;
		activity = new WeakReference<RadioactiveActivity>(_activity);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		RadioactiveActivity a = activity.get();
		Log.e(RadioactiveApp.LOG_TAG, "Uncaught exception in thread " + thread.getName()
				+ (a != null ? " under " + a.getClass().getSimpleName() : ""), ex);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}
