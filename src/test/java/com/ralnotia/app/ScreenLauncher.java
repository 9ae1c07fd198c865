package com.ralnotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.backend.BackendStandIn;

/**
 * Starts the app the way the device would, with Robolectric as the host: the Application, then
 * the launcher activity (or -Dactivity=PlayerActivity with -Dextras=channelId=..,streamUrl=..), on
 * a 1280x720 TV screen, the backend stand-in started first (-Dbackend.port, 0 = any free port;
 * -Dbackend=off leaves it down). Remote keys from -Dkeys=DPAD_DOWN,DPAD_CENTER,... go through the
 * window's input path; after each step target/screen/step-NN.png and the visible texts are written.
 * Not a test: `mvn test` skips it by its name; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ScreenLauncher {

    @Test
    public void run() throws Exception {
        // Frames advance the clock only when the launcher idles it, so an endless spinner or a
        // poll that shows one cannot keep setup()'s idle running forever.
        ShadowChoreographer.setPaused(true);
        // The device reports the TV (leanback) feature, so the app runs its TV UI.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        BackendStandIn backend = "off".equals(System.getProperty("backend"))
                ? null : StandIns.startBackend(Integer.getInteger("backend.port", 0));
        File dir = new File(System.getProperty("shot.dir", "target/screen"));
        dir.mkdirs();
        Class<? extends Activity> type = "PlayerActivity".equals(System.getProperty("activity"))
                ? PlayerActivity.class : MainActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup()) {
            idle(100); // the first frame attaches the window
            controller.windowFocusChanged(true);
            idle(Long.getLong("wait", 3) * 1000);
            View decor = controller.get().getWindow().getDecorView();
            int step = 0;
            shot(decor, dir, step, "start");
            for (String key : System.getProperty("keys", "").split(",")) {
                if (key.isBlank()) continue;
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
                // An open dialog is the focused window, so it gets the key, as on a device.
                Dialog dialog = ShadowDialog.getLatestDialog();
                View target = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : decor;
                target.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                target.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                idle(1000);
                shot(decor, dir, ++step, key.trim());
                if (controller.get().isFinishing()) break;
            }
        } finally {
            if (backend != null) backend.close();
        }
    }

    /** Runs the main looper while the app's background work finishes, in small slices. */
    private static void idle(long millis) throws InterruptedException {
        for (long left = millis; left > 0; left -= 100) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void shot(View decor, File dir, int step, String label) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("step-%02d.png", step));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View focus = decor.findFocus();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("SCREEN " + label + " focus=" + (focus == null || focus.getId() == View.NO_ID
                ? "none" : decor.getResources().getResourceEntryName(focus.getId())) + " -> " + file);
        System.out.print(texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            Bitmap dialogBitmap = Bitmap.createBitmap(Math.max(1, dialogDecor.getWidth()),
                    Math.max(1, dialogDecor.getHeight()), Bitmap.Config.ARGB_8888);
            dialogDecor.draw(new Canvas(dialogBitmap));
            File dialogFile = new File(dir, String.format("step-%02d-dialog.png", step));
            try (FileOutputStream out = new FileOutputStream(dialogFile)) {
                dialogBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder dialogTexts = new StringBuilder();
            collectTexts(dialogDecor, dialogTexts);
            System.out.println("DIALOG -> " + dialogFile);
            System.out.print(dialogTexts);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  | ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
