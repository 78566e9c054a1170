/*
 * Hosts a seek bar that reports the blur amount through BlurChangeListener and echoes it in a text
 * view. The bar and text start at 10, and setListener must be called before the view is created.
 */
package app.blur;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import angle.wings.photo.effects.R;

public class BlurSeekFragment extends Fragment {

    View rootView;
    SeekBar seekBar;
    TextView valueText;
    BlurChangeListener listener;

    public interface BlurChangeListener{
        void onBlurChanged(int value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the platform after recreation, it has no listener and builds no view:
        // the eraser shows its own panels.
        if (listener == null) return null;
        rootView = inflater.inflate(R.layout.cut_blur_fragment,container,false);
        seekBar = rootView.findViewById(R.id.seekbar_blur_cut);
        valueText = rootView.findViewById(R.id.tvBlurCount);
        valueText.setText(String.valueOf(10));
        seekBar.setProgress(10);
        // The change listener is attached after setProgress(10), so the starting value is not
        // reported. After that every change is forwarded, whether or not the user made it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
                listener.onBlurChanged(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    public void setListener(BlurChangeListener listener){
        this.listener = listener;
    }


    public void setProgressValue(int value){

    }

}
