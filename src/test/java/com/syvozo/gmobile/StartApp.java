package com.syvozo.gmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start under its host: launches the manifest's launcher activity with the stand-in
 * server running, follows the activities the app starts, and for each screen prints its class and
 * visible texts and saves a picture under target/screens/. Taps, when asked for with
 * -Dclicks=id,id,... (view id names), go to the screen shown at that point, one per step.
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
        for (String id : System.getProperty("clicks", "").split(",")) {
            if (!id.trim().isEmpty()) clicks.add(id.trim());
        }

        Deque<Activity> stack = new ArrayDeque<>();
        Activity screen = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        while (true) {
            settle();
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
            show(screen);
            if (clicks.isEmpty()) break;
            String id = clicks.remove(0);
            View target = findClickable(screen, id);
            System.out.println("-- tap " + id + (target == null ? " (not on this screen)" : ""));
            if (target != null) TestHost.tap(target);
        }
        StandInServer.stop();
    }

    private View findClickable(Activity screen, String idName) {
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return screen.findViewById(id);
    }

    /** Delivers the main looper's work for three seconds, while the server answers. */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
            // A first drawing asks for what the screen loads while it draws (map tiles), which
            // arrives while the looper runs.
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
