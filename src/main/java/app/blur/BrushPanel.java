/*
 * Holds the eraser's brush settings in this panel and passes every change to a BrushPanelListener,
 * which must be set before the view is built. Size, hardness and zoom live in fields, so a rebuilt
 * view starts where the last one left off, and the bars write back to those fields as they move.
 * The eraser drives the undo button the other way, through onUndoStateChanged. That method stores
 * the state for a later view and applies it at once to a live button.
 */
package app.blur;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import angle.wings.photo.effects.R;
import com.bramerel.collage.musically.grid.cut.TabType;

/**
 * The eraser tab's panel: brush size and hardness bars, erase and restore, the zoom toggle and
 * undo. It hears the eraser's undo state and enables its undo button accordingly.
 */
public class BrushPanel extends Fragment implements EraserView.OnUndoStateListener {

    /**
     * Receives every change the panel makes, each from a widget callback on the main thread.
     */
    public interface BrushPanelListener {
        void onHardnessChanged(int value);

        void onSizeChanged(int value);

        void onZoomStateChanged(boolean value);

        void onTabChanged(TabType tabType);

        /** A bar was let go. */
        void onPreviewDone();

        void onRestoreMode();

        void onEraseMode();

        /** The panel's view went away. */
        void onPreviewClosed();
    }

    /**
     * Kept across view rebuilds: newInstance seeds size and hardness, the bars and the zoom box
     * update them, and onCreateView reads them back.
     */
    private int size;
    private int hardness;
    private boolean zoom;
    private boolean canUndo;
    /**
     * False until the first onCreateView completes; later builds use it to report the kept size
     * and hardness.
     */
    private boolean viewBuilt;
    private BrushPanelListener listener;
    private View.OnClickListener undoClick;
    private Button undoButton;

    public static BrushPanel newInstance(int size, int hardness) {
        BrushPanel panel = new BrushPanel();
        panel.size = size;
        panel.hardness = hardness;
        return panel;
    }

    public void setListener(BrushPanelListener listener) {
        this.listener = listener;
    }

    public void setOnUndoClick(View.OnClickListener undoClick) {
        this.undoClick = undoClick;
    }

    @Override
    public void onUndoStateChanged(boolean canUndo) {
        // Stored even when there is no view, so a button built later starts enabled or disabled to
        // match.
        this.canUndo = canUndo;
        if (undoButton != null) {
            undoButton.setEnabled(canUndo);
        }
    }

    /**
     * The bars start at the kept values. A view built again (after the blur tab) reports size and
     * hardness once each, which the host's skip flags consume. A panel that the platform brought
     * back after recreation has no listener: it builds no view, and the eraser's own panel
     * replaces it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a listener, every widget callback below would fail on it, so no view is built.
        if (listener == null) return null;
        View rootView = inflater.inflate(R.layout.brush_panel, container, false);
        SeekBar sizeBar = rootView.findViewById(R.id.seekbar_brush_size);
        SeekBar hardnessBar = rootView.findViewById(R.id.seekbar_brush_hardness);
        // Progress is set before the bar listeners are attached, so these calls report nothing to
        // the host.
        sizeBar.setProgress(size);
        hardnessBar.setProgress(hardness);
        sizeBar.setOnSeekBarChangeListener(new BarListener(false));
        hardnessBar.setOnSeekBarChangeListener(new BarListener(true));

        ((RadioGroup) rootView.findViewById(R.id.group_brush_mode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than restore counts as erase, and each choice sends the
                // mode first and the tab second.
                if (checkedId == R.id.btn_brush_restore) {
                    listener.onRestoreMode();
                    listener.onTabChanged(TabType.RESTORE);
                } else {
                    listener.onEraseMode();
                    listener.onTabChanged(TabType.ERASE);
                }
            }
        });
        CheckBox zoomBox = rootView.findViewById(R.id.check_brush_zoom);
        // As with the bars, the box is checked before its listener exists, so the kept zoom state
        // is not sent again.
        zoomBox.setChecked(zoom);
        zoomBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                zoom = isChecked;
                listener.onZoomStateChanged(isChecked);
            }
        });
        undoButton = rootView.findViewById(R.id.btn_brush_undo);
        // The undo click is read only here, so setOnUndoClick must come before the view is built
        // for the button to get it.
        undoButton.setOnClickListener(undoClick);
        undoButton.setEnabled(canUndo);

        if (viewBuilt) {
            listener.onSizeChanged(size);
            listener.onHardnessChanged(hardness);
        }
        viewBuilt = true;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that onUndoStateChanged stops touching a button whose view is gone.
        undoButton = null;
        if (listener != null) listener.onPreviewClosed();
    }

    /** Reports a bar's moves as size or hardness, and its release as the preview's end. */
    private class BarListener implements SeekBar.OnSeekBarChangeListener {
        private final boolean hardnessBar;

        BarListener(boolean hardnessBar) {
            this.hardnessBar = hardnessBar;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not read: any progress change, by touch or by code, is stored and
            // reported.
            if (hardnessBar) {
                hardness = progress;
                listener.onHardnessChanged(progress);
            } else {
                size = progress;
                listener.onSizeChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sent once per release, after the drag's last progress report.
            listener.onPreviewDone();
        }
    }
}
