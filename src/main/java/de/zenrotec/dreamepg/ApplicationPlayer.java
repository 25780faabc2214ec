package de.zenrotec.dreamepg;

import android.app.Application;
import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

/**
 * Logs uncaught exceptions and exits the app
 */
public class ApplicationPlayer extends Application {

	private static Context appContext;

	/**
	 * The context is set in the constructor, so it is available before onCreate runs.
	 */
	public ApplicationPlayer() {
		appContext = this;
	}

	public static Context getAppContext() {
		return ApplicationPlayer.appContext;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread paramThread, Throwable exception) {
				reportCrash(exception);
			}
		});
	}

	// Log the exception that caused the crash and exit the app
	public static void reportCrash(Throwable exception) {
		EpgManager.logError("Application crash", exception);
		// Exits with status 0 even after a crash.
		System.exit(0);
	}

}
