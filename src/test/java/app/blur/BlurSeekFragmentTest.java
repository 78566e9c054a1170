/*
 * Hosts the blur fragment in a Robolectric activity and checks two things in order. Once the
 * fragment transaction has run, the count label and the seek bar both start at 10. Moving the bar
 * to 20 then updates the label and sends exactly one value, 20, to the listener.
 */
package app.blur;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.SeekBar;
import android.widget.TextView;

import angle.wings.photo.effects.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurSeekFragmentTest {

    @Test
    public void showsTenAndReportsMovedBar() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // Collects every value the fragment reports, so the last assertion can prove that only one
        // callback fired.
        final List<Integer> values = new ArrayList<>();
        BlurSeekFragment fragment = new BlurSeekFragment();
        // Registered before the commit, so the list would also catch a report made while the
        // fragment attaches; the final check shows the starting 10 is never reported.
        fragment.setListener(new BlurSeekFragment.BlurChangeListener() {
            @Override
            public void onBlurChanged(int value) {
                values.add(value);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "blur").commit();
        // commit() only schedules the transaction, and idling the main looper runs it so the
        // fragment's views exist for findViewById.
        shadowOf(Looper.getMainLooper()).idle();

        TextView count = activity.findViewById(R.id.tvBlurCount);
        SeekBar bar = activity.findViewById(R.id.seekbar_blur_cut);
        assertEquals("10", count.getText().toString());
        assertEquals(10, bar.getProgress());

        // A change made from code, not a drag, still updates the label and reaches the listener.
        bar.setProgress(20);
        assertEquals("20", count.getText().toString());
        assertEquals(List.of(20), values);
    }
}
