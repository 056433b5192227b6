/*
 * Runs the app from its launcher entry against a backend and reports where the start flow stops.
 * The @BeforeClass hook fixes api.base.url before the test's Application exists. The @AfterClass
 * hook stops only a server the class started itself, and the backend field is the one piece of
 * state the two hooks share. The single test drives the activity and the main looper, drains the
 * recorded activity starts, and hands the decor views to two static helpers: one collects visible
 * texts and one draws the views into a PNG.
 */
package com.elvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start command (not part of the test run): starts the stand-in backend, boots the
 * Application and the launcher activity from the manifest under Robolectric, lets the start flow run
 * for a few seconds, then prints the screen it reached (activity and visible texts) and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Non-null only when this class started the server itself, so stopBackend stops nothing when
     * the backend came from outside.
     */
    private static StubServer backend;

    /**
     * Unless api.base.url names a backend already, the stand-in one starts on a free port and the
     * app (whose BaseConfiguration reads the property when the Application is created) talks to it.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        // A backend named with -Dapi.base.url is kept as it is, and no server is started.
        if (System.getProperty("api.base.url") == null) {
            backend = StubServer.start();
            System.setProperty("api.base.url", backend.getApiBaseUrl());
        }
        System.out.println("backend: " + System.getProperty("api.base.url"));
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void start() throws Exception {
        // Uses the same query a home screen makes (MAIN plus LAUNCHER), limited to the app's
        // package, so the manifest decides which activity is started.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.elvedor.android");
        // Takes the first match; if the manifest declares no launcher activity, get(0) throws and
        // the run stops here.
        String launcherClass = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcherClass);
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // is laid out before it is read below.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        // Defaults to 3 and can be set with -Dstart.seconds; the loop runs seconds × 10 rounds of
        // 100 ms, so 3 gives 30 rounds, about 3 s of real time for network replies to arrive.
        long seconds = Long.getLong("start.seconds", 3);
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            // The main looper only runs queued tasks when it is idled, so each round runs whatever
            // background threads posted during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next;
        // Robolectric records startActivity calls instead of launching them, so the screen printed
        // below is still the launcher activity, and these intents show where the flow tried to go
        // next.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + next);
        }

        System.out.println("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("texts: " + texts);
        // Only the most recent dialog is looked at, and one that was already dismissed is skipped
        // by the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogDecor = null;
        if (dialog != null && dialog.isShowing()) {
            dialogDecor = dialog.getWindow().getDecorView();
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialogDecor, dialogTexts);
            System.out.println("dialog texts: " + dialogTexts);
        }
        // The path can be set with -Dstart.png and is resolved against the working directory.
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        savePng(decor, dialogDecor, png);
        System.out.println("saved: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order; a view that is not VISIBLE prunes its whole
     * subtree, and TextViews with empty text are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void savePng(View decor, View dialogDecor, File file) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, which a decor with no layout would
        // have, so each size is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogDecor != null) {
            // Darkens the activity with black at alpha 120 of 255, then draws the dialog centred
            // over it. At the configured 360×640 dp and xhdpi (2×), the decor is 720×1280; a
            // 600×400 dialog is then shifted by (60, 440).
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
