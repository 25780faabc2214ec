/*
 * Captures whatever default handler is set at construction time, so it must be built before it is
 * installed. It then hands every crash on to that captured handler after logging it.
 */
package de.zenrotec.dreamepg;

import android.os.Build;

import de.zenrotec.dreamepg.api.EpgManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/* Logs uncaught exceptions with device info, then passes them to the previous handler */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {

		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		final StackTraceElement[] elements = ex.getStackTrace();
		// Three extra frames record the model, OS release and build fingerprint. Line number -1
		// makes each frame print without a line number. setStackTrace changes the exception
		// itself, so the next handler also sees these frames.
		final StackTraceElement[] info = new StackTraceElement[elements.length + 3];
		System.arraycopy(elements, 0, info, 0, elements.length);
		info[elements.length + 0] = new StackTraceElement("Android", "MODEL", Build.MODEL, -1);
		info[elements.length + 1] = new StackTraceElement("Android", "VERSION", Build.VERSION.RELEASE, -1);
		info[elements.length + 2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
		ex.setStackTrace(info);
		ex.printStackTrace(printWriter);
		String s = result.toString();
		printWriter.close();

		EpgManager.logError("Crash in libVLC " + s, ex);
		defaultHandler.uncaughtException(thread, ex);
	}
}
