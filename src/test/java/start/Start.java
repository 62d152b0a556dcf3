package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the backend replacement, then the app as Android starts it, with Robolectric
 * as the host: the Application the manifest names, the launcher intent and each activity it goes
 * on to. The main looper runs a while; then the screen is written as a PNG (target/start.png) and
 * its visible texts are printed.
 *
 *     mvn -q process-test-classes exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        // This runs before JUnit, so the server lives in the system class path copy that the
        // sandboxed copies hand on to.
        BackendServer.startOnce();
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = null;
        // The loop follows the launcher intent and then each activity started since, until none is
        // left.
        for (Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); intent != null;
                intent = shadowOf(app).getNextStartedActivity()) {
            // the system's own screens (the notification permission's dialog) are not drawn here
            if (intent.getComponent() == null) continue;
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // an activity that finishes in onCreate is destroyed at once, as Android does
            ActivityController<? extends Activity> started = Robolectric.buildActivity(activity, intent).create();
            if (started.get().isFinishing()) {
                started.destroy();
            } else {
                // shown ends up as the last started activity that did not finish.
                shown = started.start().postCreate(null).resume().visible().get();
            }
        }
        // Each round gives 100 ms of real time to other threads, such as backend requests, and 100
        // ms of main looper time, for 3 s of each in all.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = shown.getWindow().getDecorView();
        // The qualifiers give a 360x640 dp screen at xhdpi (2 px per dp).
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class sets the NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(shown.getClass().getName() + ", screen written to " + png);
        printTexts(screen);
    }

    // the texts of the text views that show on the screen, in drawing order
    private static void printTexts(View view) {
        // A hidden or off-screen view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
