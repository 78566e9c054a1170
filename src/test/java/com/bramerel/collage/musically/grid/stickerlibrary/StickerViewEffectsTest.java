/*
 * Checks that each StickerView effect alters the saved bitmap and that setEffects with zeros
 * restores the plain pixels. It also checks that the bitmap alpha scales the saved pixels
 * independently of the effects. The sticker helper is shared with the eraser test.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerViewEffectsTest {

    /** A 40x40 sticker on a canvas as the editor makes it: a red square on a clear ground. */
    public static StickerView sticker(FragmentActivity activity) {
        int[] pixels = new int[40 * 40];
        for (int y = 10; y < 30; y++) {
            // Rows and columns 10 to 29 become opaque red, and the rest stays 0, which is fully
            // transparent.
            Arrays.fill(pixels, y * 40 + 10, y * 40 + 30, 0xFFFF0000);
        }
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 40, 0, 0, 40, 40);
        Bitmap handle = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        FrameLayout canvas = new FrameLayout(activity);
        activity.setContentView(canvas);
        StickerView sticker = new StickerView(activity, bitmap, null, handle, handle, -1, null);
        canvas.addView(sticker);
        return sticker;
    }

    public static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void eachEffectChangesTheSavedBitmapAndZerosResetThem() {
        StickerView sticker = sticker(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // The saved bitmap with no effect applied, which every reset must match.
        int[] plain = pixels(sticker.getSavedStickerBitmap());
        Runnable[] effects = {
                () -> sticker.setBlurSticker(4),
                () -> sticker.setMotionBlur(2.5f, 2.5f),
                () -> sticker.setFocalZoom(0, 100),
        };
        for (Runnable effect : effects) {
            effect.run();
            assertFalse(Arrays.equals(plain, pixels(sticker.getSavedStickerBitmap())));
            // Zeros for all five values undo any effect, so each run starts from the plain pixels.
            sticker.setEffects(0, 0, 0, 0, 0);
            assertArrayEquals(plain, pixels(sticker.getSavedStickerBitmap()));
        }

        // The alpha scales the saved bitmap over the effects, and setEffects leaves it.
        sticker.setBlurSticker(4);
        int[] blurred = pixels(sticker.getSavedStickerBitmap());
        sticker.setBitmapAlpha(51);
        int[] faded = pixels(sticker.getSavedStickerBitmap());
        for (int i = 0; i < faded.length; i++) {
            // Only alpha is scaled, with integer division: a fully opaque pixel at alpha 51 gives
            // 255*51/255 = 51. The RGB bits stay as they were.
            assertEquals((blurred[i] >>> 24) * 51 / 255, faded[i] >>> 24);
            assertEquals(blurred[i] & 0xFFFFFF, faded[i] & 0xFFFFFF);
        }
        sticker.setEffects(0, 0, 0, 0, 0);
        // Pixel (20, 20) lies inside the red square. Its alpha stays 51 after the effects reset,
        // so setEffects keeps the alpha.
        assertEquals(51, pixels(sticker.getSavedStickerBitmap())[20 * 40 + 20] >>> 24);
        sticker.setBitmapAlpha(255);
        // With effects already cleared, returning alpha to 255 brings back the exact plain pixels.
        assertArrayEquals(plain, pixels(sticker.getSavedStickerBitmap()));
    }
}
