package app.editor.core.lib.base.pattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import angle.wings.photo.effects.R;

import app.editor.core.lib.base.data.ColorPalette;
import app.pattern.PatternItem;
import app.pattern.PatternLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The background pane's list (PatternLoader.getPatterns): no pattern, the colour picker, then the
 * stored packs and the built-in ones. The picker and a pack open colorContainer with their colours
 * or patterns in colorRecycler. The choices, and the image picked for the background (request
 * 244), reach the editor through PatternCallback. Packs are read from the folder PatternStorage
 * names; nothing is fetched.
 */
public class PatternDownloader {

    /** Longest side of a picked image once decoded. */
    private static final int MAX_IMAGE_SIZE = 1024;

    /** The last initialised downloader, whose container onBackPressed closes. */
    private static WeakReference<PatternDownloader> current;

    /**
     * The background choices: no pattern, a colour, a picked image (also kept in patternBitmap),
     * or a pattern with its index in its pack.
     */
    public interface PatternCallback {
        void onClear();

        void onColorSelected(int color);

        void onBackgroundImage(Bitmap bitmap);

        void onPatternChosen(int patternIndex, Bitmap patternBitmap);
    }

    public ItemAdapter adapter;
    public Bitmap patternBitmap;

    private Activity activity;
    private final PatternCallback callback;
    private final LinearLayout colorContainer;
    private final RecyclerView colorRecycler;
    private int backgroundColor;
    private int highlightColor;
    private boolean pickingImage;

    public PatternDownloader(Activity activity, PatternCallback callback,
            LinearLayout colorContainer, RecyclerView colorRecycler,
            int backgroundColor, int highlightColor) {
        this.activity = activity;
        this.callback = callback;
        this.colorContainer = colorContainer;
        this.colorRecycler = colorRecycler;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /**
     * Loads the list into adapter and makes this the downloader whose container back closes.
     */
    public void init(Activity activity, int backgroundColor, int highlightColor) {
        this.activity = activity;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        final List<PatternItem> items = PatternLoader.getPatterns(activity);
        adapter = new ItemAdapter(items, null, new ItemListener() {
            @Override
            public void onItemClick(int position) {
                onListItemClick(items, position);
            }
        });
        current = new WeakReference<PatternDownloader>(this);
    }

    private void onListItemClick(List<PatternItem> items, int position) {
        if (position == 0) {
            colorContainer.setVisibility(View.INVISIBLE);
            callback.onClear();
        } else if (position == 1) {
            showInContainer(new ItemAdapter(null, ColorPalette.colors, new ItemListener() {
                @Override
                public void onItemClick(int position) {
                    callback.onColorSelected(ColorPalette.colors[position]);
                }
            }));
        } else {
            PatternItem icon = items.get(position);
            final List<PatternItem> patterns;
            if (icon.path != null) {
                patterns = PatternLoader.scanFolder(icon.path);
            } else {
                // The built-in packs close the list, in PATTERN_IMAGES' order.
                int pack = PatternLoader.PATTERN_IMAGES.length - (items.size() - position);
                patterns = new ArrayList<PatternItem>();
                for (int resourceId : PatternLoader.PATTERN_IMAGES[pack]) {
                    patterns.add(new PatternItem(resourceId));
                }
            }
            showInContainer(new ItemAdapter(patterns, null, new ItemListener() {
                @Override
                public void onItemClick(int position) {
                    Bitmap bitmap = load(patterns.get(position), 0);
                    if (bitmap != null) {
                        callback.onPatternChosen(position, bitmap);
                    }
                }
            }));
        }
    }

    private void showInContainer(ItemAdapter itemAdapter) {
        colorRecycler.setAdapter(itemAdapter);
        colorContainer.setVisibility(View.VISIBLE);
    }

    /** Marks that the next image result is the picked background image. */
    public void onPickImage() {
        pickingImage = true;
    }

    /**
     * Decodes the picked image, scaled down to MAX_IMAGE_SIZE, into patternBitmap and hands it to
     * onBackgroundImage. Results not marked by onPickImage, or not RESULT_OK, are ignored.
     */
    public void onImageResult(int resultCode, Intent data) {
        boolean picked = pickingImage;
        pickingImage = false;
        if (!picked || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = decode(activity, data.getData(), MAX_IMAGE_SIZE);
        if (bitmap != null) {
            patternBitmap = bitmap;
            callback.onBackgroundImage(bitmap);
        }
    }

    /**
     * Closes the open container of the activity's downloader; true when it did.
     */
    public static boolean onBackPressed(Activity activity) {
        PatternDownloader downloader = current == null ? null : current.get();
        if (downloader == null || downloader.activity != activity
                || downloader.colorContainer.getVisibility() != View.VISIBLE) {
            return false;
        }
        downloader.colorContainer.setVisibility(View.INVISIBLE);
        return true;
    }

    /** The item's bitmap; a stored file is scaled down to maxSize when that is above 0. */
    private Bitmap load(PatternItem item, int maxSize) {
        if (item.path == null) {
            return BitmapFactory.decodeResource(activity.getResources(), item.resourceId);
        }
        return decode(activity, Uri.fromFile(new File(item.path)), maxSize);
    }

    /**
     * Decodes the image through the ContentResolver, halving it until its longer side is at most
     * maxSize (0 keeps the full size); null when it can't be read.
     */
    static Bitmap decode(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sampleSize = 1;
            int longerSide = Math.max(options.outWidth, options.outHeight);
            while (maxSize > 0 && longerSide / sampleSize > maxSize) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    interface ItemListener {
        void onItemClick(int position);
    }

    /**
     * A row of square items, pattern images or colour swatches, the chosen one highlighted.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        private final List<PatternItem> items;
        private final int[] colors;
        private final ItemListener listener;
        private int selected = -1;

        ItemAdapter(List<PatternItem> items, int[] colors, ItemListener listener) {
            this.items = items;
            this.colors = colors;
            this.listener = listener;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Resources resources = activity.getResources();
            int size = resources.getDimensionPixelSize(R.dimen.pattern_item_size);
            int padding = resources.getDimensionPixelSize(R.dimen.pattern_item_padding);
            ImageView view = new ImageView(activity);
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            view.setPadding(padding, padding, padding, padding);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final ItemHolder holder = new ItemHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    int previous = selected;
                    selected = position;
                    notifyItemChanged(previous);
                    notifyItemChanged(position);
                    listener.onItemClick(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            if (colors != null) {
                view.setImageDrawable(new ColorDrawable(colors[position]));
            } else if (items.get(position).path != null) {
                view.setImageBitmap(load(items.get(position), view.getLayoutParams().width));
            } else {
                view.setImageResource(items.get(position).resourceId);
            }
            view.setBackgroundColor(position == selected ? highlightColor : backgroundColor);
        }

        @Override
        public int getItemCount() {
            return colors != null ? colors.length : items.size();
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
