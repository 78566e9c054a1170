/*
 * Keeps the editor's effect state as two parallel five-entry arrays: the settings being shown and
 * the last ones applied. It also keeps the current and applied tilt. Button ids forwarded by the
 * activity, bar moves and choice taps change this state and the panel mode. Each change then
 * rebuilds an overlay bitmap from the untouched photo and passes it to the listener. The tilt
 * opens as a separate fragment on the filtered photo and returns its result through a listener.
 * setBitmap must come before refresh or the tilt button, because every effect path reads the
 * photo's size and pixels.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Arrays;

import angle.wings.photo.effects.R;
import app.tilt.TiltEffect;
import app.tilt.TiltFragment;

/**
 * The editor's effects: a filter tab, a frame tab, brightness, contrast and saturation bars, and
 * the tilt, which opens TiltFragment over the editor. Every change makes the overlay again from
 * the photo, on its pixel arrays, and hands it to the listener; apply keeps the settings and
 * cancel goes back to the last kept ones.
 */
public class SquareEffectFragment extends Fragment {

    public interface EffectListener {
        /** The photo with the effect, or null when there is none and the photo stands alone. */
        void onEffectApplied(Bitmap newImage);
    }

    /** getEffectMode() inside the adjustments and while the tilt is open; the tabs are 0 and 1. */
    public static final int MODE_ADJUSTMENTS = 2;
    public static final int MODE_TILT = 3;
    /**
     * Bar value that leaves the image unchanged: zero brightness shift, and contrast and
     * saturation factors of 1.0.
     */
    static final int NEUTRAL = 100;
    /**
     * Blur radius for the tilt's soft copy, within BlurProcessor's 0..25.
     */
    static final int TILT_BLUR = 12;
    static final String TILT_TAG = "tilt_fragment";
    /** The frames in the order of lib_frame_names; 0 is none. */
    static final int[] FRAMES = {0, R.drawable.lib_effect_frame_white, R.drawable.lib_effect_frame_black,
            R.drawable.lib_effect_frame_red};
    /** Filter, frame, brightness, contrast and saturation when nothing is set. */
    static final int[] NO_EFFECT = {0, 0, NEUTRAL, NEUTRAL, NEUTRAL};
    /**
     * In the same order as entries 2..4 of the settings arrays.
     */
    static final int[] BAR_IDS = {R.id.seekbar_lib_brightness, R.id.seekbar_lib_contrast, R.id.seekbar_lib_saturation};

    Bitmap bitmap;
    EffectListener listener;
    /**
     * The last tab shown, 0 or 1, which the adjustments and the tilt return to.
     */
    int tab;
    int mode;
    /**
     * Mode in force when the tilt opened, restored when it closes.
     */
    int modeBeforeTilt;
    /** Indexed as NO_EFFECT: the settings shown, and those apply kept. */
    int[] settings = NO_EFFECT.clone();
    /**
     * Replaced by clones, never shared with settings, so later edits cannot change what cancel
     * restores.
     */
    int[] applied = NO_EFFECT.clone();
    /**
     * The current tilt, or null for none; appliedTilt is the one kept by apply.
     */
    TiltEffect tilt;
    TiltEffect appliedTilt;
    /**
     * Not null only while the tilt fragment is on screen.
     */
    TiltFragment tiltFragment;
    /**
     * Shared so its work arrays are reused across openTilt and makeEffect.
     */
    final BlurProcessor blurProcessor = new BlurProcessor();

