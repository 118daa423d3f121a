/*
 * Runs the app's screens one after another and saves a picture of each. main turns its optional
 * arguments into system properties, runs the single JUnit test under Robolectric, prints each
 * failure's trace and exits with 0 or 1. The test picks the first activity and then loops. Each
 * pass builds the activity, advances the main looper in 100 ms steps until the activity starts
 * another or its time is up, draws its window to a PNG, and follows the started intent. The loop
 * ends when nothing was started or the started intent leaves the app's package.
 */
package com.alranix.ufo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The README's start: like Android's launcher, starts the manifest's launcher activity (or the
 * activity named as the first argument, as am start would, with the second argument as its string
 * extra {@code path}, as {@code am start --es path FILE} would) under Robolectric, lets a few seconds of
 * the app's own time pass, follows each screen the app opens, prints it and saves a PNG of it under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Upper bound on how long one screen is watched: the wait loop runs at most 4 × 10 = 40 steps
     * of 100 ms, which is 4 seconds of looper time.
     */
    private static final int SECONDS_PER_SCREEN = 4;

    /**
     * JUnitCore creates the test itself, so the arguments reach it only through the
     * launch.activity and launch.path properties. An empty argument is skipped, so the test falls
     * back to the manifest's launcher.
     */
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("launch.activity", args[0]);
        }
        if (args.length > 1 && !args[1].isEmpty()) {
            System.setProperty("launch.path", args[1]);
        }
        // Blocks until the test has run; the exit status below depends only on whether it passed.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The application context supplies the package name and package manager of the app under
        // test.
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launch.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            PackageManager pm = context.getPackageManager();
            // The first launcher entry in the manifest's order.
            Set<String> launchers = new HashSet<>();
            // The set only records which activities answer the launcher intent. The order comes
            // from the activity list walked next.
            for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
                launchers.add(info.activityInfo.name);
            }
            for (ActivityInfo info : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // The isEmpty check keeps the first launcher found in that list, so later
                // launchers do not overwrite it.
                if (name.isEmpty() && launchers.contains(info.name)) {
                    name = info.name;
                }
            }
            intent = main.setClassName(context, name);
        } else {
            // A name without a dot is read as a simple class name in com.alranix.ufo, so
            // "MainActivity" becomes com.alranix.ufo.MainActivity, while "x.Y" is used as written.
            intent = new Intent().setClassName(context, name.contains(".") ? name : "com.alranix.ufo." + name);
        }
        String path = System.getProperty("launch.path", "");
        if (!path.isEmpty()) {
            // The extra is added only when a path was given, so screens that read path see it
            // absent otherwise.
            intent.putExtra("path", path);
        }
        new File("target/screens").mkdirs();
        // screen starts at 1 and numbers both the printed lines and the PNG names.
        for (int screen = 1; intent != null; screen++) {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
            // still returns it. Each step advances looper time by 100 ms and also sleeps 100 ms of
            // real time, giving background threads time to post their work.
            for (int i = 0; i < SECONDS_PER_SCREEN * 10 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            // For example, the second screen being MainActivity gives
            // target/screens/2-MainActivity.png.
            String png = "target/screens/" + screen + "-" + cls.getSimpleName() + ".png";
            save(activity, png);
            System.out.println("screen " + screen + ": " + cls.getSimpleName() + " -> " + png);
            // Consumes the started intent; null means the screen opened nothing and the loop ends
            // after this pass.
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent with no component, or one in another package, names no class of the app to
            // build, so it is printed and not followed.
            if (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(context.getPackageName()))) {
                System.out.println("opens outside the app: " + intent);
                intent = null;
            }
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        // The decor view must already be laid out, because Bitmap.createBitmap throws on a zero
        // width or height.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog has its own window outside the decor view, so it is drawn on top, centred. For
        // example, a 400×200 dialog over a 640×360 root is translated by (120, 80).
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
