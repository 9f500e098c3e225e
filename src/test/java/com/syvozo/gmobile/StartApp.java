package com.syvozo.gmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.gmobile.ui.ProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start under its host: launches the manifest's launcher activity with the stand-in
 * server running, follows the activities the app starts, and for each screen prints its class and
 * visible texts and saves a picture under target/screens/. Steps, when asked for with
 * -Dclicks=step,step,..., go to the screen shown at that point, one at a time: a view id name or the
 * text a view shows (the list dialog shown last is searched first) is tapped; id=text types the
 * text into that field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        StandInServer.restart();
        screens.mkdirs();
        List<String> clicks = new ArrayList<>();
        for (String step : System.getProperty("clicks", "").split(",")) {
            if (!step.trim().isEmpty()) clicks.add(step.trim());
        }

        // A phone has its shared storage mounted, where osmdroid keeps the tiles it downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Deque<Activity> stack = new ArrayDeque<>();
        Activity screen = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        boolean typed = false;
        while (true) {
            if (!typed) settle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only the app's own screens are followed; a system screen such as the permission
            // request is not.
            if (next != null && next.getComponent() != null) {
                stack.push(screen);
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                continue;
            }
            if (screen.isFinishing()) {
                // Back to the screen below that is still open, with the result it asked for.
                Activity finished = screen;
                while (!stack.isEmpty() && stack.peek().isFinishing()) stack.pop();
                if (stack.isEmpty()) break;
                screen = stack.pop();
                shadowOf(screen).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
                continue;
            }
            if (!typed) show(screen);
            if (clicks.isEmpty()) break;
            String[] step = clicks.remove(0).split("=", 2);
            View target = find(screen, step[0]);
            typed = step.length > 1 && target instanceof TextView;
            System.out.println("-- " + (step.length > 1 ? "type " + step[1] + " into " : "tap ") + step[0]
                    + (target == null ? " (not on this screen)" : ""));
            if (typed) {
                ((TextView) target).setText(step[1]);
            } else if (target != null) {
                TestHost.tap(target);
            }
        }
        StandInServer.stop();
    }

    /** The view with this id name, or else showing this text: in the dialog shown last, then the screen. */
    private View find(Activity screen, String name) {
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(screen.getWindow().getDecorView());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : findText(root, name);
            if (found != null) return found;
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper's clock and work for three seconds, while the server answers. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        if (root != screen.getWindow().getDecorView()) {
            texts.add("| dialog:");
            collectTexts(root, texts);
        }
        String name = String.format("%02d-%s", ++shot, screen.getClass().getSimpleName());
        System.out.println("== screen " + name + ": " + String.join(" | ", texts));

        View picture = screen.getWindow().getDecorView();
        if (picture.getWidth() > 0 && picture.getHeight() > 0) {
            // Map tiles arrive over three drawings: the first downloads them, the second reads them
            // from osmdroid's cache, the third from memory; the looper runs in between.
            draw(picture);
            settle();
            draw(picture);
            settle();
            Bitmap bitmap = draw(picture);
            if (root != picture && root.getWidth() > 0) {
                new Canvas(bitmap).drawBitmap(draw(root), (picture.getWidth() - root.getWidth()) / 2f,
                        (picture.getHeight() - root.getHeight()) / 2f, null);
            }
            try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