    View rootView;
    LinearLayout choiceRow;
    SeekBar[] bars = new SeekBar[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_square_effect, container, false);
        choiceRow = rootView.findViewById(R.id.lib_choice_row);
        for (int i = 0; i < bars.length; i++) {
            // Bar i edits settings entry 2 + i.
            final int setting = 2 + i;
            bars[i] = rootView.findViewById(BAR_IDS[i]);
            // Set before the listener is attached, so restoring the shown value triggers no
            // rebuild.
            bars[i].setProgress(settings[setting]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Bars set to the settings they show change nothing.
                    if (settings[setting] != progress) {
                        settings[setting] = progress;
                        update();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Needs choiceRow and rootView, which are only found above.
        showPanel();
        return rootView;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setEffectListener(EffectListener listener) {
        this.listener = listener;
    }

    /** Makes the current effect again from the photo, after setBitmap. */
    public void refresh() {
        update();
    }

    /** Shows tab 0 (filters) or 1 (frames). */
    public void selectTab(int index) {
        // Closes an open tilt without applying it before the tab changes.
        closeTilt();
        tab = index;
        mode = index;
        showPanel();
    }

    public void showAdjustments() {
        closeTilt();
        mode = MODE_ADJUSTMENTS;
        showPanel();
    }

    /** 0 or 1 on a tab, MODE_ADJUSTMENTS or MODE_TILT inside those. */
    public int getEffectMode() {
        return mode;
    }

    /** Leaves the tilt or the adjustments for the tab; false when on a tab already. */
    public boolean handleBack() {
        // Back from the tilt keeps the previous tilt, as the tilt's own cancel does.
        if (mode == MODE_TILT) {
            closeTilt();
            return true;
        }
        if (mode == MODE_ADJUSTMENTS) {
            mode = tab;
            showPanel();
            return true;
        }
        return false;
    }

    /** The ids of the layout's buttons, which come through the activity's myClickHandler. */
    public void onButtonClick(int id) {
        if (id == R.id.button_apply_filter) {
            // Copies, so later bar or choice changes do not reach the applied settings.
            applied = settings.clone();
            // The reference is kept as is; openTilt hands TiltFragment a copy, so its edits do not
            // reach this object.
            appliedTilt = tilt;
            closeTilt();
            mode = tab;
            showPanel();
        } else if (id == R.id.button_lib_cancel) {
            settings = applied.clone();
            tilt = appliedTilt;
            for (int i = 0; i < bars.length; i++) {
                // Entries stay null until onCreateView has run.
                if (bars[i] != null) {
                    bars[i].setProgress(settings[2 + i]);
                }
            }
            closeTilt();
            mode = tab;
            showPanel();
            update();
        } else if (id == R.id.button_lib_tab_filter) {
            selectTab(0);
        } else if (id == R.id.button_lib_tab_frame) {
            selectTab(1);
        } else if (id == R.id.button_lib_tilt) {
            openTilt();
        }
    }

    /** Shows the bars or the choices of the tab, each choice highlighted when it is set. */
    private void showPanel() {
        // Called before the view exists does nothing; onCreateView calls it once the view is
        // there.
        if (rootView == null) {
            return;
        }
        boolean adjusting = mode == MODE_ADJUSTMENTS;
        rootView.findViewById(R.id.lib_adjust_panel).setVisibility(adjusting ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.lib_choice_scroll).setVisibility(adjusting ? View.GONE : View.VISIBLE);
        highlight(rootView.findViewById(R.id.button_lib_tab_filter), !adjusting && tab == 0);
        highlight(rootView.findViewById(R.id.button_lib_tab_frame), !adjusting && tab == 1);
        // Rebuilt on every call, so the highlight follows the setting; in the adjustments the
        // buttons are built but hidden.
        choiceRow.removeAllViews();
        String[] names = getResources().getStringArray(
                tab == 0 ? R.array.lib_filter_names : R.array.lib_frame_names);
        for (int i = 0; i < names.length; i++) {
            final int choice = i;
            Button button = new Button(getContext());
            button.setText(names[i]);
            button.setTextColor(getContext().getColor(R.color.lib_effect_text));
            // Example: with filter 2 set, only the third filter button is highlighted.
            highlight(button, settings[tab] == i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the pick for the current tab, then redraws the highlight and rebuilds
                    // the overlay.
                    settings[tab] = choice;
                    showPanel();
                    update();
                }
            });
            choiceRow.addView(button);
        }
    }

    private static void highlight(View button, boolean on) {
        // The pressed colour marks the chosen item; every other item gets the normal button
        // selector.
        button.setBackgroundResource(on ? R.color.lib_footer_button_color_pressed : R.drawable.selector_btn_tilt_mode);
    }

    /** Opens TiltFragment over the editor with the filtered photo and its blurred copy. */
    private void openTilt() {
        // No photo to work on, or a tilt already open; either way no second fragment is added.
        if (bitmap == null || mode == MODE_TILT) {
            return;
        }
        // The tilt previews on the filtered and adjusted photo, without the current tilt or frame.
        Bitmap base = toBitmap(filteredPixels());
        tiltFragment = new TiltFragment();
        // Kept across activity recreation together with its bitmaps and listener.
        tiltFragment.setRetainInstance(true);
        tiltFragment.setBitmaps(base, blurProcessor.blur(getContext(), base, TILT_BLUR));
        // A copy, so a cancelled tilt leaves the current one untouched.
        tiltFragment.setEffect(tilt != null ? tilt.copy() : null);
        tiltFragment.setListener(new TiltFragment.TiltListener() {
            @Override
            public void onApply(TiltEffect effect) {
                // Only an apply inside the tilt replaces the tilt, and the overlay is then rebuilt
                // at once.
                tilt = effect;
                closeTilt();
                update();
            }

            @Override
            public void onCancel() {
                closeTilt();
            }
        });
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, tiltFragment, TILT_TAG).commit();
        // Recorded here so closing returns to the tab or to the adjustments it came from.
        modeBeforeTilt = mode;
        mode = MODE_TILT;
    }

    private void closeTilt() {
        if (tiltFragment != null) {
            // Allows state loss so it can also run from back presses after onSaveInstanceState.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(tiltFragment).commitAllowingStateLoss();
            tiltFragment = null;
        }
        // Leaves the mode alone when the tilt was not open; selectTab and the buttons then set it
        // themselves.
        if (mode == MODE_TILT) {
            mode = modeBeforeTilt;
        }
    }

