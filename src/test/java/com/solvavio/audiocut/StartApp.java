package com.solvavio.audiocut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import appserver.AppServer;

/**
 * Starts the app as a fresh install's launcher would, under Robolectric (the host here): SplashActivity,
 * the privacy consent, then the screen Splash hands over to, with the app's server stand-in running.
 * It prints that screen's visible texts and saves its picture to target/screen.png. Not a test: run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** The launcher's part: starts Splash, agrees to the consent, and returns the next screen. */
    public static Activity launch(boolean agree) {
        // a fresh start is a fresh process, whose FileProvider has read no paths yet
        FileProviderCache.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        View button = ShadowDialog.getLatestDialog().findViewById(agree ? R.id.btn_postive : R.id.btn_negative);
        button.performClick();
        if (!agree) {
            return splash;
        }
        Intent next = null;
        long end = SystemClock.uptimeMillis() + 15000;
        while (next == null && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (next == null) {
            throw new IllegalStateException("Splash handed over to no screen");
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Texts of the views that show on the screen (not those of the pager's pages off screen). */
    static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The app's server, which the launch asks for its settings, is the stand-in in stubs/.
        AppServer.start();
        try {
            Activity screen = launch(true);
            View decor = screen.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            visibleTexts(decor, texts);
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.println("Texts: " + texts);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            AppServer.stop();
        }
    }
}
