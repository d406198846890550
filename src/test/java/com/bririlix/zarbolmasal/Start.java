/*
 * Runs the app's start twice in one JVM, so the second run meets the stored state the first left,
 * as a returning user would. Each run builds SplashScreen, gives the looper five seconds, and
 * accepts a new policy dialog if one appeared. It then builds StartPage from the intent the splash
 * started. show() prints every visible text under a window's decor view through texts() and tries
 * to draw that view into a PNG; texts() also prints the dialogs.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric as its host (not a test: the README's start command runs it
 * with -Dtest=Start). Robolectric creates App from the manifest; this class starts the launcher
 * activity, runs the looper as Android would, accepts the policy dialog on a first run and prints
 * what each screen shows, saving a PNG of it under target/screens/ where native graphics run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        for (int run = 1; run <= 2; run++) {
            System.out.println("=== start " + run + " ===");
            // Remembers the dialog that was latest before this run, so one left from the first run
            // is not taken for a new policy dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            show("splash" + run, splash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != before && dialog.isShowing()) {
                System.out.println("[policy dialog] " + texts(dialog.getWindow().getDecorView()));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent next = shadowOf(splash).getNextStartedActivity();
            // StartPage is built from the splash's own intent, so any extras the splash passes
            // reach it.
            Activity page = Robolectric.buildActivity(StartPage.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show("startpage" + run, page);
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
                dialog.dismiss();
            }
            page.finish();
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + texts(root));
        try {
            // Math.max keeps each side at least 1, since createBitmap throws for a zero width or
            // height, which a view that was never laid out reports.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (RuntimeException | LinkageError e) {
            System.out.println("(no screenshot: " + e + ")");
        }
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither do its children, so hidden parts of
        // the screen are left out of the print.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
