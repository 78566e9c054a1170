/*
 * Exercises the pattern downloader, which fills a pattern list and opens a container of colour or
 * tile choices. setUp builds an invisible container that holds the colour recycler, plus a
 * separate list recycler. start creates the downloader with a callback that logs each event as a
 * string into events and keeps the last bitmap in received. It then calls init with the same two
 * colours given to the constructor and binds the downloader's adapter to the list. Tests that need
 * stored packs write their files before calling start.
 */
package app.editor.core.lib.base.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import angle.wings.photo.effects.R;

import app.editor.core.lib.base.data.ColorPalette;
import app.pattern.PatternItem;
import app.pattern.PatternLoader;
import app.pattern.PatternStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternDownloaderTest {

    /**
     * Every callback in the order received, as "clear", "color N", "image" or "pattern N".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last bitmap passed to a callback, kept so that a test can compare it with the
     * downloader's own bitmap.
     */
    private Bitmap received;
    private FragmentActivity activity;
    private LinearLayout container;
    private RecyclerView list;
    private RecyclerView colorRecycler;
    private PatternDownloader downloader;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        container = new LinearLayout(activity);
        colorRecycler = new RecyclerView(activity);
        container.addView(colorRecycler);
        // Starts hidden so a test can see a list click make it visible and Back hide it again.
        container.setVisibility(View.INVISIBLE);
        list = new RecyclerView(activity);
    }

    private void start() {
        downloader = new PatternDownloader(activity, new PatternDownloader.PatternCallback() {
            public void onClear() { events.add("clear"); }
            public void onColorSelected(int color) { events.add("color " + color); }
            public void onBackgroundImage(Bitmap bitmap) {
                events.add("image");
                received = bitmap;
            }
            public void onPatternChosen(int index, Bitmap bitmap) {
                events.add("pattern " + index);
                received = bitmap;
            }
        }, container, colorRecycler, 0xFF000000, 0xFFFF0000);
        downloader.init(activity, 0xFF000000, 0xFFFF0000);
        list.setAdapter(downloader.adapter);
    }

    /**
     * Clicks the row at the given position. That row's holder must already exist, or the chained
     * itemView access throws NullPointerException.
     */
    private static void click(RecyclerView view, int position) {
        view.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Writes a blank PNG of width x height, creating any missing parent folders first, and returns
     * the same file.
     */
    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void storedPacksComeBeforeBuiltInOnesAndOpenTheirPatterns() throws Exception {
        // Two stored packs: pack1 with an icon and one tile, and pack2 with only an icon.
        File pack = PatternStorage.getDirectory(activity, "pack1");
        png(new File(pack, "pattern_icon.png"), 8, 8);
        png(new File(pack, "tile.png"), 8, 8);
        png(new File(PatternStorage.getDirectory(activity, "pack2"), "pattern_icon.png"), 8, 8);
        start();

        List<PatternItem> items = PatternLoader.getPatterns(activity);
        // The loader's list has nine items. It starts with no-pattern and the colour picker, then
        // pack1 at index 2, ahead of the first built-in icon at index 3.
        assertEquals(9, items.size());
        assertEquals(R.drawable.no_pattern, items.get(0).resourceId);
        assertEquals(R.drawable.color_picker, items.get(1).resourceId);
        assertTrue(items.get(2).path.endsWith("pack1/pattern_icon.png"));
        assertEquals(R.drawable.pattern_icon_g1, items.get(3).resourceId);

        // Opening pack1 shows the container with its single tile. Choosing that tile reports
        // "pattern 0".
        click(list, 2);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, colorRecycler.getAdapter().getItemCount());
        click(colorRecycler, 0);
        // The last item opens a pack of twelve tiles. The index reported is the tile's place
        // within the open pack, so tile 3 reports "pattern 3".
        click(list, 8);
        assertEquals(12, colorRecycler.getAdapter().getItemCount());
        click(colorRecycler, 3);
        assertEquals(List.of("pattern 0", "pattern 3"), events);
        // received holds the bitmap from the last pattern event, so it must have been decoded to a
        // real width.
        assertTrue(received.getWidth() > 0);
    }

    @Test
    public void noPatternClearsAndAColourIsPickedFromTheOpenContainer() {
        start();
        // Position 1, the colour picker, fills the colour recycler from ColorPalette.colors, and a
        // click reports that palette entry.
        click(list, 1);
        assertEquals(ColorPalette.colors.length, colorRecycler.getAdapter().getItemCount());
        click(colorRecycler, 3);
        assertEquals(List.of("color " + ColorPalette.colors[3]), events);

        // The first Back closes the open container and returns true. With the container hidden,
        // the next Back is not consumed and returns false.
        assertTrue(PatternDownloader.onBackPressed(activity));
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertFalse(PatternDownloader.onBackPressed(activity));

        // Position 0, no pattern, reports "clear" as the second event, after the earlier colour.
        click(list, 0);
        assertEquals("clear", events.get(1));
    }

    @Test
    public void pickedImageBecomesTheScaledBackgroundAndCancelIsIgnored() throws Exception {
        start();
        // 2100 x 30 pixels, wide enough to be scaled down; the 525 expected below is 2100 / 4.
        File picked = png(new File(activity.getFilesDir(), "big.png"), 2100, 30);
        Intent data = new Intent().setData(Uri.fromFile(picked));
        // A result is ignored when cancelled. The RESULT_OK sent straight after it, with no new
        // pick started, yields no event either.
        downloader.onPickImage();
        downloader.onImageResult(Activity.RESULT_CANCELED, data);
        downloader.onImageResult(Activity.RESULT_OK, data);
        assertTrue(events.isEmpty());

        // After a fresh pick, the same file is decoded and sent as the background. The callback
        // gets the very bitmap the downloader keeps in patternBitmap, 525 pixels wide.
        downloader.onPickImage();
        downloader.onImageResult(Activity.RESULT_OK, data);
        assertEquals(List.of("image"), events);
        assertSame(received, downloader.patternBitmap);
        assertEquals(525, received.getWidth());
    }
}
