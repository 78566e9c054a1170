/*
 * Links the editor's canvas to the sticker gallery fragment. showStickerGrid adds the gallery and
 * gives it a callback that turns picks into StickerView children of the canvas. After recreation,
 * restoreFragment finds the gallery again by tag and hands it a new callback. The helper remembers
 * the activity and the open gallery, so closing by back press or after picking goes through the
 * same fragment manager. Each added sticker deselects its siblings when it is selected, so only
 * one decoration is selected at a time.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import angle.wings.photo.effects.R;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

/**
 * Opens the sticker gallery for the editor and puts the stickers picked there on its canvas.
 */
public class StickerGridHelper {

    /**
     * Used both to add the gallery and to find it after recreation.
     */
    static final String FRAGMENT_TAG = "sticker_gallery_fragment";

    /**
     * Needed by closeGallery, which gets no activity of its own.
     */
    FragmentActivity activity;
    /** The open gallery, or null. */
    StickerGalleryFragment galleryFragment;

    /**
     * Opens the gallery in the container; each sticker picked there becomes a StickerView on the
     * canvas with the given edit-mode listener.
     */
    public void showStickerGrid(FragmentActivity activity, FrameLayout canvas, int containerId,
                                StickerView.EditModeListener listener) {
        this.activity = activity;
        // Only one gallery is added; a repeated call just gives it a new callback.
        if (galleryFragment == null) {
            galleryFragment = new StickerGalleryFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(containerId, galleryFragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        galleryFragment.setCallback(new GalleryCallback(canvas, listener));
    }

    /** Gives a gallery that the fragment manager restored its callback back. */
    public void restoreFragment(FragmentActivity activity, FrameLayout canvas) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof StickerGalleryFragment) {
            this.activity = activity;
            galleryFragment = (StickerGalleryFragment) fragment;
            // Restored galleries get no edit-mode listener, so stickers picked after a restore
            // have none.
            galleryFragment.setCallback(new GalleryCallback(canvas, null));
        }
    }

    /** Closes an open gallery and says whether there was one. */
    public boolean onBackPressed() {
        // Nothing open, so the caller handles back itself.
        if (galleryFragment == null) return false;
        closeGallery();
        return true;
    }

    void closeGallery() {
        // Needs activity and galleryFragment set; both callers only reach this while a gallery is
        // open.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(galleryFragment).commitAllowingStateLoss();
        galleryFragment = null;
    }

    /** A listener that deselects every other item of the canvas when one is selected. */
    public static StickerView.TextAndStickerSelectedListener getSelectedListener(final FrameLayout canvas) {
        return new StickerView.TextAndStickerSelectedListener() {
            @Override
            public void onSelected(DecorateView view) {
                for (int i = 0; i < canvas.getChildCount(); i++) {
                    View child = canvas.getChildAt(i);
                    // Compares by identity and leaves non-decoration children alone.
                    if (child != view && child instanceof DecorateView) {
                        ((DecorateView) child).setDecorateViewSelected(false);
                    }
                }
            }
        };
    }

    /**
     * Inner class, so it can reach the helper's galleryFragment and closeGallery.
     */
    class GalleryCallback implements StickerGalleryFragment.StickerSelectionCallback {
        FrameLayout canvas;
        StickerView.EditModeListener listener;

        GalleryCallback(FrameLayout canvas, StickerView.EditModeListener listener) {
            this.canvas = canvas;
            this.listener = listener;
        }

        @Override
        public void onStickersSelected(StickerItem[] selected) {
            Resources resources = canvas.getResources();
            // Decoded once per pick and shared by every sticker added in that pick.
            Bitmap deleteHandle = BitmapFactory.decodeResource(resources, R.drawable.remove_text);
            Bitmap scaleHandle = BitmapFactory.decodeResource(resources, R.drawable.scale_text);
            for (StickerItem item : selected) {
                Bitmap bitmap = BitmapFactory.decodeResource(resources, item.resourceId);
                // A resource that does not decode is skipped, and the rest are still added.
                if (bitmap == null) continue;
                StickerView view = new StickerView(canvas.getContext(), bitmap, null, deleteHandle,
                        scaleHandle, item.resourceId, null);
                // Each view gets its own listener over the same canvas, so selecting any sticker
                // deselects the others.
                view.setTextAndStickerSelectedListener(getSelectedListener(canvas));
                view.setStickerViewEditModeListener(listener);
                // Added last, so it is drawn on top of the earlier children.
                canvas.addView(view);
            }
            // Closes even when every pick failed to decode.
            closeGallery();
        }

        /** The gallery has dropped its picks: its header and badges show that. */
        @Override
        public void onClearSelection() {
            // The gallery may already be closed, so the null check comes first.
            if (galleryFragment != null) {
                galleryFragment.setSelectedCount(0);
                galleryFragment.setUserVisibleHint(false);
            }
        }
    }
}