    private void update() {
        if (listener != null) {
            // Without a listener the effect is not even computed.
            listener.onEffectApplied(makeEffect());
        }
    }

    /**
     * The photo with the filter, the adjustments, the tilt and the frame, in that order; null when
     * none is set.
     */
    Bitmap makeEffect() {
        // Compares contents; e.g. settings {0, 0, 100, 100, 100} with no tilt gives null, so the
        // listener shows the bare photo.
        if (bitmap == null || (tilt == null && Arrays.equals(settings, NO_EFFECT))) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = filteredPixels();
        // A tilt whose mode is NONE is skipped, though its presence alone stops the null return
        // above.
        if (tilt != null && tilt.mode != TiltEffect.TiltMode.NONE) {
            int[] blurred = new int[pixels.length];
            // Blurs the already filtered pixels, so the soft part of the tilt carries the same
            // filter.
            blurProcessor.blur(getContext(), toBitmap(pixels), TILT_BLUR)
                    .getPixels(blurred, 0, width, 0, 0, width, height);
            tilt.apply(pixels, blurred, width, height);
        }
        // Entry 1 indexes FRAMES, and 0 means no frame.
        if (settings[1] > 0) {
            // The frame's PNG scaled to the photo, laid over it by its alpha.
            Bitmap frame = BitmapFactory.decodeResource(getResources(), FRAMES[settings[1]]);
            int[] over = new int[pixels.length];
            // Stretched to the photo's exact size, so the frame's aspect ratio is not kept.
            Bitmap.createScaledBitmap(frame, width, height, true).getPixels(over, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                // The frame colour is made opaque, and its own alpha, as 0..1, sets the weight for
                // TiltEffect.mix; e.g. alpha 128 gives about 0.5.
                pixels[i] = TiltEffect.mix(over[i] | 0xff000000, pixels[i], (over[i] >>> 24) / 255f);
            }
        }
        return toBitmap(pixels);
    }

    /** The photo's pixels with the filter, then brightness, contrast and saturation. */
    int[] filteredPixels() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Maps the bar to a shift added to each channel: 150 gives 50 × 255 / 200 = 63, and 0
        // gives -127, since integer division truncates toward zero.
        int brightness = (settings[2] - NEUTRAL) * 255 / (2 * NEUTRAL);
        float contrast = settings[3] / (float) NEUTRAL;
        float saturation = settings[4] / (float) NEUTRAL;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            // Used as the grey value for filter 1.
            int grey = luminance(r, g, b);
            // Filter 0 and any unknown index leave the colour as it is.
            switch (settings[0]) {
                case 1:
                    r = g = b = grey;
                    break;
                case 2:
                    // The new red and green go to temporaries because each formula still reads the
                    // original channels; white gives (101 + 197 + 48) × 255 >> 8 = 344, cut to 255
                    // later.
                    int sepiaR = (r * 101 + g * 197 + b * 48) >> 8;
                    int sepiaG = (r * 89 + g * 176 + b * 43) >> 8;
                    b = (r * 70 + g * 137 + b * 34) >> 8;
                    r = sepiaR;
                    g = sepiaG;
                    break;
                case 3:
                    r = 255 - r;
                    g = 255 - g;
                    b = 255 - b;
                    break;
                case 4:
                    // May leave 0..255, which contrast() clamps.
                    r += 30;
                    b -= 30;
                    break;
                default:
                    break;
            }
            // Brightness comes before contrast; e.g. red 200 plus 63 is clamped to 255 and stays
            // 255 at contrast 1.0.
            r = contrast(r + brightness, contrast);
            g = contrast(g + brightness, contrast);
            b = contrast(b + brightness, contrast);
            // Recomputed so saturation works on the adjusted colour, not the original.
            grey = luminance(r, g, b);
            // Factor 0 gives grey, 1 leaves the colour unchanged, and values above 1 push channels
            // away from grey.
            r = clamp(grey + (r - grey) * saturation);
            g = clamp(grey + (g - grey) * saturation);
            b = clamp(grey + (b - grey) * saturation);
            // Keeps the source alpha, so transparent areas stay transparent.
            pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }

    private static int luminance(int r, int g, int b) {
        // The weights add up to 256, so white stays 255 after the shift by 8.
        return (r * 77 + g * 150 + b * 29) >> 8;
    }

    private static int contrast(int value, float contrast) {
        // The input is clamped first so an overflow from brightness is not stretched further; e.g.
        // 200 at factor 1.5 gives (72 × 1.5) + 128 = 236.
        return clamp((clamp(value) - 128) * contrast + 128);
    }

    private static int clamp(float value) {
        // Rounds to nearest, then keeps the result within 0..255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private Bitmap toBitmap(int[] pixels) {
        // The array must hold exactly the photo's width × height pixels.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return result;
    }
}
