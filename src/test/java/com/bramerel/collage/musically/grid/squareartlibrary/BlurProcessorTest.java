/*
 * Checks that BlurProcessor softens a sharp black-to-white edge without resizing the bitmap. It
 * also checks that the radius it records is clamped, with 40 asked for and 25 kept.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurProcessorTest {

    @Test
    public void softensSharpEdgeKeepingSizeAndClampsIndex() {
        Bitmap edge = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[40 * 10];
        for (int i = 0; i < pixels.length; i++) {
            // The left 20 columns are black and the right 20 white, so the edge falls between x 19
            // and x 20.
            pixels[i] = i % 40 < 20 ? 0xff000000 : 0xffffffff;
        }
        edge.setPixels(pixels, 0, 40, 0, 0, 40, 10);
        BlurProcessor processor = new BlurProcessor();

        Bitmap blurred = processor.blur(RuntimeEnvironment.getApplication(), edge, 3);
        assertEquals(40, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        // On grey pixels the low byte is the blue channel, which equals the others. A blur should
        // lift column 19 above 0 and keep column 20 below 255.
        int dark = blurred.getPixel(19, 5) & 0xff;
        int light = blurred.getPixel(20, 5) & 0xff;
        assertTrue(dark > 0 && dark < light && light < 255);
        // Column 0 lies 20 px from the edge, far beyond radius 3, so it must stay pure black.
        assertEquals(0xff000000, blurred.getPixel(0, 5));
        assertEquals(3, processor.getLastRadius());

        processor.blur(RuntimeEnvironment.getApplication(), edge, 40);
        assertEquals(25, processor.getLastRadius());
    }
}
