/*
 * Runs the launcher activity Audio605513 in Robolectric with native graphics on a 400×640 dp mdpi
 * screen, then saves a picture of its window. Host must make both services bindable before the
 * activity is built, so the binds made while it is set up connect. External storage is mounted
 * first. After setup, the services the activity started are run and the main looper is drained, so
 * their results reach the screen before drawing.
 */
package com.melrarix.muzikamo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command: runs the launcher screen in Robolectric, the Android host here, with the
 * host's part for the services it binds and starts, and saves a screenshot of its window as
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp-mdpi")
public class StartScreen {

    @Test
    public void start() throws IOException {
        Host host = new Host(RuntimeEnvironment.getApplication());
        host.bindable(AudioService.class, "com.melrarix.muzikamo.audio.action.START");
        host.bindable(AudioCacheService.class, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Audio605513.class).setup().get();
        // Started intents are run only after setup, because the activity issues them while it is
        // created.
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view's size, so the whole window is captured.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
