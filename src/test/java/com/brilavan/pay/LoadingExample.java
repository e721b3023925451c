/*
 * Runs the loading screen end to end: an activity's window shows a LodingDrawable sized to the
 * screen, a scheduler runs AccountRunnable every 100 ms, and an optional delayed task sets the
 * channel flag. When the runnable calls its listener, the work is posted to the main looper. There
 * it draws the screen into a bitmap, stops the drawable, prints timing and writes a PNG, then sets
 * done. Meanwhile the test thread keeps idling the main looper until done, so animation frames and
 * the posted work get processed.
 */
package com.brilavan.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library as an app uses it: a loading screen shown until the channel flag arrives, or until
 * AccountRunnable gives up. Robolectric stands in for the phone. Run it with
 * {@code mvn -B -q test -Dtest=LoadingExample -Dtext=Wait -DchannelAfterMs=300}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoadingExample {

    @Test
    public void run() throws Exception {
        // Log calls made during the run then appear on the console.
        ShadowLog.stream = System.out;
        // The animation follows the main looper's clock, which this example moves with real time.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int width = UiHelper.getScreenWidth(activity);
        int height = UiHelper.getScreenHeight(activity);

        // The shown text comes from the "text" system property, falling back to "Loading".
        LodingDrawable drawable = new LodingDrawable(activity, System.getProperty("text", "Loading"));
        activity.getWindow().setBackgroundDrawable(drawable);
        // LodingDrawableTest expects the animation to start only once bounds are set, so this line
        // is what sets it going.
        drawable.setBounds(0, 0, width, height);

        long startedAt = System.currentTimeMillis();
        AtomicInteger runs = new AtomicInteger();
        AtomicBoolean done = new AtomicBoolean();
        Handler main = new Handler(Looper.getMainLooper());
        AccountRunnable account = new AccountRunnable();
        // The listener is called on the executor thread; posting moves the drawing, file writing
        // and the done flag onto the main looper, which the loop at the end drives.
        account.setLoginListener(() -> main.post(() -> {
            // The snapshot is taken before stop, so the PNG shows the screen as it looked while
            // loading.
            Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.draw(new Canvas(screen));
            drawable.stop();
            // With the first run at 100 ms and a 100 ms period, a flag set at 300 ms gives about
            // three runs, while giving up on the fiftieth run lands near 5000 ms.
            System.out.println("onResult after run " + runs.get() + ", "
                    + (System.currentTimeMillis() - startedAt) + " ms; drawable running: " + drawable.isRunning());
            // The path is relative to the working directory; an I/O failure is rethrown unchecked
            // on the main looper.
            File png = new File("target/loading.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.out.println("screen while loading: " + png.getAbsolutePath());
            done.set(true);
        }));

        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        // The wrapper counts each tick before delegating, and the returned future is what the
        // runnable cancels to end its own schedule.
        account.setFuture(executor.scheduleAtFixedRate(() -> {
            runs.incrementAndGet();
            account.run();
        }, 100, 100, TimeUnit.MILLISECONDS));
        // Without this property no flag is ever set, so the example ends only when the runnable
        // gives up.
        String channelAfterMs = System.getProperty("channelAfterMs");
        if (channelAfterMs != null) {
            // A non-numeric value makes Long.parseLong throw here, before any waiting starts.
            executor.schedule(() -> account.setReceiveMMCChanel(true), Long.parseLong(channelAfterMs), TimeUnit.MILLISECONDS);
        }

        while (!done.get()) {
            // Advances the main looper's clock 10 ms and runs what is due, then sleeps 10 ms so
            // that looper time roughly follows the wall-clock time the executor uses.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Stops the periodic task and any flag task that is still pending.
        executor.shutdownNow();
    }
}
