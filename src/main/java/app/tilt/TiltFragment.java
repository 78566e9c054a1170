/*
 * Hosts the tilt effect editor. onCreateView builds a TiltView from the bitmaps and effect stored
 * earlier, places it in the layout, and wires three mode buttons plus OK and Cancel to one click
 * listener. Mode buttons change the view state's mode and move the highlight, OK passes the view
 * state's effect to the TiltListener, and Cancel reports cancellation. setBitmaps and setEffect
 * must be called before the view is created, because their values are read only when the TiltView
 * is constructed.
 */
package app.tilt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import angle.wings.photo.effects.R;

public class TiltFragment extends Fragment {

    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    TiltView tiltView;
    TiltEffect effect;
    /**
     * Filled in onCreateView in the order none, radial, linear; highlightMode indexes it with
     * TiltMode.getIndex, so that order must match the indices the modes return.
     */
    Button[] modeButtons = new Button[3];

    TiltListener listener;

    /**
     * Resets all three buttons to the normal selector before marking the chosen one, so only one
     * shows the pressed color; it needs modeButtons filled, which happens only in onCreateView.
     */
    private void highlightMode(TiltEffect.TiltMode mode) {
        // reset mode buttons
        for (Button btn : modeButtons) {
            btn.setBackgroundResource(R.drawable.selector_btn_tilt_mode);
        }
        modeButtons[mode.getIndex()].setBackgroundResource(R.color.lib_footer_button_color_pressed);
    }

    public interface TiltListener {
        /** called when the user clicks OK */
        void onApply(TiltEffect effect);
        /** called on cancel */
        void onCancel();
    }

    View.OnClickListener clickListener = new TiltClickListener();
    class TiltClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tilt_button_none) {
                tiltView.state.setMode(TiltEffect.TiltMode.NONE);
                highlightMode(TiltEffect.TiltMode.NONE);
            } else if (id == R.id.tilt_button_radial) {
                tiltView.state.setMode(TiltEffect.TiltMode.RADIAL);
                highlightMode(TiltEffect.TiltMode.RADIAL);
            } else if (id == R.id.tilt_button_linear) {
                tiltView.state.setMode(TiltEffect.TiltMode.LINEAR);
                highlightMode(TiltEffect.TiltMode.LINEAR);
            } else if (id == R.id.tilt_ok) {
                // The effect is read from tiltView.state at the moment of the click.
                listener.onApply(tiltView.state.effect);
            } else if (id == R.id.tilt_cancel) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_tilt_art, container, false);

        // use display dimensions to initialize Tilt view state
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // The display's full width and height, not the container's size, are passed to the
        // TiltView along with the bitmaps and effect stored before this call.
        tiltView = new TiltView(getActivity(), sourceBitmap, maskBitmap, display.getWidth(), display.getHeight(), effect);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        FrameLayout frame = parent.findViewById(R.id.tilt_view_container);
        frame.addView(tiltView, params);

        Button noneButton = parent.findViewById(R.id.tilt_button_none);
        noneButton.setOnClickListener(clickListener);
        Button radialButton = parent.findViewById(R.id.tilt_button_radial);
        radialButton.setOnClickListener(clickListener);
        Button linearButton = parent.findViewById(R.id.tilt_button_linear);
        linearButton.setOnClickListener(clickListener);
        modeButtons[0] = noneButton;
        modeButtons[1] = radialButton;
        modeButtons[2] = linearButton;

        // An effect given through setEffect decides the highlight first; otherwise the view
        // state's effect does, and when neither exists no button is highlighted.
        if (effect != null) {
            highlightMode(effect.mode);
        } else if (tiltView != null && tiltView.state != null && tiltView.state.effect != null) {
            highlightMode(tiltView.state.effect.mode);
        }

        // OK Cancel buttons
        parent.findViewById(R.id.tilt_ok).setOnClickListener(clickListener);
        parent.findViewById(R.id.tilt_cancel).setOnClickListener(clickListener);
        return parent;
    }

    public void setBitmaps(Bitmap bitmap, Bitmap maskBitmap) {
        this.sourceBitmap = bitmap;
        this.maskBitmap = maskBitmap;
    }

    public void setEffect(TiltEffect effect) {
        this.effect = effect;
    }

    public void setListener(TiltListener listener) {
        this.listener = listener;
    }

    /**
     * Lets the host cancel without a click; like the Cancel button it does nothing when no
     * listener is set.
     */
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
