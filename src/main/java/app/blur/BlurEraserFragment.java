/*
 * Lets the user erase or restore parts of a picture with a brush, and blur it, inside a fragment
 * that reports the result through EraserCallback. onCreateView binds views and builds the brush
 * and blur panels with listeners that feed an EraserView. It then scales the base bitmap to the
 * screen width and creates the EraserView on it, and a one-shot layout listener later fits that
 * view to the space left by the header, tabs and panel. Brush size and hardness persist in the
 * "setting" preferences and are read back for the view and for the preview images. Saving in
 * "eraser_sticker" mode maps the mask back to the sticker's own size through the inverse of
 * canvasMatrix.
 */
package app.blur;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import angle.wings.photo.effects.R;
import app.tabs.TabStyler;
import com.bramerel.collage.musically.grid.cut.TabType;
import com.bramerel.collage.musically.grid.stickerlibrary.Sticker;

public class BlurEraserFragment extends Fragment {

    FrameLayout contentFrame;

    private RelativeLayout canvasLayout;
    private ImageView previewImage;
    private Bitmap baseBitmap;
    private Bitmap overlayBitmap;
    private EraserView eraserView;
    /**
     * When true, the next onSizeChanged call is skipped instead of applied, and that call clears
     * the flag; it is set on switching to the blur tab.
     */
    boolean skipStrokeUpdate=false;
    /**
     * Same one-shot skip as skipStrokeUpdate, for the next onHardnessChanged call.
     */
    boolean skipBlurUpdate=false;
    private EraserCallback callback;
    /**
     * Compared with equals in createEraserView and on save, so it must be non-null before
     * onCreateView runs.
     */
    String mode;
    private FragmentActivity activity;
    private Context context;
    private ImageButton backButton;
    private ImageButton saveButton;
    private LinearLayout toggleLayout;
    private View rootView;
    /**
     * Read only when saving in "eraser_sticker" mode, so it must be set before that save click.
     */
    Sticker sticker;
    /** Maps the base, as it was handed in, onto the eraser's scaled base and mask. */
    private Matrix canvasMatrix = new Matrix();

    private BrushPanel brushPanel;
    private BrushPanel.BrushPanelListener brushListener;
    private BlurSeekFragment blurFragment;
    BlurSeekFragment.BlurChangeListener blurListener;

