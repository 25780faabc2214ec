/*
 * Starts the box, launches the launcher activity and follows it through at most one hand-over to
 * the activity it opens. It then prints the visible texts of that screen and of a dialog on top,
 * and draws both into a PNG. settle gives background work real time to finish. onScreen and
 * textViews collect what is visible. belongsTo drops a dialog that still belongs to the finished
 * launcher. The native graphics mode is what makes draw produce real pixels for the file.
 */
package de.zenrotec.dreamepg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command of the README (not a test: surefire's patterns don't match its name):
 * <pre>mvn -B -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.connected=true]</pre>
 * Starts the DVB-C box stand-in, launches MainActivityPlayer under Robolectric as the launcher
 * does, follows it to the screen it opens (a fresh start: the setup wizard; with
 * -Dstart.connected=true the app connected to the box as the wizard leaves it: Live TV), prints what
 * the screen shows and saves it as screenshots/start.png in the build folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        startBox();
        // Boolean.getBoolean is false when the start.connected property is absent, so the
        // fresh-start path is the default.
        if (Boolean.getBoolean("start.connected"))
            connectToBox();

        Activity activity = Robolectric.buildActivity(MainActivityPlayer.class).setup().get();
        // Loading runs partly on other threads, so the looper is run repeatedly with real pauses
        // rather than once.
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The launcher is followed only when it finishes after starting an explicit component;
        // otherwise it is the screen reported.
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            // MainActivityPlayer hands over to another activity (the wizard on a fresh start)
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }

        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String text : onScreen(activity.getWindow().getDecorView()))
            System.out.println("  " + text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is ignored once dismissed or when it hangs off another activity, such
        // as the finished launcher.
        if (dialog != null && (!dialog.isShowing() || !belongsTo(dialog, activity)))
            dialog = null;
        if (dialog != null) {
            System.out.println("=== Dialog on top:");
            for (String text : onScreen(dialog.getWindow().getDecorView()))
                System.out.println("  " + text);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. At 360x640 dp and xhdpi's factor of 2,
        // a full-screen decor gives 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // Black with alpha 150 of 255 dims the screen behind the dialog.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            // Centers the dialog: for example, a 600-pixel-wide dialog on a 720-pixel root is
            // shifted by (720 - 600) / 2 = 60.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // the build folder holds test-classes, where this class was loaded from
        URL self = Start.class.getClassLoader().getResource(Start.class.getName().replace('.', '/') + ".class");
        // Five parent steps from the class file go through its three package folders and
        // test-classes to the build folder. toURI needs the class to be loaded from a directory.
        File buildDir = new File(self.toURI()).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        File png = new File(buildDir, "screenshots/start.png");
        // Creates the screenshots folder when it is missing; its result is not checked.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The texts of the text views under root that show on the screen (not those of pages beside it). */
    private static List<String> onScreen(View root) {
        List<String> shown = new ArrayList<String>();
        // Empty texts are skipped. isShown needs every ancestor to be visible, and
        // getGlobalVisibleRect is false for views clipped out, such as pager pages beside the
        // shown one.
        for (TextView view : textViews(root, new ArrayList<TextView>()))
            if (view.getText().length() > 0 && view.isShown() && view.getGlobalVisibleRect(new Rect()))
                shown.add(view.getText().toString().trim());
        return shown;
    }

    /**
     * Depth-first in child order, so texts come out in layout order. TextView subclasses such as
     * buttons and edit fields are included.
     */
    private static List<TextView> textViews(View view, List<TextView> out) {
        if (view instanceof TextView)
            out.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            textViews(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** A dialog of a finished activity (MainActivityPlayer's on a fresh start) is not on the screen. */
    private static boolean belongsTo(Dialog dialog, Activity activity) {
        Context context = dialog.getContext();
        // Unwraps wrapper contexts, such as a dialog's themed wrapper, until it reaches the
        // activity or a context that is not a wrapper.
        while (context instanceof ContextWrapper && context != activity)
            context = ((ContextWrapper) context).getBaseContext();
        return context == activity;
    }

    /** Lets the main looper and the background work the screen started run for a moment. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idle with 50 ms sleeps give about 1.5 s. The final idle runs what was
        // posted during the last sleep.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }
}
