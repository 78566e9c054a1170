/*
 * Keeps the selection as a set of positions apart from the item list, and rebinds every row
 * whenever it changes. Each bind loads its image afresh, from a resource or by decoding an asset.
 * It also sets a click listener that updates the selection before calling the listener with the
 * item and its position.
 */
package app.editor.core.lib.base.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import angle.wings.photo.effects.R;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A row of images, one for each StickerItem: its drawable, or the asset at its path. Each view is
 * inflated from itemLayout, which holds the ImageView image_pattern. A click selects the item,
 * and selected items are shown selected when highlighting is on; without multi-select a click
 * keeps only that item selected.
 */
public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(StickerItem item, int position);
    }

    private final List<StickerItem> items;
    private final Context context;
    private final int itemLayout;
    /**
     * Holds positions, not items; highlightSelected decides only whether they show.
     */
    private final Set<Integer> selected = new HashSet<>();
    private boolean multiSelect;
    private boolean highlightSelected;
    private OnItemClickListener listener;

    public PatternAdapter(List<StickerItem> items, Context context, int itemLayout) {
        this.items = items;
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setHighlightSelected(boolean highlightSelected) {
        // Takes effect on the next bind; nothing is rebound here.
        this.highlightSelected = highlightSelected;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Selects position, and without multi-select unselects every other item. */
    public void setSelectedPosition(int position) {
        if (!multiSelect) {
            selected.clear();
        }
        // Adding never removes, so with multi-select a second click on an item keeps it selected.
        selected.add(position);
        // Every row rebinds, since without multi-select any of them may have lost its selection.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        StickerItem item = items.get(position);
        if (item.getPath() == null) {
            holder.image.setImageResource(item.resourceId);
        } else {
            // The asset is opened and decoded on every bind; try-with-resources closes the stream
            // whether or not decoding succeeds.
            try (InputStream in = context.getAssets().open(item.getPath())) {
                holder.image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // On failure the image is cleared, so a recycled view does not keep the previous
                // row's picture.
                holder.image.setImageDrawable(null);
            }
        }
        // Set on every bind, false included, so recycled views drop an old selection.
        holder.itemView.setSelected(highlightSelected && selected.contains(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one this bind received; the selection changes first, then
                // the listener hears of it.
                setSelectedPosition(position);
                if (listener != null) {
                    listener.onItemClick(items.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            // Looked up once per holder, so every layout passed as itemLayout must contain
            // image_pattern.
            image = itemView.findViewById(R.id.image_pattern);
        }
    }
}
