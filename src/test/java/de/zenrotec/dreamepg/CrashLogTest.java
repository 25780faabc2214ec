/*
 * Runs the app's own start-up under a security manager that refuses System.exit and records its
 * status. It then lets a thread die with an exception and reads the log file in the public
 * Downloads folder for the lines of both crash handlers. Everything the test changes, namely the
 * default handler, the security manager and the log flag, is put back in finally.
 */
package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;

import de.zenrotec.dreamepg.api.EpgManager;

/** The crash log: the app's crash handlers log an uncaught exception (About and the debug dialog: NavigationTest). */
public class CrashLogTest extends AppTest {

    @Test
    public void uncaughtExceptionIsLoggedByBothCrashHandlers() throws Exception {
        PreferenceProfiles.getInstance(context).putBoolean("logToFileNew", true); // debug dialog: log to file
        Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Starts at -1, so the later check for 0 proves an exit with status 0 was asked for.
        final int[] exit = { -1 };
        // The app's handler ends the process (System.exit): refused here, while this test runs
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps the rest of the test running, including the removal
            // of this manager in finally.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // Throwing keeps System.exit from ending the test JVM.
                throw new SecurityException("the app ends its process here");
            }
        });
        try {
            ((ApplicationPlayer) context).onCreate(); // the app's handler, as at its start
            EpgManager.getInstance(context);
            VlcHolder.getVlc(); // libVLC's start puts CrashReporter in front of it
            Thread player = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("decoder gone");
                }
            });
            player.start();
            // The uncaught exception goes through the handlers in the dying thread before join
            // returns, so the log is written before it is read.
            player.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(testHandler);
            System.setSecurityManager(null);
            // The static flag is set back so that later tests do not write to the file.
            EpgManager.logToFile = false;
        }
        assertEquals(0, exit[0]);
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "dreamPlayer.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("Crash in libVLC java.lang.IllegalStateException: decoder gone"));
        assertTrue(log, log.contains("at Android.MODEL("));
        assertTrue(log, log.contains("Application crash - Exception: java.lang.IllegalStateException: decoder gone"));
    }
}
