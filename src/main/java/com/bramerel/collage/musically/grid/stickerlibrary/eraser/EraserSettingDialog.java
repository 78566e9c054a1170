/*
 * Builds and shows an AlertDialog holding one SeekBar for the eraser's size or hardness. show
 * takes the bar's range from the chosen Setting, sets it to the given value and passes every
 * progress change straight to the listener, whether it comes from the user or from code. The OK
 * button only closes the dialog, so changes take effect at once and are never rolled back.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.SeekBar;

import angle.wings.photo.effects.R;

/**
 * A dialog with a bar for one setting of the sticker eraser, reporting each change of the bar.
 */
public class EraserSettingDialog {

    /** The settings, each with its title and the bar's maximum in view pixels. */
    public enum Setting {
        SIZE(R.string.eraser_setting_size, 100),
        HARDNESS(R.string.eraser_setting_hardness, 50);

        /**
         * A string resource id, passed to setTitle.
         */
        final int title;
        final int max;

        Setting(int title, int max) {
            this.title = title;
            this.max = max;
        }
    }

    public interface OnValueChangeListener {
        void onValueChanged(int value);
    }

    /** Shows the dialog with the bar at value. */
    public static AlertDialog show(Context context, Setting setting, int value,
                                   final OnValueChangeListener listener) {
        SeekBar bar = new SeekBar(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.eraser_setting_padding);
        bar.setPadding(padding, padding, padding, padding);
        bar.setMax(setting.max);
        // Set before the listener is attached, so the starting value is not reported back.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onValueChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return new AlertDialog.Builder(context)
                .setTitle(setting.title)
                .setView(bar)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
