/*
 * Shows a CropView over the source bitmap with eleven buttons that pick its mode, 0 to 10, and
 * highlight the chosen one. Apply, ok and cancel actions are reported through CropListener, and
 * apply and ok send the crop view's left, top, right and bottom positions. setSourceBitmap and
 * setListener have to be called before the fragment resumes, because onResume builds the CropView
 * and wires every button.
 */
package app.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import angle.wings.photo.effects.R;

public class CropEditorFragment extends Fragment {
    CropListener listener;
    CropView cropView;
    Bitmap sourceBitmap;
    String mode;
    /**
     * Turned on in onResume; gates notifyCrop and notifyCancel.
     */
    boolean enabled = false;
    Button[] buttons;

    public interface CropListener {
        void onCropApply(int left, int top, int right, int bottom);
        void onCropCancel();
    }

    Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken from the activity here and passed to the CropView built in onResume.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_crop_editor, container, false);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setListener(CropListener listener){
        this.listener = listener;
    }

    /**
     * Forwards only while enabled is true, which onResume() sets, so clicks before that are ignored.
     * listener is not null-checked and must be set by then.
     */
    private void notifyCancel(){
        if (enabled)
        listener.onCropCancel();
    }

    private void notifyCrop(){
        if (enabled)
        listener.onCropApply(cropView.getLeftPos(), cropView.getTopPos(), cropView.getRightPos(), cropView.getBottomPos());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Unlike notifyCancel, this ignores enabled and calls the listener directly.
     */
    public void cancelCrop(){
        listener.onCropCancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mode is passed to the CropView as null; the displayed area comes from the screen's pixel
        // size.
        mode = null;
        enabled = true;
        cropView = new CropView(context, mode, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels ,sourceBitmap,1);

        RelativeLayout cropviewContainer = getView().findViewById(R.id.crop_view_container);
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        cropviewContainer.addView(cropView, lp);

        // Index i of buttons matches button(i+1) and the mode value myClickHandler passes to
        // cropView.
        this.buttons = new Button[11];

        buttons[0] = getView().findViewById(R.id.button1);
        buttons[1] = getView().findViewById(R.id.button2);
        buttons[2] = getView().findViewById(R.id.button3);
        buttons[3] = getView().findViewById(R.id.button4);
        buttons[4] = getView().findViewById(R.id.button5);
        buttons[5] = getView().findViewById(R.id.button6);
        buttons[6] = getView().findViewById(R.id.button7);
        buttons[7] = getView().findViewById(R.id.button8);
        buttons[8] = getView().findViewById(R.id.button9);
        buttons[9] = getView().findViewById(R.id.button10);
        buttons[10]= getView().findViewById(R.id.button11);

        for (Button button: buttons){
            button.setOnClickListener(clickListener);
        }

        // ok and apply share clickListener, and both lead to notifyCrop.
        Button okButton = getView().findViewById(R.id.button_ok);
        okButton.setOnClickListener(clickListener);

        View applyButton = getView().findViewById(R.id.button_apply_action);
        applyButton.setOnClickListener(clickListener);

        View cancelButton = getView().findViewById(R.id.button_cancel_action);
        cancelButton.setOnClickListener(clickListener);

        // Starts on the first button and mode 0, matching the button1 case.
        setSelectedButton(0);
        cropView.setMode(0);
    }

    class CropClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            myClickHandler(v);
        }
    }

    /**
     * Resets every button's border and text color before highlighting the one at position, so
     * exactly one stays highlighted; position must be 0 to 10.
     */
    void setSelectedButton(int position)
    {
        for (int i = 0; i < buttons.length; i++){
            buttons[i].setBackgroundResource(R.drawable.crop_border);
            buttons[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.black_50));
        }
        buttons[position].setBackgroundResource(R.drawable.crop_border_selected);
        buttons[position].setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * One shared instance serves all buttons and dispatches on the view id.
     */
    View.OnClickListener clickListener = new CropClickListener();
    public void myClickHandler(View v){
        int id = v.getId();
        switch (id){
            case R.id.button1:
                cropView.setMode(0);
                setSelectedButton(0);
                break;
            case R.id.button2:
                cropView.setMode(1);
                setSelectedButton(1);
                break;
            case R.id.button3:
                cropView.setMode(2);
                setSelectedButton(2);
                break;
            case R.id.button4:
                cropView.setMode(3);
                setSelectedButton(3);
                break;
            case R.id.button5:
                cropView.setMode(4);
                setSelectedButton(4);
                break;
            case R.id.button6:
                cropView.setMode(5);
                setSelectedButton(5);
                break;
            case R.id.button7:
                cropView.setMode(6);
                setSelectedButton(6);
                break;
            case R.id.button8:
                cropView.setMode(7);
                setSelectedButton(7);
                break;
            case R.id.button9:
                cropView.setMode(8);
                setSelectedButton(8);
                break;
            case R.id.button10:
                cropView.setMode(9);
                setSelectedButton(9);
                break;
            case R.id.button11:
                cropView.setMode(10);
                setSelectedButton(10);
                break;
            case R.id.button_ok:
            case R.id.button_apply_action:
                notifyCrop();
                break;
            case R.id.button_cancel_action:
                notifyCancel();
                break;
            // Any other id is ignored.
            default:
                break;
        }
    }
}
