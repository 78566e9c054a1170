/*
 * Drives the crop editor fragment over a 400x300 bitmap through its ratio buttons, its touch
 * gestures on the crop view, and its apply and cancel buttons. showCrop hosts the fragment in a
 * fresh container and returns the crop view, taken as the first child of the crop view container.
 * frame reads the edges back in bitmap pixels, while touches go in as view pixels, so drag
 * coordinates are multiplied by the view-to-bitmap scale. Listener calls are flattened into
 * strings in the shared reports list, in the order they arrive.
 */
package app.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import angle.wings.photo.effects.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropEditorFragmentTest {
    /**
     * All eleven ratio buttons, so the highlight check can prove that exactly one of them is
     * marked.
     */
    private static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
            R.id.button11};

    /**
     * Each apply adds "left,top,right,bottom" and each cancel adds "cancel", so the tests can read
     * both kinds of report from one list.
     */
    private final List<String> reports = new ArrayList<>();
    private FragmentActivity activity;

    /** Hosts the fragment over a 400x300 bitmap as the editor adds it. */
    private CropView showCrop() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.view.View.generateViewId());
        activity.setContentView(container);
        CropEditorFragment fragment = new CropEditorFragment();
        fragment.setListener(new CropEditorFragment.CropListener() {
            @Override
            public void onCropApply(int left, int top, int right, int bottom) {
                reports.add(left + "," + top + "," + right + "," + bottom);
            }

            @Override
            public void onCropCancel() {
                reports.add("cancel");
            }
        });
        fragment.setSourceBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, "crop_fragment").commit();
        shadowOf(Looper.getMainLooper()).idle();
        // The crop view is reached as child 0 of the crop view container rather than by its own
        // id.
        return (CropView) ((ViewGroup) activity.findViewById(R.id.crop_view_container)).getChildAt(0);
    }

    /**
     * Edges in bitmap pixels, in the same left, top, right, bottom order as the apply report.
     */
    private int[] frame(CropView view) {
        return new int[] {view.getLeftPos(), view.getTopPos(), view.getRightPos(), view.getBottomPos()};
    }

    @Test
    public void ratioButtonHighlightsAloneAndApplyKeepsRatio() {
        showCrop();
        // button5 is labelled 3:2, as checked below, so the frame it sets must be 1.5 times as
        // wide as it is high.
        activity.findViewById(R.id.button5).performClick();
        int red = activity.getColor(R.color.red_main);
        for (int id : BUTTONS) {
            Button button = activity.findViewById(id);
            // The highlight shows in two places, a red fill on the button's GradientDrawable and
            // white text, and every other button must show neither.
            int fill = ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
            assertEquals(id == R.id.button5, fill == red);
            assertEquals(id == R.id.button5, button.getCurrentTextColor() == activity.getColor(R.color.white));
        }
        assertEquals("3:2", ((Button) activity.findViewById(R.id.button5)).getText().toString());

        activity.findViewById(R.id.button_apply_action).performClick();
        String[] edges = reports.get(0).split(",");
        int left = Integer.parseInt(edges[0]), top = Integer.parseInt(edges[1]);
        int right = Integer.parseInt(edges[2]), bottom = Integer.parseInt(edges[3]);
        // The report is parsed back into four edges, which must lie inside the 400x300 bitmap.
        // Width over height must be 1.5, with 0.02 allowed for rounding the edges to whole pixels.
        assertTrue(left >= 0 && top >= 0 && right <= 400 && bottom <= 300);
        assertEquals(1.5f, (float) (right - left) / (bottom - top), 0.02f);
    }

    @Test
    public void dragMovesFrameAndCornerResizesItInsideBitmap() {
        CropView view = showCrop();
        activity.findViewById(R.id.button2).performClick();
        // button2 gives a 300x300 frame that fills the height and is centred across the width:
        // (400 - 300) / 2 = 50 on each side.
        assertEquals("[50, 0, 350, 300]", Arrays.toString(frame(view)));
        // View pixels per bitmap pixel. It must be positive, or every drag below would have zero
        // length and nothing would move.
        float scale = view.getWidth() / 400f;
        assertTrue(scale > 0);

        // Grabbing the centre at (200, 150) and moving 20 to the right shifts both sides by 20,
        // giving [70, 0, 370, 300].
        drag(view, 200 * scale, 150 * scale, 20 * scale, 0);
        assertEquals("[70, 0, 370, 300]", Arrays.toString(frame(view)));
        // A further 300 right and 50 down would push the frame out of the bitmap, so it stops with
        // its right edge at 400 and its top at 0, still 300 wide.
        drag(view, 200 * scale, 150 * scale, 300 * scale, 50 * scale);
        assertEquals("[100, 0, 400, 300]", Arrays.toString(frame(view)));

        // The top-left corner pulled inwards: the other corner stays, the sides stay equal.
        drag(view, 100 * scale, 0, 60 * scale, 12 * scale);
        // The pull was 60 across and only 12 down, yet width and height stay equal within one
        // pixel, so the square ratio fixes the final size.
        int[] frame = frame(view);
        assertTrue(frame[0] > 100 && frame[2] == 400 && frame[3] == 300);
        assertEquals(frame[2] - frame[0], frame[3] - frame[1], 1);
    }

    @Test
    public void cancelReachesListener() {
        showCrop();
        // Cancel reaches the listener exactly once, and no apply report comes with it.
        activity.findViewById(R.id.button_cancel_action).performClick();
        assertEquals(List.of("cancel"), reports);
    }

    /**
     * Sends a full gesture: down at (x, y), one move, and up at the moved point, with event times
     * of 0, 10 and 20 ms.
     */
    private static void drag(CropView view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
