/*
 * Checks the pattern adapter with one resource item and two asset-path items bound in a plain
 * RecyclerView. It checks that an asset-path item gets a drawable and that each click reports its
 * item and position. Clicks are recorded as item, position pairs in one list. With highlighting
 * on, only the last clicked row stays selected.
 */
package app.editor.core.lib.base.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import angle.wings.photo.effects.R;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternAdapterTest {

    @Test
    public void clickReportsItemAndHighlightsOnlyIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<StickerItem> items = new ArrayList<>();
        items.add(new StickerItem(R.drawable.add_photo));
        items.add(new StickerItem("cut/people/cut_01.png"));
        items.add(new StickerItem("cut/shapes/cut_01.png"));
        final List<Object> clicks = new ArrayList<>();
        PatternAdapter adapter = new PatternAdapter(items, activity, R.layout.item_overlay_pattern);
        // Highlighting is switched on so that the selection check at the end applies.
        adapter.setHighlightSelected(true);
        adapter.setOnItemClickListener(new PatternAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerItem item, int position) {
                clicks.add(item);
                clicks.add(position);
            }
        });
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setAdapter(adapter);

        // Position 1 holds an asset path, so a non-null drawable shows that the path was turned
        // into an image.
        ImageView asset = recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_pattern);
        assertNotNull(asset.getDrawable());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();

        // Two clicks give four entries. Entries 2 and 3 come from the second click and hold the
        // very item object and position 2.
        assertEquals(4, clicks.size());
        assertSame(items.get(2), clicks.get(2));
        assertEquals(2, clicks.get(3));
        // Only row 2 is selected: clicking it cleared the selection that the first click left on
        // row 1.
        for (int i = 0; i < items.size(); i++) {
            assertEquals(i == 2, recycler.findViewHolderForAdapterPosition(i).itemView.isSelected());
        }
    }
}
