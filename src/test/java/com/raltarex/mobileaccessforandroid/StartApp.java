/*
 * Starts MainActivity with the home screen's launcher intent, lets queued main-thread work run,
 * and paints the activity window and every other window onto one white bitmap, which it saves as
 * target/screen.png. It prints the text of each visible, non-empty TextView. Native graphics mode
 * makes drawing produce real pixels. The test calls neither reset nor acceptEula, so the licence
 * preference stays unset.
 */
package com.raltarex.mobileaccessforandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way the home screen does and keeps what the screen shows: target/screen.png
 * and the texts on it. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume, and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the work posted during startup, so any dialog it opens is attached before the
        // capture.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        // WindowManagerGlobal is a hidden platform class, reached through reflection.
        // getWindowViews lists the root view of each attached window.
        @SuppressWarnings("unchecked")
        List<View> windows = (List<View>) Class.forName("android.view.WindowManagerGlobal").getMethod("getWindowViews")
                .invoke(Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null));
        // Moves the decor view to the front, so it is painted first and dialogs are painted over
        // it.
        windows.remove(decor);
        windows.add(0, decor);
        for (View window : windows) {
            // save and restore keep one window's translation from carrying over to the next
            // window.
            canvas.save();
            if (window != decor) {
                // a dialog: dim what lies below and centre it, as the phone does
                canvas.drawColor(0x99000000);
                // Centres the window. For example, a 320-pixel-wide dialog on a 480-pixel-wide
                // screen is shifted by (480 - 320) / 2 = 80.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            canvas.restore();
            printTexts(window);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not affect the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. isShown is false when the view or any ancestor is not
     * visible, so hidden subtrees are skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
