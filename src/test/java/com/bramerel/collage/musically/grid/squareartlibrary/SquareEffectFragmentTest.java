/*
 * Drives SquareEffectFragment inside a plain activity and records every overlay bitmap it sends to
 * its effect listener. Clicks on the choice row pick filters or frames. Apply and cancel decide
 * which overlay stays. Back steps out of the adjustments mode. The tilt mode sends a radially
 * blurred photo on OK and nothing on cancel. The newest entry in overlays is always the overlay
 * the fragment last reported.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import angle.wings.photo.effects.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareEffectFragmentTest {

    /**
     * Every overlay the fragment hands out, in order; the list can hold null, which a cancel with
     * nothing applied sends.
     */
    private final List<Bitmap> overlays = new ArrayList<>();
    private FragmentActivity activity;

    /** Adds the fragment with the photo as the editor does. */
    private SquareEffectFragment host(Bitmap photo) {
        // Each call builds a fresh activity, and choose and the findViewById calls below look
        // inside it.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SquareEffectFragment fragment = new SquareEffectFragment();
        fragment.setRetainInstance(true);
        fragment.setMenuVisibility(false);
        // The photo and listener are set before the fragment is added, so it has both when its
        // view is created.
        fragment.setBitmap(photo);
        fragment.setEffectListener(overlays::add);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "MY_FRAGMENT").commit();
        // The commit only runs once the main looper is drained, and until then the fragment has no
        // view.
        idle();
        return fragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row holds filters by default and frames after the frame tab is chosen, so the same index
     * means a different effect per tab.
     */
    private void choose(int index) {
        ((ViewGroup) activity.findViewById(R.id.lib_choice_row)).getChildAt(index).performClick();
    }

    private Bitmap last() {
        // This throws on an empty list, so it is only called after an action that reports an
        // overlay.
        return overlays.get(overlays.size() - 1);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    /** Black and white columns, one pixel wide. */
    private static Bitmap stripes() {
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[60 * 60];
        for (int i = 0; i < pixels.length; i++) {
            // With an even width of 60, i % 2 gives the same pattern on every row: even columns
            // are black and odd columns white.
            pixels[i] = i % 2 == 0 ? Color.BLACK : Color.WHITE;
        }
        photo.setPixels(pixels, 0, 60, 0, 0, 60, 60);
        return photo;
    }

    @Test
    public void filtersAndFramesMakeTheOverlayFromThePhoto() {
        SquareEffectFragment fragment = host(solid(40, 30, Color.rgb(200, 100, 50)));
        choose(1);
        assertEquals(40, last().getWidth());
        assertEquals(30, last().getHeight());
        // Filter 1 turns the orange photo a flat grey, and the overlay keeps the photo's 40x30
        // size.
        assertEquals(Color.rgb(124, 124, 124), last().getPixel(20, 15));

        // After a new photo, refresh reapplies the current filter to it. The size follows the new
        // 20x10 photo and pure blue turns grey 28.
        fragment.setBitmap(solid(20, 10, Color.rgb(0, 0, 255)));
        fragment.refresh();
        assertEquals(20, last().getWidth());
        assertEquals(Color.rgb(28, 28, 28), last().getPixel(10, 5));

        // Frame 3 paints a red border at the corner while the middle keeps the filtered grey, so a
        // frame is drawn over the filter.
        fragment.onButtonClick(R.id.button_lib_tab_frame);
        choose(3);
        assertEquals(Color.rgb(0xe5, 0x39, 0x35), last().getPixel(0, 0));
        assertEquals(Color.rgb(28, 28, 28), last().getPixel(10, 5));
    }

    @Test
    public void cancelDropsWhatApplyDidNotKeepAndBackLeavesAdjustments() {
        SquareEffectFragment fragment = host(solid(4, 4, Color.rgb(200, 100, 50)));
        choose(3);
        // Filter 3 inverts each channel: 255-200=55, 255-100=155 and 255-50=205.
        assertEquals(Color.rgb(55, 155, 205), last().getPixel(1, 1));
        fragment.onButtonClick(R.id.button_lib_cancel);
        // Cancelling an effect that was never applied sends null, which clears the overlay.
        assertNull(last());

        choose(1);
        // Apply keeps filter 1, so cancelling filter 3 afterwards falls back to its grey 124, not
        // to no overlay.
        fragment.onButtonClick(R.id.button_apply_filter);
        choose(3);
        fragment.onButtonClick(R.id.button_lib_cancel);
        assertEquals(Color.rgb(124, 124, 124), last().getPixel(1, 1));

        fragment.selectTab(1);
        assertEquals(1, fragment.getEffectMode());
        fragment.showAdjustments();
        assertEquals(SquareEffectFragment.MODE_ADJUSTMENTS, fragment.getEffectMode());
        // From the adjustments mode, back returns to the tab's mode and reports it handled. A
        // second back has nothing to close and returns false.
        assertTrue(fragment.handleBack());
        assertEquals(1, fragment.getEffectMode());
        assertFalse(fragment.handleBack());
    }

    @Test
    public void radialTiltKeepsTheFocusSharpAndBlursAwayFromIt() {
        Bitmap photo = stripes();
        SquareEffectFragment fragment = host(photo);
        fragment.onButtonClick(R.id.button_lib_tilt);
        idle();
        assertEquals(SquareEffectFragment.MODE_TILT, fragment.getEffectMode());
        int[] modes = {R.id.tilt_button_none, R.id.tilt_button_radial, R.id.tilt_button_linear};
        for (int chosen : modes) {
            activity.findViewById(chosen).performClick();
            for (int mode : modes) {
                // Only the chosen tilt button carries a ColorDrawable background, so each click
                // moves the highlight and clears the others.
                assertEquals(mode == chosen, activity.findViewById(mode).getBackground() instanceof ColorDrawable);
            }
        }
        activity.findViewById(R.id.tilt_button_radial).performClick();
        activity.findViewById(R.id.tilt_ok).performClick();
        idle();

        // OK removes the tilt controls and returns the fragment to mode 0.
        assertNull(activity.findViewById(R.id.tilt_ok));
        assertEquals(0, fragment.getEffectMode());
        // The focus is at the centre, where both a black and a white column keep their exact
        // pixel.
        assertEquals(photo.getPixel(30, 30), last().getPixel(30, 30));
        assertEquals(photo.getPixel(31, 30), last().getPixel(31, 30));
        // The corner lies away from the focus, so black and white columns blend there and its red
        // falls between 60 and 200.
        int far = Color.red(last().getPixel(2, 2));
        assertTrue(far > 60 && far < 200);
    }

    @Test
    public void tiltCancelLeavesNoOverlayAndNoneGivesThePhoto() {
        Bitmap photo = stripes();
        SquareEffectFragment fragment = host(photo);
        fragment.onButtonClick(R.id.button_lib_tilt);
        idle();
        activity.findViewById(R.id.tilt_button_radial).performClick();
        activity.findViewById(R.id.tilt_cancel).performClick();
        idle();
        assertNull(activity.findViewById(R.id.tilt_view_container));
        // Cancelling the tilt sends no overlay at all, not even null, so the list stays empty.
        assertTrue(overlays.isEmpty());

        fragment.onButtonClick(R.id.button_lib_tilt);
        idle();
        activity.findViewById(R.id.tilt_button_none).performClick();
        activity.findViewById(R.id.tilt_ok).performClick();
        idle();
        // The none mode confirmed with OK sends a bitmap equal pixel for pixel to the photo.
        assertTrue(last().sameAs(photo));
    }
}
