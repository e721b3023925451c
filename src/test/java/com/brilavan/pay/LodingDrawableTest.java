/*
 * Checks the drawable's picture and its start and stop behaviour by rendering into bitmaps and
 * reading pixels. Text and dot positions are recomputed here from a 70 px text measure, a 50 px
 * left shift and 30 px dot spacing, so a layout change in the drawable must be mirrored here.
 * Before bounds are set, the test expects a black screen, the text, three white dots on one row,
 * and no animation running. After bounds are set and 300 ms of looper time pass, it expects the
 * animation to be running with every dot off that row, and stop to end it.
 */
package com.brilavan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LodingDrawableTest {

    /**
     * The same string is measured here and passed to the drawable, so positions match.
     */
    private static final String TEXT = "Wait";

    @Test
    public void drawsTextAndDotsThatBounceOnceBoundsAreSet() {
        // Frames follow the looper's clock instead of running the animation through at once.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int width = UiHelper.getScreenWidth(activity);
        int height = UiHelper.getScreenHeight(activity);
        LodingDrawable drawable = new LodingDrawable(activity, TEXT);

        // Where the drawable places the text and dots, from the same text measure.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(70);
        Rect text = new Rect();
        paint.getTextBounds(TEXT, 0, TEXT.length(), text);
        // Centres the text, then shifts it 50 px left: on a 480 px wide screen with text 100 px
        // wide, left = 240 - 50 - 50 = 140, so the dots sit at x = 270, 300 and 330.
        int left = width / 2 - text.width() / 2 - 50;
        // Vertical centre minus half the text height; the resting dots are checked on this row.
        int bottom = height / 2 - text.height() / 2;
        int firstDotX = left + text.width() + 30;

        Bitmap still = draw(drawable, width, height);
        assertEquals(Color.BLACK, still.getPixel(0, 0));
        assertEquals(Color.BLACK, still.getPixel(width - 1, height - 1));
        // text.left is the glyph's offset from the draw origin; the 2 px tolerance allows for
        // antialiased edges.
        assertEquals(left + text.left, leftmostWhiteColumn(still), 2);
        for (int dot = 0; dot < 3; dot++) {
            assertEquals(Color.WHITE, still.getPixel(firstDotX + dot * 30, bottom));
        }
        assertFalse(drawable.isRunning());

        drawable.setBounds(0, 0, width, height);
        // With the Choreographer paused, frames advance only as the looper's clock is idled
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(drawable.isRunning());
        Bitmap moving = draw(drawable, width, height);
        for (int dot = 0; dot < 3; dot++) {
            // All three dot positions now being black shows every dot has moved off its resting
            // row.
            assertEquals(Color.BLACK, moving.getPixel(firstDotX + dot * 30, bottom));
        }

        drawable.stop();
        assertFalse(drawable.isRunning());
    }

    private static Bitmap draw(LodingDrawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Scans columns left to right, each from top to bottom, and returns the first x holding a
     * pixel whose red channel is above 128; on the black background that is the text's left edge.
     * Faint antialiased pixels are skipped, and -1 means nothing bright was drawn.
     */
    private static int leftmostWhiteColumn(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.red(bitmap.getPixel(x, y)) > 128) {
                    return x;
                }
            }
        }
        return -1;
    }
}
