package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import angle.wings.photo.effects.R;

import base.core.common.shared.util.task.BackgroundTask;

import java.lang.ref.WeakReference;

/**
 * Grid adapter for stickers. Thumbnails are decoded off the UI thread, and each cell's
 * AsyncDrawable records which load it is waiting for, so recycled cells ignore stale results.
 */
public class StickerGridAdapter extends BaseAdapter {

    /**
     * Stickers to show.
     */
    StickerItem[] stickers;

    /**
     * Empty bitmap.
     */
    Bitmap emptyBitmap;

    /**
     * Layout inflater use to inflate grid items.
     */
    LayoutInflater inflater;

    /**
     * Holds references to the grid items.
     */
    GridViewHolder holder;

    /**
     * Context in which the grid view is shown.
     */
    Context context;

    /**
     * Decode options; thumbnails are decoded at half size.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Creates a new grid view adapter with given sticker items.
     */
    public StickerGridAdapter(Context context, StickerItem[] stickers, GridView view) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emptyBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.empty_photo);
        this.context = context;
        // inSampleSize 2 halves width and height, leaving a quarter of the pixels: 200x200 decodes
        // to 100x100.
        decodeOptions.inSampleSize = 2;
        this.stickers = stickers;
    }

    /**
     * Cancels the load task of the image view unless it already loads the given sticker.
     * Returns whether a new load should be started.
     */
    public static boolean cancelPreviousLoad(long stickerId, ImageView imageView) {
        ThumbnailLoadTask loadTask = getLoadTask(imageView);
        if (loadTask == null) return true;
        if (loadTask.stickerId == 0 ||
                loadTask.stickerId != stickerId) {
            loadTask.cancel(true);
            return true;
        }
        return false;

    }

    /**
     * Returns the load task attached to the image view's drawable, if any.
     */
    private static ThumbnailLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) return
                    ((AsyncDrawable) drawable).getTask();
        }
        return null;
    }

    public void loadThumbnail(long stickerId, ImageView thumbnail, int resourceId) {
        if (cancelPreviousLoad(stickerId, thumbnail)) {
            ThumbnailLoadTask task = new ThumbnailLoadTask(thumbnail, context.getResources(), resourceId);
            // emptyBitmap shows until the decode finishes. The drawable holds the task only
            // weakly.
            AsyncDrawable drawable = new AsyncDrawable(context.getResources(), emptyBitmap, task);
            thumbnail.setImageDrawable(drawable);
            task.execute(stickerId);
        }
    }

    public void setStickers(StickerItem[] items) {
        stickers = items;
    }

    public int getCount() {
        return stickers.length;
    }

    public StickerItem getItem(int position) {
        return stickers[position];
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sticker_grid, null);
            holder = new GridViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.imageView);
            holder.selectionBadge = convertView.findViewById(R.id.image_view_item_selected);
            convertView.setTag(holder);
        } else holder = (GridViewHolder) convertView.getTag();

        /**
         * Set resource id.
         */
        if (!stickers[position].loaded) {
            // The resource id is passed as the sticker id, so a cell still loading another
            // array's sticker at this position starts over.
            loadThumbnail(stickers[position].resourceId, holder.thumbnail, stickers[position].resourceId);
        }

        /**
         * Set selected.
         */
        if (stickers[position].selectedCount > 0) {
            if (holder.selectionBadge.getVisibility() == View.INVISIBLE) {
                holder.selectionBadge.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.selectionBadge.getVisibility() == View.VISIBLE) {
                holder.selectionBadge.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Task that decodes a sticker thumbnail in the background.
     */
    class ThumbnailLoadTask extends BackgroundTask<Long, Void, Bitmap> {

        /**
         * The image view that shows the result.
         */
        private final WeakReference<ImageView> imageRef;

        /**
         * Resources used for decoding.
         */
        private Resources resources;

        /**
         * Cached sticker id, used when checking whether to cancel this task.
         */
        private long stickerId = 0;

        /**
         * Resource id to load.
         */
        private int resourceId;

        /**
         * Constructor with resources.
         */
        public ThumbnailLoadTask(ImageView imageView, Resources resources, Integer resourceId) {
            imageRef = new WeakReference<ImageView>(imageView);
            this.resourceId = resourceId;
            this.resources = resources;
        }

        @Override
        protected Bitmap doInBackground(Long... param) {
            stickerId = param[0];
            return BitmapFactory.decodeResource(resources,
                    resourceId, decodeOptions);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Results of a cancelled task are dropped.
            if(isCancelled()) result = null;

            if (imageRef != null && result != null) {
                final ImageView imageView = imageRef.get();
                // The bitmap is applied only if the view's drawable still points to this task; a
                // recycled view that started another load ignores this result.
                ThumbnailLoadTask task = getLoadTask(imageView);
                if (this == task && imageView != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Holder class for a single grid view item.
     */
    static class GridViewHolder {

        /**
         * Thumbnail image view, which displays the sticker.
         */
        ImageView thumbnail;

        /**
         * Selection badge.
         */
        ImageView selectionBadge;

    }

    /**
     * Placeholder drawable carrying a weak reference to the load task that will replace it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailLoadTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ThumbnailLoadTask loadTask) {
            super(res, bitmap);
            taskRef = new WeakReference<ThumbnailLoadTask>(loadTask);
        }

        public ThumbnailLoadTask getTask() {
            return taskRef.get();
        }
    }

}