    TabLayout tabLayout;
    int[] selectedIcons = TabStyler.selectedIcons;
    int[] unselectedIcons = TabStyler.normalIcons;
    /**
     * Needs brushListener and blurListener already built, since each panel takes its listener
     * here. It also reads the stored size and hardness, so context must be set first. It starts
     * with the brush panel shown and tab 0 marked selected.
     */
    private void setupTabs(TabLayout tabLayout){
        int strokeWidth = readSetting(0);
        int shadowRadius = readSetting(1);
        brushPanel = BrushPanel.newInstance(strokeWidth, shadowRadius);
        brushPanel.setListener(brushListener);

        blurFragment = new BlurSeekFragment();
        blurFragment.setProgressValue(100);
        blurFragment.setListener(blurListener);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Both icon arrays are indexed by tab.getPosition(), so each needs one entry per
                // tab.
                tab.setIcon(unselectedIcons[tab.getPosition()]);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.setIcon(selectedIcons[tab.getPosition()]);
                if (tab.getPosition()==0){
                    eraserView.setRestore(false);
                    showFragment(brushPanel);
                }else{
                    showFragment(blurFragment);
                    skipStrokeUpdate=true;
                    skipBlurUpdate =true;
                }
                // A brush preview left on the canvas is removed whenever the tab changes.
                removeOwnPreview();
            }
        });

        showFragment(brushPanel);
        TabStyler.setupTabs(unselectedIcons,selectedIcons,tabLayout);
        // Initial icons are set directly because the listener only changes icons when a tab is
        // selected or unselected.
        tabLayout.getTabAt(0).setIcon(selectedIcons[0]);
        tabLayout.getTabAt(1).setIcon(unselectedIcons[1]);
    }

    public interface EraserCallback {
        void onSave(Bitmap bitmap);
        void onDismiss();
    }

    /**
     * The "mode" key is read back in onCreate. The values checked later are "blur" and
     * "eraser_sticker"; anything else takes the overlay path.
     */
    public static BlurEraserFragment newInstance(String mode) {
        BlurEraserFragment fragment = new BlurEraserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback = null;
        rootView = null;
        // The panel shown in R.id.content lives in the activity's fragment manager: it goes with
        // the eraser, or the activity would bring it back without its listener.
        Fragment panel = getActivity().getSupportFragmentManager().findFragmentByTag("fragmentBlur");
        if (panel != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(panel)
                    .commitAllowingStateLoss();
        }
        eraserView.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields the string "null", which matches neither checked mode.
            mode = this.getArguments().getString("mode", "null");
        }
        if (activity == null)
            this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_blur_eraser, container, false);
        // context must be set before bindViews, because setupTabs reads the stored settings
        // through it.
        this.context = container.getContext();
        bindViews();
        setupClickListeners();
        // Runs last: it scales baseBitmap and builds the EraserView, which needs brushPanel from
        // bindViews. baseBitmap must already be set through setBaseBitmap.
        scaleBitmaps();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (activity == null)
            this.activity = getActivity();
    }
    /**
     * The panel goes into R.id.content of the activity's fragment manager under the tag
     * "fragmentBlur", the tag onDestroy looks up; replace swaps out whichever panel was there.
     */
    public void showFragment(Fragment fragment){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment, "fragmentBlur");
        transaction.commit();
    }

    /**
     * Builds the view on the already scaled baseBitmap: "blur" mode uses the base alone, and any
     * other mode pairs it with overlayBitmap. The view reports undo state to brushPanel,
     * brushPanel's undo button drives the view, and the view starts with the stored size and
     * hardness.
     */
    private void createEraserView() {
        if (mode.equals("blur")){
            eraserView = new EraserView(getContext(), baseBitmap, true);
        }else{
            eraserView = new EraserView(getContext(), baseBitmap, overlayBitmap);
        }
        eraserView.setOnUndoStateListener(brushPanel);
        eraserView.setStrokeWidth(readSetting(0));
        eraserView.setBlurRadius(readSetting(1));
        brushPanel.setOnUndoClick(eraserView.getOnUndoClick());
        addCanvasView(eraserView);
    }

    public void setBaseBitmap(Bitmap baseBitmap){
        this.baseBitmap = baseBitmap;
    }

    public void setCallback(EraserCallback listener){
        this.callback = listener;
    }

    /**
     * Reports onDismiss; saving goes through the save button.
     */
    public void notifyDismiss(){
        this.callback.onDismiss();
    }

    private void setupClickListeners(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap result;
                if (mode.equals("eraser_sticker")){
                    // The mask is drawn through the inverse of canvasMatrix into a bitmap of the
                    // sticker's size.
                    Bitmap mask = eraserView.getMaskBitmap();

                    Bitmap stickerBitmap =  sticker.getSavedStickerBitmap();

                    Matrix inverted = new Matrix();
                    canvasMatrix.invert(inverted);

                    Bitmap stickerCopy = Bitmap.createBitmap(stickerBitmap.getWidth() ,stickerBitmap.getHeight(),stickerBitmap.getConfig());
                    Canvas canvasSticker = new Canvas(stickerCopy);
                    canvasSticker.setMatrix(inverted);
                    canvasSticker.drawBitmap(mask, 0, 0 , null);

                    // The sticker is drawn with SRC_IN over the mapped mask, so its pixels stay
                    // only where the mask has alpha and the rest turns transparent.
                    result =  Bitmap.createBitmap(stickerCopy.getWidth() ,stickerCopy.getHeight(),stickerCopy.getConfig());
                    Canvas canvasResult = new Canvas(result);
                    canvasResult.drawBitmap(stickerCopy, 0f, 0f, null);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    paint.setAntiAlias(true);
                    canvasResult.drawBitmap(sticker.getSavedStickerBitmap(), 0, 0 , paint);

                    // Only the intermediate copy is recycled; result holds its own pixels and goes
                    // to the callback.
                    stickerCopy.recycle();

                }else{
                    // Other modes skip the mapping and pass on the bitmap the eraser view returns.
                    result = eraserView.getOriginalBitmap();
                }
                callback.onSave(result);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDismiss();
            }
        });
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("toggle-broadcastintent");
                // Flips the view between modes 1 and 2; the broadcast carries isToggle true when
                // mode 2 is entered and false otherwise. Nothing is sent if the activity was not
                // captured.
                if (eraserView.getMode() == 1){
                    eraserView.setMode(2);
                    intent.putExtra("isToggle", true);
                } else {
                    eraserView.setMode(1);
                    intent.putExtra("isToggle", false);
                }
                if (activity != null)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });

    }

    /**
     * Must run before setupTabs, which hands these listeners to the panels. Size and hardness
     * changes update the view, persist the value and show a preview bitmap on the canvas, and
     * onPreviewDone or onPreviewClosed takes that preview down.
     */
    private void createListeners(){
        brushListener = new BrushPanel.BrushPanelListener() {
            @Override
            public void onHardnessChanged(int value) {
                // blur value
                if (!skipBlurUpdate) {
                    eraserView.setBlurRadius(value);
                    saveSetting(1, value);
                    updatePreview(1,value);
                }else {
                    skipBlurUpdate = false;
                }
            }

            @Override
            public void onSizeChanged(int value) {
                // size value
                if (!skipStrokeUpdate) {
                    eraserView.setStrokeWidth(value);
                    saveSetting(0, value);
                    updatePreview(0, value);
                } else {
                    skipStrokeUpdate = false;
                }
            }

            @Override
            public void onZoomStateChanged(boolean value) {
                eraserView.setStateZoom(value);
            }

            @Override
            public void onTabChanged(TabType tabType) {
            }

            @Override
            public void onPreviewDone() {
                removeCanvasView(previewImage);
            }

            @Override
            public void onRestoreMode() {
                eraserView.setRestore(true);
            }

            @Override
            public void onEraseMode() {
                eraserView.setRestore(false);
            }

            @Override
            public void onPreviewClosed() {
                removeCanvasView(previewImage);
            }
        };

        blurListener = new BlurSeekFragment.BlurChangeListener() {
            @Override
            public void onBlurChanged(int value) {
                // Blur amount from the seek bar goes straight to the view and is not persisted.
                eraserView.setBlurBitmap(value);
            }
        };
    }



    /**
     * Type 0 previews size with a plain dot, and any other type previews hardness with a
     * soft-edged brush. The old preview is removed before the new one is added, so previewImage is
     * never added twice.
     */
    private void updatePreview(int type, int value) {
        removeCanvasView(previewImage);
        Bitmap b;
        switch (type) {
            case 0:
                b = createDotBitmap(value);
                break;
            default:
                b = createBrushBitmap(value);
                break;
        }
        previewImage.setImageBitmap(b);
        addCanvasView(previewImage);
    }

    private void addCanvasView(View v){
        canvasLayout.addView(v);
    }

    private void removeCanvasView(View v){
        canvasLayout.removeView(v);
    }

    /**
     * Unlike removeCanvasView, this removes previewImage only when it is currently a child of
     * canvasLayout.
     */
    private void removeOwnPreview(){
        for (int i = 0; i < canvasLayout.getChildCount(); i++){
            View view = canvasLayout.getChildAt(i);
            if (view == previewImage)
                removeCanvasView(previewImage);
        }
    }

    private void saveSetting(int type, int value) {
        // Type 0 writes "size"; any other type writes "hardness". apply writes asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (type == 0) {
            editor.putInt("size", value);
        } else {
            editor.putInt("hardness", value);
        }
        editor.apply();
    }

    private int readSetting(int type) {
        SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        if (type == 0) {
            // Both values fall back to 50 when never saved.
            return prefs.getInt("size", 50);
        } else {
            return prefs.getInt("hardness", 50);
        }
    }

    private void bindViews(){
        final TextView headerText = rootView.findViewById(R.id.textView_header);
        contentFrame = rootView.findViewById(R.id.content);
        backButton = rootView.findViewById(R.id.btnBack);
        saveButton = rootView.findViewById(R.id.btnSave);

        canvasLayout = rootView.findViewById(R.id.linear);
        previewImage = rootView.findViewById(R.id.copedImage);

        tabLayout = rootView.findViewById(R.id.tablayout_cut);
        toggleLayout = rootView.findViewById(R.id.btn_toggle);

        createListeners();
        setupTabs(tabLayout);


        // Runs once after the first layout, when the heights below are known, and unregisters
        // itself first so later layouts don't refit. Example: a 1080x1920 display with 600 px of
        // frame, tabs and header leaves 1320 px. A 1080x1620 base exceeds that, so scale =
        // 1320/1620 ≈ 0.815 and translateX = (1080 − 880)/2 = 100, centering it horizontally.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    contentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int viewWidth= getActivity().getWindowManager().getDefaultDisplay().getWidth();
                int viewHeight= getActivity().getWindowManager().getDefaultDisplay().getHeight();
                int contentFrameHeight = contentFrame.getHeight();
                int tabLayoutHeight = tabLayout.getHeight();
                int headerHeight = headerText.getHeight();


                int actualHeight = viewHeight - contentFrameHeight - tabLayoutHeight - headerHeight;
                int bitmapViewHeight = baseBitmap.getHeight();
                if (bitmapViewHeight>actualHeight){
                    float scale = (float)actualHeight/(bitmapViewHeight);
                    eraserView.setScale(scale);
                    float translateX = ((viewWidth - (baseBitmap.getWidth()*scale))/2.0F);
                    eraserView.setTranslate(translateX);
                }else {
                    // A base that fits is moved down by half the leftover height instead.
                    float offsetY = calculateOffset();
                    eraserView.setCanvasMatrix(offsetY);
                }
            }
        });
    }

    /**
     * Returns half the height left after the tabs, panel, header and base bitmap; e.g. 1920 − 600
     * − 1000 = 320 gives 160.
     */
    private float calculateOffset(){
        int totalHeight = tabLayout.getHeight()+
                contentFrame.getHeight()+
                rootView.findViewById(R.id.pip_header_cut).getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        int pipHeight = baseBitmap.getHeight();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int remainingHeight = (height - totalHeight - pipHeight);

        // halved in integer arithmetic before widening to float
        return remainingHeight/2;
    }



    /**
     * Maps hardness progress to a ring radius: pro = progress/2, set to 4 when below 1, plus 50.
     * Progress 0 or 1 gives 54, and 2 to 100 gives 51 to 100. With progress 40 and a stored size
     * of 50: pro = 70, rs = 0.03, size = 100, half = 50, rb = 48.5.
     */
    public Bitmap createBrushBitmap(int progress) {
        int pro = progress / 2;
        if (pro < 1) {
            pro = 4;
        }
        pro += 50;
        float rs = (100 - pro) * 0.001f;
        int size = readSetting(0) * 2;
        int half = size / 2;
        float rb = half - (rs * half);

        Bitmap brush = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(brush);
        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(half, half, rb, p);

        Bitmap image1 = Bitmap.createBitmap(brush.getWidth(), brush.getHeight(), brush.getConfig());
        Canvas canvas2 = new Canvas(image1);

        Path path = new Path();
        path.addCircle(half, half, rb, Path.Direction.CW);

        canvas2.drawBitmap(brush, 0f, 0f, null);
        // The stroke uses DST_IN with alpha 0, so it clears the filled circle under the stroke,
        // and its blur mask spreads that clearing into a soft edge.
        canvas2.drawPath(path, createBrushPaint(pro));

        // Also persists the raw progress as hardness.
        saveSetting(1,progress);
        return image1;
    }

    /**
     * Blur radius is strokeWidth × (100 − progress) × 1.8 / 200, so stroke 50 and progress 70 give
     * 13.5. At 100 or above the radius would be zero or less, so no mask filter is set.
     */
    private Paint createBrushPaint(int progress) {
        int strokeWidth = readSetting(0);
        Paint brush = new Paint();
        brush.setAlpha(0);
        brush.setAntiAlias(true);
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeJoin(Paint.Join.ROUND);

        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeWidth(strokeWidth);
        brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (progress < 100 && progress > 0) {
            if (progress > 0) {
                brush.setMaskFilter(new BlurMaskFilter(strokeWidth * (100 - (progress)) * 1.8f / 200.0f, BlurMaskFilter.Blur.NORMAL));
            } else {
                brush.setMaskFilter(new BlurMaskFilter(strokeWidth * 1.8f / 2.0f, BlurMaskFilter.Blur.NORMAL));
            }
        } else {
            brush.setMaskFilter(null);
        }
        return brush;
    }

    /**
     * Sizes below 5 are raised to 5. The bitmap side is progress + 10, leaving 5 px around a
     * circle of diameter progress, so 30 gives a 40x40 bitmap with radius 15. The clamped value is
     * the one persisted.
     */
    public Bitmap createDotBitmap(int progress) {
        if (progress < 5)
            progress = 5;
        int b = progress + 10;
        Bitmap dot = Bitmap.createBitmap(b, b, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dot);

        Paint p = new Paint();
        p.setStrokeWidth(5);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(dot.getWidth() / 2.0f, dot.getHeight() / 2.0f, progress / 2.0f, p);
        saveSetting(0, progress);
        return dot;
    }

    /**
     * Scales the base to the display width, keeping its aspect ratio, and records that scale in
     * canvasMatrix for the sticker save. Example: 2000x1500 on a 1080-wide display gives 1080x810
     * and a scale of 0.54 both ways. overlayBitmap, when present, is scaled to the same width by
     * its own ratio before the eraser view is created.
     */
    private void scaleBitmaps(){
        int srcWidth = baseBitmap.getWidth();
        int srcHeight = baseBitmap.getHeight();
        double srcRatio = (srcWidth/(double)srcHeight);
        int newWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int newHeight = (int) (newWidth /srcRatio);
        canvasMatrix.setScale(newWidth / (float) srcWidth, newHeight / (float) srcHeight);
        baseBitmap = Bitmap.createScaledBitmap(baseBitmap,newWidth,newHeight,false);

        if (overlayBitmap != null){
            srcWidth = overlayBitmap.getWidth();
            srcHeight = overlayBitmap.getHeight();
            srcRatio = (srcWidth/(double)srcHeight);
            newWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            newHeight = (int) (newWidth /srcRatio);
            overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap,newWidth,newHeight,false);
        }

        createEraserView();
    }

}
