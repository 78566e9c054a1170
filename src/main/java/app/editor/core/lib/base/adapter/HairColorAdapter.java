/*
 * Builds its item views in code as padded square ImageViews, binds each position to the no-tint
 * image or a ColorDrawable from the palette, and frames the selected one with the highlight colour
 * as background. A click selects the item by its adapter position and then reports that position
 * to the listener.
 */
package app.editor.core.lib.base.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import angle.wings.photo.effects.R;

import app.editor.core.lib.base.data.ColorPalette;

/**
 * The sticker tints in a row: position 0 is no tint, position n the colour ColorPalette.colors[n - 1].
 * With highlighting on, the selected one is framed in the highlight colour.
 */
public class HairColorAdapter extends RecyclerView.Adapter<HairColorAdapter.ColorHolder> {

    public interface OnColorClickListener {
        void onColorClick(int position);
    }

    private final Context context;
    /**
     * Read once, at construction.
     */
    private final int highlightColor;
    private boolean highlightSelected;
    private int selectedPosition;
    private OnColorClickListener listener;

    public HairColorAdapter(Context context) {
        this.context = context;
        highlightColor = ContextCompat.getColor(context, R.color.red_main);
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Only the old and new rows rebind; when both are the same row, it is notified twice.
        int previous = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    public void setOnColorClickListener(OnColorClickListener listener) {
        this.listener = listener;
    }

    /** A square swatch with a rim that shows the highlight; a click selects it and tells. */
    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Resources resources = context.getResources();
        int size = resources.getDimensionPixelSize(R.dimen.hair_color_item_size);
        int padding = resources.getDimensionPixelSize(R.dimen.hair_color_item_padding);
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // The padding leaves a band of background around the swatch; onBindViewHolder colours that
        // band to draw the frame.
        view.setPadding(padding, padding, padding, padding);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final ColorHolder holder = new ColorHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The adapter position is read at click time, so it stays right after rows move;
                // the selection changes first, then the listener hears of it.
                setSelectedPosition(position);
                if (listener != null) listener.onColorClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        if (position == 0) {
            view.setImageResource(R.drawable.color_none);
        } else {
            // Position n maps to colors[n - 1], because position 0 is the no-tint slot.
            view.setImageDrawable(new ColorDrawable(ColorPalette.colors[position - 1]));
        }
        boolean highlighted = highlightSelected && position == selectedPosition;
        // Set on every bind, transparent included, so a recycled view never keeps another row's
        // frame.
        view.setBackgroundColor(highlighted ? highlightColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        // One more than the palette, for the no-tint slot: n colours give n + 1 rows.
        return ColorPalette.colors.length + 1;
    }

    static class ColorHolder extends RecyclerView.ViewHolder {
        ColorHolder(View itemView) {
            super(itemView);
        }
    }
}
