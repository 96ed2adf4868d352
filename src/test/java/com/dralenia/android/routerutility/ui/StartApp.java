package com.dralenia.android.routerutility.ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README), not part of the test run: starts the app with the launcher
 * intent, as Android does, with the stand-in router and push server listening on 127.0.0.1, lets it
 * run for -Dstart.seconds (default 10), then writes the screen to target/screen.png and prints the
 * texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Router stand-in: http 127.0.0.1:" + router.httpPort() + ", https 127.0.0.1:" + router.httpsPort());
        System.out.println("Push server stand-in: http://127.0.0.1:" + pushServer.port());
        launch();
        // The start.seconds system property gives the run time; with the default of 10 the loop
        // ends 10000 ms later.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper runs only when idled. Advancing its clock by 100 ms while
            // sleeping 100 ms keeps app time near wall time and lets the server threads answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The window must have been laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so target/ must exist under the working directory or the write fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; it shows:");
        for (String text : screenTexts()) {
            System.out.println("  " + text);
        }
    }
}
