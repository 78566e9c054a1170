/*
 * Drives the sticker gallery that StickerGridHelper opens over a canvas. It lists the navigation
 * drawer's categories, counts picks up to the limit of twelve, and places the picked stickers on
 * OK. It then taps and drags them to check selection events and the rotate handle. The fields are
 * built anew for each test, and the events list records the edit-mode calls as "start" or "end"
 * with the sticker's index on the canvas. idle waits for both the main looper and the shared
 * BackgroundTask executor, because the gallery's work crosses both.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import angle.wings.photo.effects.R;

import base.core.common.shared.util.task.BackgroundTask;

import com.bramerel.collage.musically.grid.canvas.TransformMatrix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerGridHelperTest {

    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    FrameLayout canvas = new FrameLayout(activity);
    StickerGridHelper helper = new StickerGridHelper();
    List<String> events = new ArrayList<>();

    /** Opens the gallery as the editor does, over a canvas, in a container of its own. */
    StickerGalleryFragment open() throws Exception {
        FrameLayout root = new FrameLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        // The gallery fragment is added into this container by id, so the id must be set and
        // unique in the view tree.
        container.setId(View.generateViewId());
        root.addView(canvas);
        root.addView(container);
        activity.setContentView(root);
        helper.showStickerGrid(activity, canvas, container.getId(), new StickerView.EditModeListener() {
            @Override
            public void onEditModeStarted(StickerView view) {
                events.add("start " + canvas.indexOfChild(view));
            }

            @Override
            public void onEditModeEnded(StickerView view) {
                events.add("end " + canvas.indexOfChild(view));
            }
        });
        idle();
        // showStickerGrid keeps the fragment it added in galleryFragment, which every test reads
        // its views from.
        return helper.galleryFragment;
    }

    void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on an empty task lets background work queued before it finish. The second drain
        // then handles what that work posted back to the main thread.
        BackgroundTask.EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    View pick(StickerGalleryFragment gallery, int position) {
        // The cell comes from the adapter and is clicked through the grid as a tap would be. The
        // returned badge shows whether that cell is picked.
        View cell = gallery.gridAdapter.getView(position, null, gallery.gridView);
        gallery.gridView.performItemClick(cell, position, position);
        return cell.findViewById(R.id.image_view_item_selected);
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with equal down and event times and no meta state. It is sent to
        // the view's dispatchTouchEvent, so children get it first.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        touch(canvas, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void drawerListsCatalogThenBuiltInAndNavClickShowsCategory() throws Exception {
        StickerGalleryFragment gallery = open();
        // Advancing the clock one second runs the delayed work that opens the drawer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(gallery.drawerLayout.isDrawerOpen(Gravity.LEFT));

        StickerNavAdapter nav = (StickerNavAdapter)
                ((HeaderViewListAdapter) gallery.navList.getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<>();
        for (StickerNavItem item : nav.navItems) titles.add(item.title);
        // Two catalog sets come before the eleven built-in groups.
        assertEquals(Arrays.asList("Angel wings", "Decor", "Accessory", "Cat face", "Dog face", "Emoji",
                "Monster", "Glasses", "Hat", "Flower crown", "Rainbow", "Text", "Others"), titles);
        // Twenty-five stickers are shown at first, before any category is chosen.
        assertEquals(25, gallery.gridAdapter.getCount());

        // Position 7 is Monster: the header, two catalog sets, then Accessory to Emoji before it.
        gallery.navList.performItemClick(null, 7, 7);
        assertFalse(gallery.drawerLayout.isDrawerOpen(Gravity.LEFT));
        int[] shown = new int[gallery.gridAdapter.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = gallery.gridAdapter.getItem(i).resourceId;
        // Monster is the fifth built-in group when counting from Accessory as 0, so the grid
        // should hold defaultGroups[4] exactly.
        assertArrayEquals(StickerDefaults.defaultGroups[4], shown);
    }

    @Test
    public void picksCountUpToTwelveThenLimitDialogAndSecondClickUnpicks() throws Exception {
        StickerGalleryFragment gallery = open();
        TextView header = gallery.getView().findViewById(R.id.textView_header);
        // The header states the limit until something is picked, then shows a count out of 12.
        assertEquals("Choose up to 12 stickers", header.getText().toString());

        View firstBadge = pick(gallery, 0);
        assertEquals(View.VISIBLE, firstBadge.getVisibility());
        for (int i = 1; i < 12; i++) pick(gallery, i);
        assertEquals("12/12 selected", header.getText().toString());

        // The 13th pick is refused: a dialog opens, the badge stays hidden, and both the set and
        // the header still show 12.
        View badge = pick(gallery, 12);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(12, gallery.selectedStickers.size());
        assertEquals("12/12 selected", header.getText().toString());

        // A second click on a picked cell unpicks it, clearing its selectedCount and lowering the
        // count to 11.
        View unpicked = pick(gallery, 0);
        assertEquals(View.INVISIBLE, unpicked.getVisibility());
        assertEquals(0, gallery.gridAdapter.getItem(0).selectedCount);
        assertEquals("11/12 selected", header.getText().toString());
    }

    @Test
    public void okPlacesStickersThatTapsSelectAndHandlesTransform() throws Exception {
        StickerGalleryFragment gallery = open();
        pick(gallery, 3);
        pick(gallery, 5);
        // OK adds one StickerView per pick to the canvas and removes the gallery fragment. Back is
        // then not consumed by the helper.
        gallery.getView().findViewById(R.id.sticker_gallery_ok).performClick();
        idle();
        assertEquals(2, canvas.getChildCount());
        assertTrue(canvas.getChildAt(0) instanceof StickerView);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(StickerGridHelper.FRAGMENT_TAG));
        assertFalse(helper.onBackPressed());

        // The second sticker stays centred; the first moves to the top-left corner.
        StickerView first = (StickerView) canvas.getChildAt(0);
        // An identity matrix draws the sticker from the canvas origin, so (10, 10) hits it.
        first.setMatrix(new TransformMatrix());
        tap(10, 10);
        assertEquals(Arrays.asList("start 0"), events);
        tap(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        // A tap on another sticker ends the first one's edit mode before starting the new one's.
        assertEquals(Arrays.asList("start 0", "end 0", "start 1"), events);

        // Selected again, the 96 px sticker turns a quarter about its centre by its scale handle.
        tap(10, 10);
        // The handle sits at the bottom-right corner (96, 96), which is (48, 48) from the centre.
        // Dragging it to (0, 96), which is (-48, 48), keeps the distance and turns 90 degrees. The
        // top-left corner (-48, -48) from the centre therefore ends at (48, -48), that is (96, 0).
        touch(canvas, MotionEvent.ACTION_DOWN, 96, 96);
        touch(canvas, MotionEvent.ACTION_MOVE, 0, 96);
        touch(canvas, MotionEvent.ACTION_UP, 0, 96);
        float[] corners = first.getCorners();
        assertEquals(96, corners[0], 0.01);
        assertEquals(0, corners[1], 0.01);
    }
}
