/*
 * Runs a full-screen editor that places one photo on a square or photo-shaped canvas over a
 * background, which can be a flat colour, a tiled pattern, a blurred copy, or a blurred copy with
 * nested cascade frames. SquareImageView draws the layers and moves the photo through imageMatrix
 * on drag, pinch, rotate and button transforms, and sticker and text views in stickerContainer
 * follow that matrix through applyMatrixToStickers. Footer clicks go through myClickHandler to
 * switchPanel, which flips the ViewFlipper and highlights a footer button. The effect, crop and
 * blur-eraser fragments are found or added by tag and report back through listeners that replace
 * the shared originalBitmap. SaveTask renders the same layers off-screen, writes a JPEG, then
 * finishes, shares or opens SaveActivity; onCreate must set originalBitmap before SquareImageView
 * is built, because the constructor reads its size.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import angle.wings.photo.effects.R;

import app.editor.core.lib.base.adapter.HairColorAdapter;
import app.editor.core.lib.base.adapter.PatternAdapter;
import app.editor.core.lib.base.ads.AdCallback;
import app.editor.core.lib.base.ads.AdManager;
import app.editor.core.lib.base.ads.AdSizes;
import app.blur.BlurEraserFragment;
import app.editor.core.lib.base.common.BaseAsyncTask;
import app.editor.core.lib.base.common.PurchaseHelper;
import app.crop.CropEditorFragment;
import app.editor.core.lib.base.data.ColorPalette;
import app.editor.core.lib.base.data.StoragePaths;
import app.editor.core.lib.base.pattern.PatternDownloader;
import app.editor.core.lib.base.picker.BitmapLoader;
import app.editor.core.lib.base.picker.ImagePicker;
import app.editor.core.lib.base.util.LaunchCounter;
import app.editor.core.lib.base.util.UriUtils;

import com.bramerel.collage.musically.grid.canvas.DecorateData;
import com.bramerel.collage.musically.grid.canvas.DecorateTextView;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.FontNames;
import com.bramerel.collage.musically.grid.canvas.TextData;
import com.bramerel.collage.musically.grid.canvas.TransformMatrix;
import com.bramerel.collage.musically.grid.collage.CollageUtils;
import com.bramerel.collage.musically.grid.collage.RotationGestureDetector;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.bramerel.collage.musically.grid.squareartlibrary.BlurProcessor;
import com.bramerel.collage.musically.grid.squareartlibrary.SquareEffectFragment;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerData;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerGridHelper;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerItem;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.collage.musically.grid.stickerlibrary.eraser.EraserSettingDialog;
import com.bramerel.collage.musically.grid.stickerlibrary.eraser.EraserView;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@TargetApi(11)
public class SquareArtActivity extends FragmentActivity {
    /**
     * Indexed by footer button index in setSelectedTool, in the same order as footerButtons. A
     * button that loses selection gets its icon from this array and one that gains it gets
     * toolIcons, so both arrays need exactly eight entries. Entries 2 and 4 use the same drawable.
     */
    private static final int[] pinkToolIcons = {R.drawable.square_tools_pink,
            R.drawable.background_icon_pink,
            R.drawable.collage_blur_pink, R.drawable.lib_frame_pink,
            R.drawable.collage_blur_pink,
            R.drawable.collage_adjustment_pink,
            R.drawable.collage_cascade_pink,
            R.drawable.ic_background_pink};
    private static final int[] toolIcons = {R.drawable.square_tools,
            R.drawable.background_icon, R.drawable.collage_blur,
            R.drawable.lib_frame, R.drawable.collage_blur,
            R.drawable.collage_adjustment,
            R.drawable.collage_cascade, R.drawable.ic_background};
    SquareImageView imageView;
    ViewFlipper viewFlipper;
    RecyclerView colorRecyclerView;
    FrameLayout stickerContainer;
    TextView blurTextView;
    SeekBar blurSeekBar;
    SeekBar cascadeBlurSeekBar;
    SeekBar cascadeNumberSeekBar;
    View dividerView;
    Button[] footerButtons;
    RelativeLayout noCropLayout;
    PatternDownloader patternDownloader;
    /**
     * Set in onCreate to 92 dp in pixels and added to the view's offsetY, so the canvas starts
     * below the header; bottomOffset (140 dp) is subtracted from the screen height to get the
     * view's usable height.
     */
    float topOffset;
    float bottomOffset;
    /**
     * Last index passed to setSelectedTool, including -1; handleToolExit reads it to decide
     * whether leaving the effect fragment returns to the default panel.
     */
    int currentTool = 0;
    /**
     * saveCode, instagramCode and shareCode are the values handed to SaveTask.execute, and
     * onPostExecute compares against them to choose finish, single-app share or SaveActivity, so
     * they must stay distinct.
     */
    int saveCode = 4;
    int instagramCode = 5;
    int shareCode = 3;
    int backgroundColor;
    int highlightColor;
    Button screenModeButton;
    /**
     * activity, fragmentActivity and context are all this activity, kept as fields so anonymous
     * and inner classes can pass it without qualifying the outer class.
     */
    Activity activity = this;
    FragmentActivity fragmentActivity = this;
    boolean isOverlayActive = false;
    FontNames textHandler;
    /**
     * Both ids name the same sticker grid container; one is handed to the sticker grid helper and
     * the other to the text editor and its saved-state calls.
     */
    int gridFragmentId = R.id.sticker_grid_fragment_container;
    int gridContainerId = R.id.sticker_grid_fragment_container;
    StickerGridHelper stickerHandler;
    Context context = this;
    private LinearLayout colorContainer;
    /**
     * Footer index currently drawn highlighted, or -1 for none; setSelectedTool uses it to restore
     * the old button's style before highlighting the new one.
     */
    private int selectedTool = -1;
    private RecyclerView patternRecycler;
    private SquareEffectFragment libraryFragment;
    private AdManager adManager = new AdManager();
    /**
     * Used for the cut flow: onActivityResult hands request 2407 data to it, and its callback
     * starts CutActivity with the resolved path.
     */
    private ImagePicker imagePicker = new ImagePicker(this);
    /**
     * Replaced with a new picker each time the gallery item of the cut pattern list is tapped;
     * request 2607 data is passed to whichever instance is current.
     */
    private ImagePicker galleryPicker;
    private ScaleGestureDetector scaleDetector;
    private AlertDialog dialog;
    private LinearLayout squareSpaceLayout;
    private String[] cutFolders;
    /**
     * True while the cut pattern list shows one thumbnail per asset folder plus the gallery item;
     * false once a folder is opened, after which taps load that folder's images as the photo. The
     * back view's click sets it true again.
     */
    private boolean firstLoad = true;
    /**
     * Read from the picked file with CollageUtils.getOrientation in onActivityResult; the gallery
     * callback rotates by it and the cut flow passes it to CutActivity. It keeps its previous
     * value when a result has no data URI or the read fails.
     */
    private int imageOrientation = 0;
    private int orientation;
    private Bitmap originalBitmap;
    private LinearLayout hairColorLayout;
    private GPUImage gpuImage;
    private HairColorAdapter hairColorAdapter;
    /**
     * Colour layer built by the latest applyColorFilter call; only the newest one is kept here,
     * and onDestroy recycles it.
     */
    private Bitmap filterBitmap;
    private ImageView loadingView;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    private CropEditorFragment cropFragment;
    /**
     * Both outcomes remove the crop fragment in a fresh transaction; apply also crops the view's
     * photo first.
     */
    private CropEditorFragment.CropListener cropCallback = new CropEditorFragment.CropListener() {
        @Override
        public void onCropCancel() {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(cropFragment);
            fragmentTransaction.commit();
        }

        @Override
        public void onCropApply(int imageWidth, int imageHeight, int targetWidth, int targetHeight) {
            // cropBitmap treats these four values as startX, startY, endX and endY of the crop.
            // The fragment's source reference is cleared only afterwards, since cropBitmap may
            // recycle the bitmap the fragment was given.
            imageView.cropBitmap(imageWidth, imageHeight, targetWidth, targetHeight);
            cropFragment.setSourceBitmap(null);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(cropFragment);
            fragmentTransaction.commit();
        }
    };
    private PatternAdapter patternAdapter;
    private FrameLayout stickerEditLayout;
    private FrameLayout eraserLayout;
    private LinearLayout stickerEditOptions;
    private LinearLayout eraserOptions;
    private LinearLayout transparentOptions;
    private RelativeLayout motionBlurOptions;
    private LinearLayout blurOptions;
    private RelativeLayout focalZoomOptions;
    private SeekBar opacitySeekBar;
    private SeekBar motionBlurDistanceSeekBar;
    private SeekBar motionBlurAngleSeekBar;
    private SeekBar focalZoomHorizontalSeekBar;
    private SeekBar focalZoomVerticalSeekBar;
    private SeekBar stickerBlurSeekBar;
    private EraserView eraserView;
    private StickerView selectedSticker;
    /**
     * One listener serves every seek bar in the screen and dispatches on the bar's id.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new BlurSeekBarListener();
    private BlurEraserFragment blurFragment;
    /**
     * Mirrors the eraser view's undo and redo availability onto the two eraser buttons; showEraser
     * starts both disabled.
     */
    private EraserView.UndoRedoListener eraseCallback = new EraserView.UndoRedoListener() {
        @Override
        public void onUndoDisabled() {
            findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }

        @Override
        public void onRedoEnabled() {
            findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoDisabled() {
            findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }

        @Override
        public void onUndoEnabled() {
            findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }
    };
    /**
     * When a sticker enters edit mode the flipper returns to the default panel, the edit layout
     * shows only the main option row, and the colour list is synced to that sticker's stored
     * colour index.
     */
    private StickerView.EditModeListener stickerCallback = new StickerView.EditModeListener() {
        @Override
        public void onEditModeStarted(StickerView view) {
            switchPanel(6);
            hairColorLayout.setVisibility(View.GONE);
            selectedSticker = view;
            stickerEditLayout.setVisibility(View.VISIBLE);
            stickerEditOptions.setVisibility(View.VISIBLE);
            eraserOptions.setVisibility(View.GONE);
            transparentOptions.setVisibility(View.GONE);
            motionBlurOptions.setVisibility(View.GONE);
            blurOptions.setVisibility(View.GONE);
            focalZoomOptions.setVisibility(View.GONE);
            refreshHairColorSelection();
            stickerEditLayout.bringToFront();
        }

        @Override
        public void onEditModeEnded(StickerView newCurrentEditor) {
            // Clearing selectedSticker here is what makes the seek bar and colour callbacks stop
            // acting on a sticker.
            selectedSticker = null;
            stickerEditLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Saving replaces the photo through SquareImageView.setBitmap, which also drops any effect
     * overlay; both outcomes remove the fragment.
     */
    BlurEraserFragment.EraserCallback blurCallback = new BlurEraserFragment.EraserCallback() {
        @Override
        public void onDismiss() {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(blurFragment);
            fragmentTransaction.commit();
        }

        @Override
        public void onSave(Bitmap resultBitmap) {
            imageView.setBitmap(resultBitmap);
            blurFragment.setBaseBitmap(null);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(blurFragment);
            fragmentTransaction.commit();
        }
    };

    static {
        // Loaded once when the class is initialised; the photofilters Filter.processFilter call in
        // applyColorFilter runs native code from this library.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Returns null when the asset cannot be opened or decoded; the stream is closed in every case.
     */
    private Bitmap loadAssetBitmap(String path) {
        AssetManager assetManager = context.getAssets();
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Rebuilds the blurred background from the view's current patternIndex with cascade off (mode
     * 1), recomputes the layout for the photo's new size, redraws, then asks CollageUtils to free
     * memory. Call it after setSourceBitmap so the layout uses the new width and height.
     */
    private void refreshImage(int variationIndex, Bitmap variationBitmap, Bitmap tempBitmap) {
        if (this.imageView != null) {
            this.imageView.updateBlur(this.imageView.patternIndex, false);
            this.imageView.updateLayout();
            this.imageView.invalidate();
        }
        CollageUtils.releaseMemory(context);
    }

    /**
     * The same bitmap becomes photo, overlay and blur source at once; refreshImage then replaces
     * blurBitmap with a real blur. The view's width and height are updated here so the following
     * updateLayout fits the new image.
     */
    private void setSourceBitmap(Bitmap bitmap) {
        this.originalBitmap = bitmap;
        this.libraryFragment.setBitmap(bitmap);
        this.imageView.overlayBitmap = bitmap;
        this.imageView.blurBitmap = bitmap;
        this.imageView.imageWidth = this.originalBitmap.getWidth();
        this.imageView.imageHeight = this.originalBitmap.getHeight();
    }

    /**
     * Every sticker gets remove and scale handle bitmaps and the shared edit-mode listener. Only
     * stickers returned from CutActivity are positioned by CollageUtils.placeSticker; the one
     * added at start-up keeps its default placement. A null bitmap only shows an error toast.
     */
    private void addSticker(Bitmap stickerBitmap, boolean fromCutScreen) {
        if (stickerBitmap != null) {
            Bitmap deleteBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
            Bitmap scaleBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
            StickerView stickerView = new StickerView(SquareArtActivity.this, stickerBitmap, null, deleteBitmap, scaleBitmap, -1, null);

            stickerView.setTextAndStickerSelectedListener(StickerGridHelper.getSelectedListener(stickerContainer));
            stickerView.setStickerViewEditModeListener(stickerCallback);
            if (fromCutScreen)
                CollageUtils.placeSticker(stickerView, stickerContainer);

            stickerContainer.addView(stickerView);
        } else {
            Toast.makeText(this, getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A two-level list. While firstLoad is set, position 0 is the gallery item that
     * setupPatternList prepended and position n opens cutFolders[n - 1], e.g. position 3 opens the
     * third folder. After a folder is open, each tap decodes that asset image and makes it the
     * photo.
     */
    private void onPatternSelected(StickerItem item, int position) {
        if (firstLoad) {
            if (position == 0) {
                galleryPicker = new ImagePicker(this);
                galleryPicker.setCallback(new ImagePicker.Callback() {
                    @Override
                    public void onImageReady() {

                        patternAdapter.setSelectedPosition(0);
                        try {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inMutable = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(galleryPicker.imagePath, op);
                            // Gallery images wider than 1500 px are scaled down by CollageUtils
                            // before being rotated by the orientation read in onActivityResult.
                            if (bitmap.getWidth() > 1500) {
                                bitmap = CollageUtils.scaleDown(bitmap);
                            }
                            bitmap = CollageUtils.rotate(bitmap, imageOrientation);
                            setSourceBitmap(bitmap);
                            refreshImage(-1, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // onActivityResult routes request 2607 to galleryPicker, whose callback above then
                // decodes and installs the file.
                pickImage(2607);
            } else {
                firstLoad = false;
                setupPatternList(loadCutPatterns(cutFolders[(position - 1)]), false);
            }
        } else {
            setSourceBitmap(loadAssetBitmap(item.getPath()));
            patternAdapter.setSelectedPosition(position);
            refreshImage(position, null, null);
        }
    }

    /**
     * Builds a new adapter on every call. With firstAddGalleryIcon the gallery item is inserted at
     * index 0, shifting every other index by one, which onPatternSelected accounts for with
     * position - 1.
     */
    private void setupPatternList(List<StickerItem> stickers, boolean firstAddGalleryIcon) {

        if (firstAddGalleryIcon) {
            stickers.add(0, new StickerItem(R.drawable.add_photo));
        }
        patternAdapter = new PatternAdapter(stickers, this, R.layout.item_overlay_pattern);
        patternAdapter.setMultiSelect(false);
        patternAdapter.setHighlightSelected(true);
        patternAdapter.setOnItemClickListener(new PatternAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(StickerItem item, int position) {
                onPatternSelected(item, position);
            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(SquareArtActivity.this, R.anim.layout_animation_fall_down);

        patternRecycler = findViewById(R.id.recyclerView_pattern_cut);
        patternRecycler.setLayoutManager(mLayoutManager);

        // The fall-down layout animation is set only when listing a folder's images, not for the
        // folder list.
        if (!firstLoad) {
            patternRecycler.setLayoutAnimation(controller);
        }
        patternRecycler.setAdapter(patternAdapter);
        patternRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * No-op when no eraser is open, which lets myClickHandler call it on every click. Passing true
     * commits the erased bitmap and clears the sticker's effects; either way the sticker's alpha
     * is restored from the eraser view, because showEraser set it to 0.
     */
    private void closeEraser(boolean result) {
        if (eraserView == null) {
            return;
        }
        if (result) {
            selectedSticker.setStickerSource(eraserView.getSourceBitmap());
            selectedSticker.setEffects(0, 0, 0, 0, 0);
        }
        selectedSticker.setBitmapAlpha(eraserView.getBitmapAlpha());
        eraserLayout.removeView(eraserView);
        eraserView = null;
        eraserOptions.setVisibility(View.GONE);
        stickerEditOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Lists assets under cut/<id> and builds one item per file path; on an IOException it returns
     * whatever was collected, possibly nothing. It makes loadingView visible, which in tab 2 is
     * the view whose click returns to the folder list.
     */
    private List<StickerItem> loadCutPatterns(String id) {
        final List<StickerItem> stickers = new ArrayList<>();
        loadingView.setVisibility(View.VISIBLE);
        try {
            String path = "cut/" + id;
            String[] stickersList = getAssets().list(path);

            for (String s : stickersList) {
                stickers.add(new StickerItem("cut/" + id + "/" + s));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return stickers;
    }

    /**
     * Maps seek bar progress to a blur radius: progress / 4 clamped to 0..25, e.g. 61 gives 15.25
     * and 120 gives 25. blurToProgress is the inverse.
     */
    private float progressToBlur(int progress) {
        float blurValue = progress / 4f;
        if (blurValue > 25) {
            blurValue = 25;
        }
        if (blurValue < 0) {
            blurValue = 0;
        }
        return blurValue;
    }

    /**
     * Inverse of progressToBlur for showing a sticker's stored blur: 10 gives 40, and anything at
     * or above 25 gives 100.
     */
    private int blurToProgress(int blur) {
        if (blur >= 25) {
            return 100;
        } else if (blur <= 0) {
            return 0;
        }
        return blur * 4;
    }

    /**
     * Looks the eight footer buttons up on first use. The previously selected button is restored
     * to the footer background, pink icon and dim text, then the new one gets the red background,
     * plain icon and white text. Passing -1 only clears the highlight.
     */
    private void setSelectedTool(int buttonIndex) {

        currentTool = buttonIndex;
        if (footerButtons == null) {
            footerButtons = new Button[8];
            footerButtons[0] = findViewById(R.id.button_square_layout);
            footerButtons[1] = findViewById(R.id.button_square_background);
            footerButtons[2] = findViewById(R.id.button_square_blur);
            footerButtons[3] = findViewById(R.id.button_square_frame);
            footerButtons[4] = findViewById(R.id.button_square_fx);
            footerButtons[5] = findViewById(R.id.button_square_adj);
            footerButtons[6] = findViewById(R.id.button_square_cascade);
            footerButtons[7] = findViewById(R.id.button_pip);
        }

        if (selectedTool >= 0) {
            Button button = footerButtons[selectedTool];
            button.setBackgroundResource(R.drawable.collage_footer_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, pinkToolIcons[selectedTool]), null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        if (buttonIndex >= 0) {
            Button button = footerButtons[buttonIndex];
            button.setBackgroundResource(R.color.red_main);
            button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, toolIcons[buttonIndex]), null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        selectedTool = buttonIndex;
    }

    /**
     * Reuses a fragment found by tag, as after recreation, but binds the callback and base bitmap
     * again in both branches because neither travels in the arguments. The base is the effect
     * overlay while it is alive, otherwise the original photo, so erasing starts from what is on
     * screen.
     */
    private void showBlurFragment() {
        FrameLayout container = findViewById(R.id.blur_fragment_container);
        container.bringToFront();
        blurFragment = (BlurEraserFragment) getSupportFragmentManager().findFragmentByTag("blur_fragment");
        if (blurFragment == null) {
            blurFragment = BlurEraserFragment.newInstance("blur");
            blurFragment.setCallback(blurCallback);
            Bitmap backupBitmap = imageView.overlayBitmap;
            if (backupBitmap != null && !backupBitmap.isRecycled()) {
                backupBitmap = imageView.overlayBitmap;
            } else {
                backupBitmap = originalBitmap;
            }
            blurFragment.setBaseBitmap(backupBitmap);
            // Arguments are the launching intent's extras plus mode "blur".
            Bundle bundle = getIntent().getExtras();
            bundle.putString("mode", "blur");
            blurFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.blur_fragment_container, blurFragment, "blur_fragment");
            // commitAllowingStateLoss lets this run even after the activity's state has been
            // saved; such an add can be lost if the activity is then recreated.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            blurFragment.setCallback(blurCallback);
            Bitmap backupBitmap = imageView.overlayBitmap;
            if (backupBitmap != null && !backupBitmap.isRecycled()) {
                backupBitmap = imageView.overlayBitmap;
            } else {
                backupBitmap = originalBitmap;
            }
            blurFragment.setBaseBitmap(backupBitmap);
        }
    }

    /**
     * Yes saves with saveCode, after which SaveTask finishes the activity; No only dismisses; the
     * neutral button finishes without saving.
     */
    private void showCancelDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(R.string.square_lib_save_message);
        b.setCancelable(true);
        b.setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SaveTask().execute(saveCode);
            }
        });
        b.setNegativeButton(getString(R.string.negative_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.setNeutralButton(R.string.square_lib_save_no, new ExitDialogListener());
        this.dialog = b.create();
        this.dialog.show();
    }

    /**
     * Returns to the default panel only when the last selected footer index is 3 or 4 and the
     * effect fragment reports mode 0 or 1; otherwise the effect panel stays open.
     */
    private void handleToolExit() {
        int libraryMode = libraryFragment.getEffectMode();
        if (currentTool == 4 || currentTool == 3) {
            if (libraryMode == 0 || libraryMode == 1) {
                resetPanel();
            }
        }
    }

    /**
     * Requires a selected sticker. Its own alpha is set to 0 so only the eraser view's copy shows
     * while erasing, and undo and redo start disabled until eraseCallback enables them.
     */
    private void showEraser() {
        eraserView = new EraserView(this, selectedSticker);
        eraserView.setUndoRedoStageChangeListener(eraseCallback);
        eraserLayout.addView(eraserView);

        selectedSticker.setBitmapAlpha(0);
        eraserOptions.setVisibility(View.VISIBLE);
        stickerEditOptions.setVisibility(View.GONE);

        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
    }

    /**
     * Returns the first file of the first listed folder under cut, since the return sits inside
     * the loop. Yields null when the cut folder is missing or empty, or when the first folder is
     * empty, because the index error is caught by the outer handler.
     */
    private String firstCutImagePath() {
        try {
            cutFolders = getAssets().list("cut");
            if (cutFolders != null && cutFolders.length > 0) {
                for (int i = 0; i < cutFolders.length; i++) {
                    try {
                        String path = "cut/" + cutFolders[i];
                        String[] stickersList = getAssets().list(path);
                        return "cut/" + cutFolders[i] + "/" + stickersList[0];
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * One thumbnail per folder, its first file, in the same order as cutFolders, which this call
     * also refreshes; onPatternSelected depends on that alignment. A folder that cannot be listed
     * is skipped, which would shift later positions.
     */
    private List<StickerItem> loadCutStickers() {
        loadingView.setVisibility(View.GONE);
        final List<StickerItem> stickers = new ArrayList<>();
        try {

            cutFolders = getAssets().list("cut");
            if (cutFolders != null && cutFolders.length > 0) {
                for (int i = 0; i < cutFolders.length; i++) {
                    try {
                        String path = "cut/" + cutFolders[i];
                        String[] stickersList = getAssets().list(path);

                        stickers.add(new StickerItem("cut/" + cutFolders[i] + "/" + stickersList[0]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }

        return stickers;
    }

    /**
     * INVISIBLE rather than GONE keeps the container's space in the layout.
     */
    private void hideColorContainer() {
        if (colorContainer == null) {
            colorContainer = findViewById(R.id.color_container);
        }
        colorContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * One GPUImage instance is created here and reused by every applyColorFilter call.
     */
    private void setupHairColor() {
        gpuImage = new GPUImage(this);
        RecyclerView frameHairColorRecyclerView = findViewById(R.id.rcv_frame_hair_color);
        hairColorAdapter = new HairColorAdapter(this);
        hairColorAdapter.setHighlightSelected(true);
        hairColorAdapter.setOnColorClickListener(new HairColorAdapter.OnColorClickListener() {
            @Override
            public void onColorClick(int mPosition) {
                // Colours are always built from the sticker's colorSourceBitmap, so choosing a new
                // colour replaces the previous one instead of stacking on it.
                selectedSticker.setColorStickerIndex(mPosition);
                selectedSticker.setColorBitmap(applyColorFilter(selectedSticker.colorSourceBitmap, mPosition));
            }
        });
        frameHairColorRecyclerView.setAdapter(hairColorAdapter);
        frameHairColorRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        frameHairColorRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        frameHairColorRecyclerView.setVerticalFadingEdgeEnabled(true);
    }

    private void showStickerPanel() {
        switchPanel(6);
        stickerHandler.showStickerGrid(fragmentActivity, stickerContainer, gridFragmentId, stickerCallback);
    }

    private void refreshHairColorSelection() {
        if (selectedSticker != null && hairColorAdapter != null) {
            hairColorAdapter.setSelectedPosition(selectedSticker.getColorStickerIndex());
        }
    }

    /**
     * Index 0 means no colour and returns the input itself. Otherwise palette entry index - 1 is
     * used, so adapter position 1 maps to colors[0]. A same-size bitmap filled with that colour is
     * the second input of a colour-blend filter over the sticker, and the blended copy then gets a
     * brightness +50 pass processed in place on a mutable copy.
     */
    public Bitmap applyColorFilter(Bitmap bitmap, int index) {
        if (index == 0) {
            return bitmap;
        }
        int color = ColorPalette.colors[index - 1];
        gpuImage.setImage(bitmap);
        filterBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(filterBitmap);
        GPUImageTwoInputFilter colorBlendFilter = new GPUImageColorBlendFilter();
        colorBlendFilter.setBitmap(filterBitmap);
        gpuImage.setFilter(colorBlendFilter);
        canvas.drawColor(color);
        Bitmap returnedColor = gpuImage.getBitmapWithFilterApplied().copy(Bitmap.Config.ARGB_8888, true);
        Filter brightnessFilter = new Filter();
        brightnessFilter.addSubFilter(new BrightnessSubFilter(50));
        Bitmap result = returnedColor.copy(Bitmap.Config.ARGB_8888, true);
        brightnessFilter.processFilter(result);

        return result;
    }

    /**
     * For every child with a saved matrix, the view's matrix becomes its data matrix followed by
     * the photo's matrix, so stickers move, scale and rotate with the photo. Children without a
     * saved matrix keep their current matrix. Every child is cast to DecorateView.
     */
    void applyMatrixToStickers(Matrix imageViewMatrix) {

        if (imageViewMatrix != null && stickerContainer != null && stickerContainer.getChildCount() > 0) {

            int count = stickerContainer.getChildCount();

            for (int i = 0; i < count; i++) {
                DecorateView view = (DecorateView) stickerContainer.getChildAt(i);
                DecorateData data = view.getData();

                TransformMatrix tempMatrix = data.getSavedMatrix();

                if (tempMatrix != null) {
                    view.setMatrix(tempMatrix);

                    TransformMatrix postMatrix = new TransformMatrix(data.getMatrix());
                    postMatrix.postConcat(imageViewMatrix);
                    view.setMatrix(postMatrix);

                    view.postInvalidate();
                }
            }
        }
    }

    /**
     * Does nothing when the path is null. Both ad flags are the negation of
     * PurchaseHelper.isAdsRemoved, and SaveActivity starts with request code 1346 only when the
     * interstitial callback completes.
     */
    void openSaveActivity(String imagePath, boolean twitter) {
        final Intent intent = new Intent(context, SaveActivity.class);
        if (imagePath != null) {
            intent.putExtra("imagePath", imagePath);
            intent.putExtra("folder", getString(R.string.directory));
            intent.putExtra("twitter_message",
                    getString(R.string.hashtag_twitter) + " ");
            intent.putExtra(
                    "should_show_ads",
                    !(PurchaseHelper
                            .isAdsRemoved(context)));
            intent.putExtra(
                    "show_inter_ad", !(PurchaseHelper
                            .isAdsRemoved(context)));
            adManager.showInterstitial(this, new AdCallback() {
                @Override
                public void onComplete() {
                    startActivityForResult(intent, 1346);
                }
            });
        }
    }

    public void pickImage(int code) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), code);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every call first highlights footer button 0, then the matching branch overrides it. Mapping
     * of argument to flipper child and footer index: 0 to child 0 and 0; 1 to 1 and 1; 2 to 2 and
     * 2; 3 to 3 and 5; 4 to 4 and 6; 5 to 5 and 7; 7 to 3 and 3 on the effect fragment's tab 1; 6
     * to 6 with no highlight. A branch returns early when its child is already showing, after the
     * highlight is set.
     */
    void switchPanel(int buttonIndex) {
        if (viewFlipper != null) {
            setSelectedTool(0);
            int sourcePane = viewFlipper.getDisplayedChild();

            // The colour picker belongs to child 1, so it is hidden whenever the switch starts
            // from any other child.
            if (sourcePane != 1) {
                hideColorContainer();
            }

            if (buttonIndex == 0) {
                if (sourcePane == 0)
                    return;
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
                viewFlipper.setDisplayedChild(0);
            }

            if (buttonIndex == 1) {
                setSelectedTool(1);
                if (sourcePane == 1)
                    return;

                if (sourcePane == 0) {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                } else {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                }

                viewFlipper.setDisplayedChild(1);
            }

            if (buttonIndex == 2) {
                setSelectedTool(2);
                if (sourcePane == 2)
                    return;
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
                viewFlipper.setDisplayedChild(2);
            }

            if (buttonIndex == 3) {
                setSelectedTool(5);
                // Called before the early return so tapping the adjustment button again still
                // switches the fragment back to adjustments.
                libraryFragment.showAdjustments();
                if (sourcePane == 3)
                    return;
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
                viewFlipper.setDisplayedChild(3);
            }

            if (buttonIndex == 4) {
                setSelectedTool(6);
                if (sourcePane == 4)
                    return;
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
                viewFlipper.setDisplayedChild(4);
            }

            if (buttonIndex == 5) {
                setSelectedTool(7);
                if (sourcePane == 5)
                    return;

                if (sourcePane == 6) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }

                viewFlipper.setDisplayedChild(5);
            }

            // Shares child 3 with the adjustment branch and differs only by footer highlight and
            // the fragment tab it selects.
            if (buttonIndex == 7) {
                setSelectedTool(3);
                libraryFragment.selectTab(1);

                if (sourcePane == 3)
                    return;

                if (sourcePane == 2) {
                    viewFlipper.setInAnimation(slideInLeft);
                    viewFlipper.setOutAnimation(slideOutRight);
                } else {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                }
                viewFlipper.setDisplayedChild(3);
            }

            // Child 6 is the default panel: no highlight, and no early return, since nothing after
            // this branch runs.
            if (buttonIndex == 6) {
                setSelectedTool(-1);
                if (sourcePane != 6) {
                    viewFlipper.setInAnimation(slideInRight);
                    viewFlipper.setOutAnimation(slideOutLeft);
                    viewFlipper.setDisplayedChild(6);
                }
            }

        }
    }

    /**
     * Same find-or-add pattern as showBlurFragment, but the crop source is always originalBitmap,
     * never the effect overlay.
     */
    void showCropFragment() {
        FrameLayout mCropContainer = findViewById(R.id.crop_fragment_container);
        mCropContainer.bringToFront();

        cropFragment = (CropEditorFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropEditorFragment();
            cropFragment.setListener(cropCallback);
            cropFragment.setSourceBitmap(originalBitmap);
            Bundle bundle = getIntent().getExtras();
            cropFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.crop_fragment_container, cropFragment, "crop_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            cropFragment.setListener(cropCallback);
            cropFragment.setSourceBitmap(originalBitmap);
        }
    }

    /**
     * Runs its body only while libraryFragment is unset. A retained fragment found by tag after
     * recreation gets the current photo again and is reset to tab 0; the effect listener is set in
     * both cases because it belongs to this activity instance.
     */
    void showLibraryFragment() {
        if (libraryFragment == null) {
            libraryFragment = (SquareEffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (libraryFragment == null) {
                libraryFragment = new SquareEffectFragment();
                libraryFragment.setRetainInstance(true);
                libraryFragment.setMenuVisibility(false);
                libraryFragment.setBitmap(originalBitmap);
                Bundle bundle = getIntent().getExtras();

                libraryFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.square_effect_fragment_container, libraryFragment, "MY_FRAGMENT");
                fragmentTransaction.commit();
            } else {
                libraryFragment.setBitmap(originalBitmap);
                libraryFragment.setMenuVisibility(false);
                libraryFragment.selectTab(0);
            }
            libraryFragment.setEffectListener(new SquareLibraryListener());
        }
    }

    /**
     * Jumps to the default child without setting animations and clears the footer highlight.
     */
    void resetPanel() {
        viewFlipper.setDisplayedChild(6);
        setSelectedTool(-1);
    }

    /**
     * The colour recycler is looked up and given a horizontal layout only once, but a new
     * PatternDownloader is built on each call. onCreate finds colorContainer before calling this,
     * so the downloader receives it.
     */
    void initPatternDownloader() {
        if (colorRecyclerView == null) {
            colorRecyclerView = findViewById(R.id.recyclerView_color);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            colorRecyclerView.setLayoutManager(mLayoutManager);
        }
        patternDownloader = new PatternDownloader(
                this, new PatternListener(),
                colorContainer, colorRecyclerView, backgroundColor, highlightColor);
        patternDownloader.init(this, backgroundColor, highlightColor);
    }

    /**
     * Every click first closes any open eraser without keeping its strokes and deselects the
     * current sticker. The leading if blocks are independent; the final if/else chain handles the
     * rest, and any id it does not match is forwarded to the effect fragment, whose cancel and
     * apply also run handleToolExit.
     */
    public void myClickHandler(View view) {

        closeEraser(false);
        if (selectedSticker != null)
            selectedSticker.setViewSelected(false);
        final int tag = view.getId();

        // Transform codes used by applyTransform: 0 fits the photo inside the canvas, 1 fills it,
        // 3 rotates -90, 2 rotates 90, 4 flips horizontally and 5 flips vertically.
        if (tag == R.id.nocrop_fit) {
            imageView.applyTransform(0);
        }

        if (tag == R.id.nocrop_center) {
            imageView.applyTransform(1);
        }

        if (tag == R.id.button_straighten_rotate_left) {
            imageView.applyTransform(3);
        }

        if (tag == R.id.button_straighten_rotate_right) {
            imageView.applyTransform(2);
        }

        if (tag == R.id.button_straighten_flip_horizontal) {
            imageView.applyTransform(4);
        }

        if (tag == R.id.button_straighten_flip_vertical) {
            imageView.applyTransform(5);
        }

        if (tag == R.id.button_crop) {
            showCropFragment();
        }

        if (tag == R.id.button_square_blur) {
            switchPanel(6);
            showBlurFragment();
        }

        if (tag == R.id.button_square_cascade) {
            // Rebuilds the blur at the current radius in cascade mode (mode 2) before showing the
            // cascade controls.
            imageView.updateBlur(imageView.patternIndex, true);
            switchPanel(4);
        }

        // The header save button uses shareCode, which ends in SaveActivity rather than finishing
        // here.
        if (tag == R.id.button_save_square_image) {
            new SaveTask().execute(shareCode);
        }

        if (tag == R.id.button_cancel_square_image) {
            showCancelDialog();
        }

        if (tag == R.id.hide_color_container) {
            hideColorContainer();
        }

        if (tag == R.id.button_mirror_text) {
            switchPanel(6);
            if (textHandler != null)
                textHandler.showTextEditor(fragmentActivity, stickerContainer, gridContainerId);
            resetPanel();
        }

        if (tag == R.id.button_mirror_sticker) {
            showStickerPanel();
        }
        if (tag == R.id.button_square_background) {
            switchPanel(1);
        }

        if (tag == R.id.button_square_layout) {
            switchPanel(0);
        } else if (tag == R.id.button_square_background) {
            switchPanel(1);
        } else if (tag == R.id.button_square_adj) {
            switchPanel(3);
        } else if (tag == R.id.button_square_fx) {
            switchPanel(6);
        } else if (tag == R.id.button_square_frame) {
            switchPanel(7);
        } else if (tag == R.id.button_save_square_instagram) {
            new SaveTask().execute(instagramCode);
        } else if (tag == R.id.button_square_screen_mode) {
            // After toggling, the toast names the mode now shown and the button shows the mode it
            // would switch to: fitMode 0 (square) reports the 1:1 message and labels the button
            // with the original-ratio text.
            imageView.toggleFitMode();

            if (screenModeButton == null) {
                screenModeButton = findViewById(R.id.button_square_screen_mode);
            }
            String msg = "";
            if (imageView.fitMode == 0) {
                screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.collage_mode_original_pink, 0, 0);
                msg = getString(R.string.instagram) + " 1:1";
                screenModeButton.setText(R.string.hdr_fx_original);
            } else {
                screenModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.square_mode_instagram, 0, 0);
                msg = getString(R.string.hdr_fx_original);
                screenModeButton.setText(R.string.instagram);
            }

            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();

        } else if (tag == R.id.button_square_pattern_download) {
            if (patternDownloader == null) {
                initPatternDownloader();
            }
        } else if (tag == R.id.button_collage_pattern_image) {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            // The downloader is notified before the chooser opens; its result comes back under
            // request 244 in onActivityResult.
            patternDownloader.onPickImage();
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 244);
        } else if (tag == R.id.button_pip_cut) {
            switchPanel(6);
            // onActivityResult handles request 2407 by passing the picked image to imagePicker,
            // whose callback opens CutActivity.
            PermissionHelper.requestImage(this, 2407);
        } else if (tag == R.id.button_pip) {
            switchPanel(5);
        } else {
            if (libraryFragment != null) {
                libraryFragment.onButtonClick(tag);
            }
            if (tag == R.id.button_lib_cancel
                    || tag == R.id.button_apply_filter) {
                handleToolExit();
            }
        }
    }

    /**
     * Request 470 (return from the share) shows an interstitial whatever the result. With
     * RESULT_OK: 244 hands a pattern image to the downloader and opens child 2; 2407 reads
     * orientation and sends the image to CutActivity, which returns as 2507; 2507 loads
     * CutActivity's output from the private file temp.png and adds it as a placed sticker; 2607
     * feeds the gallery picker for the cut pattern list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 470) {
            this.adManager
                    .showInterstitial(activity, null);
        }
        if (requestCode == 244 && resultCode == RESULT_OK) {
            if (patternDownloader == null) {
                initPatternDownloader();
            }
            if (patternDownloader != null) {
                patternDownloader.onImageResult(resultCode, data);
                switchPanel(2);
            }
        } else {

            if (requestCode == 2407 && resultCode == RESULT_OK) {

                // Orientation is read only when the result carries a data URI; otherwise
                // imageOrientation keeps its last value.
                if (data.getData() != null) {
                    String path = UriUtils.getPath(this, data.getData());
                    try {
                        imageOrientation = CollageUtils.getOrientation(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                imagePicker.setCallback(new ImagePicker.Callback() {
                    @Override
                    public void onImageReady() {
                        Intent intent = new Intent(getApplicationContext(), CutActivity.class);

                        intent.putExtra("path", imagePicker.imagePath);
                        intent.putExtra("orientationImage", imageOrientation);
                        intent.putExtra("from", -2);
                        startActivityForResult(intent, 2507);
                    }
                });
                imagePicker.handleResult(data);
            } else if (requestCode == 2507 && resultCode == RESULT_OK) {
                FileInputStream in;
                try {
                    in = openFileInput("temp.png");
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    in.close();
                    addSticker(bm, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2607 && resultCode == RESULT_OK) {
                if (data.getData() != null) {
                    String path = UriUtils.getPath(this, data.getData());
                    try {
                        imageOrientation = CollageUtils.getOrientation(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                galleryPicker.handleResult(data);
            }
        }
    }

    /**
     * Back is consumed in a fixed priority order. While the sticker edit layer is shown, back only
     * steps out of the open sub-panel, closes the eraser, or deselects the sticker. Otherwise:
     * crop, pattern downloader, text editor, font fragment, sticker grid, view selection, effect
     * panel, blur eraser, colour container, overlay flag, non-default panel, and finally the exit
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if (eraserLayout.isShown()) {

            if (transparentOptions.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                transparentOptions.setVisibility(View.GONE);
            } else if (motionBlurOptions.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                motionBlurOptions.setVisibility(View.GONE);
            } else if (focalZoomOptions.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                focalZoomOptions.setVisibility(View.GONE);
            } else if (blurOptions.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                blurOptions.setVisibility(View.GONE);
            } else if (eraserOptions.isShown()) {
                closeEraser(false);
            } else if (stickerEditOptions.isShown()) {
                if (selectedSticker != null)
                    selectedSticker.setViewSelected(false);
            } else if (hairColorLayout.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                hairColorLayout.setVisibility(View.GONE);
            } else {
                return;
            }
            // Back never reaches the steps below while the sticker edit layer is on screen, even
            // when no sub-panel handled it.
            return;
        }
        // Both helpers are created on demand because the calls below use them unconditionally.
        if (stickerHandler == null) {
            stickerHandler = new StickerGridHelper();
        }
        if (textHandler == null) {
            textHandler = new FontNames();
        }

        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.cancelCrop();
        } else if (!PatternDownloader.onBackPressed(this) &&
                !textHandler.closeEditor(fragmentActivity)) {
            if (textHandler != null && textHandler.closeFontFragment(fragmentActivity))
                return;
            if (stickerHandler != null && stickerHandler.onBackPressed())
                return;
            if (stickerContainer != null && FontNames.deselectViews(stickerContainer))
                return;


            // Child 3 is the effect fragment's panel, reached from both the adjustment and frame
            // buttons; the panel resets only when the fragment does not consume back itself.
            if (viewFlipper.getDisplayedChild() == 3) {

                handleToolExit();
                if (!libraryFragment.handleBack()) {
                    resetPanel();
                }
            } else if (blurFragment != null && blurFragment.isVisible()) {
                blurFragment.notifyDismiss();
            } else if (colorContainer.getVisibility() == View.VISIBLE) {
                hideColorContainer();
            } else if (isOverlayActive) {
                dividerView.setVisibility(View.INVISIBLE);
                isOverlayActive = false;
            } else {

                if (viewFlipper != null && viewFlipper.getDisplayedChild() != 6) {
                    switchPanel(6);
                } else {
                    showCancelDialog();
                }
            }
        }
    }

    /**
     * The photo comes from the extras: fromFrame 0 loads selectedImagePath through BitmapLoader
     * with MAX_SIZE and orientationImage; -3 uses the first cut asset and later adds temp.png as a
     * sticker; any other value decodes the background path. A null result shows a toast and
     * finishes before any view is built. OpenTab picks the initial tool.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        backgroundColor = ContextCompat.getColor(this, R.color.item_view_flipper_background);
        highlightColor = ContextCompat.getColor(this, R.color.red_main);

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        float scale = getResources().getDisplayMetrics().density;
        // dp to pixels, e.g. density 2.0 gives 184 px above the canvas and 280 px reserved below
        // it.
        topOffset = 92 * scale;
        bottomOffset = 140 * scale;

        setContentView(R.layout.activity_square_art);

        Bundle b = getIntent().getExtras();
        int from = b.getInt("fromFrame", 0);
        int tab = b.getInt("OpenTab", -1);

        Bitmap bitmap = null;
        if (from != 0) {
            if (from == -3) {
                bitmap = loadAssetBitmap(this.firstCutImagePath());
            } else {
                bitmap = BitmapFactory.decodeFile(b.getString("background"));
            }
        } else {
            orientation = b.getInt("orientationImage");
            bitmap = BitmapLoader.loadBitmap(b.getString("selectedImagePath"), b.getInt("MAX_SIZE"), orientation);
        }

        originalBitmap = bitmap;

        if (originalBitmap == null) {
            Toast toast = Toast.makeText(context, R.string.square_lib_load_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        }

        noCropLayout = findViewById(R.id.nocrop_main_layout);
        // originalBitmap must already be set here, since the constructor reads its width and
        // height and calls updateLayout.
        imageView = new SquareImageView(this, screenWidth, screenHeight);
        noCropLayout.addView(imageView);

        viewFlipper = findViewById(R.id.square_view_flipper);
        // Child 6 is the default panel that switchPanel(6) and resetPanel return to.
        viewFlipper.setDisplayedChild(6);

        stickerContainer = findViewById(R.id.sticker_view_container);
        // Registered before any sticker is added, so every added child, including restored ones,
        // gets the touch-up listener.
        stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());

        RecyclerView mRecyclerView = findViewById(R.id.recyclerView_pattern);
        LinearLayoutManager mPatternLayoutManager = new LinearLayoutManager(context);
        mPatternLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        colorContainer = findViewById(R.id.color_container);
        mRecyclerView.setLayoutManager(mPatternLayoutManager);

        // Must run before the next line, which reads patternDownloader.adapter.
        initPatternDownloader();

        mRecyclerView.setAdapter(patternDownloader.adapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        colorRecyclerView = findViewById(R.id.recyclerView_color);
        LinearLayoutManager mColorLayoutManager = new LinearLayoutManager(context);
        mColorLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        colorRecyclerView.setLayoutManager(mColorLayoutManager);

        findViewById(R.id.rlt_square_decoration_line).bringToFront();

        final HorizontalScrollView scrollView = findViewById(R.id.square_footer);
        scrollView.bringToFront();

        // The footer is scrolled to its end after 350 ms and back to the start at 1350 ms; the
        // first post reads the content width, which is only measured after layout.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(scrollView.getChildAt(0).getMeasuredWidth(), 0);
            }
        }, 350);

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        }, 1350);

        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);

        // The effect fragment must exist before switchPanel(3) or (7), cropBitmap or setBitmap
        // run, since they call it without a null check.
        showLibraryFragment();
        squareSpaceLayout = findViewById(R.id.ll_square_sp);
        adManager.loadBanner(this,
                squareSpaceLayout,
                1,
                AdSizes.rectantanAdSize(this));

        adManager.loadAd(context, AdSizes
                .bannerAdSize(context));
        squareSpaceLayout.bringToFront();

        viewFlipper = findViewById(R.id.square_view_flipper);
        viewFlipper.bringToFront();

        blurTextView = findViewById(R.id.square_blur_text_view);
        blurSeekBar = findViewById(R.id.nocrop_blur_seek_bar);
        blurSeekBar.setOnSeekBarChangeListener(seekBarListener);

        cascadeBlurSeekBar = findViewById(R.id.seekbar_square_cascade_blur);
        cascadeBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        cascadeNumberSeekBar = findViewById(R.id.seekbar_square_cascade_number);
        cascadeNumberSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Each bringToFront moves a view above its siblings, so the order of these calls sets the
        // stacking: the sticker grid container ends on top.
        stickerContainer.bringToFront();
        findViewById(R.id.square_header).bringToFront();
        findViewById(R.id.rlt_square_decoration_line_header).bringToFront();

        scrollView.bringToFront();
        viewFlipper.bringToFront();

        findViewById(gridContainerId).bringToFront();

        textHandler = new FontNames();
        findViewById(gridFragmentId).bringToFront();

        stickerHandler = new StickerGridHelper();

        // Fragments restored by the framework lose their callbacks and bitmaps, so the text and
        // sticker helpers and any tagged crop or blur fragment are bound again here.
        if (savedInstanceState != null) {
            if (textHandler != null)
                textHandler.restoreFragments(fragmentActivity, stickerContainer, gridContainerId);

            if (stickerHandler != null)
                stickerHandler.restoreFragment(fragmentActivity, stickerContainer);

            if (getSupportFragmentManager().findFragmentByTag("crop_fragment") != null)
                showCropFragment();
            if (getSupportFragmentManager().findFragmentByTag("blur_fragment") != null)
                showBlurFragment();
        }

        // Starts the background as a blur (mode 1) at the view's initial patternIndex radius.
        if (imageView != null) {
            imageView.updateBlur(imageView.patternIndex, false);
        }

        stickerEditLayout = findViewById(R.id.fl_sticker_edit);
        eraserLayout = findViewById(R.id.fl_eraser_sticker);

        stickerEditOptions = findViewById(R.id.ll_sticker_edit_option);
        eraserOptions = findViewById(R.id.ll_sticker_edit_eraser);
        transparentOptions = findViewById(R.id.ll_sticker_edit_transparent);
        motionBlurOptions = findViewById(R.id.ll_sticker_edit_motion_blur);
        blurOptions = findViewById(R.id.ll_sticker_edit_blur);
        focalZoomOptions = findViewById(R.id.ll_sticker_edit_focal_zoom);
        opacitySeekBar = findViewById(R.id.seekbar_sticker_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);

        motionBlurDistanceSeekBar = findViewById(R.id.seekbar_sticker_motion_blur_distance);
        motionBlurDistanceSeekBar.setOnSeekBarChangeListener(seekBarListener);
        motionBlurAngleSeekBar = findViewById(R.id.seekbar_sticker_motion_blur_angle);
        motionBlurAngleSeekBar.setOnSeekBarChangeListener(seekBarListener);
        focalZoomHorizontalSeekBar = findViewById(R.id.seekbar_sticker_focal_zoom_horizontal);
        focalZoomHorizontalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        focalZoomVerticalSeekBar = findViewById(R.id.seekbar_sticker_focal_zoom_vertical);
        focalZoomVerticalSeekBar.setOnSeekBarChangeListener(seekBarListener);
        stickerBlurSeekBar = findViewById(R.id.seekbar_sticker_blur);
        stickerBlurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        hairColorLayout = findViewById(R.id.ll_sticker_hair_color);

        setupHairColor();

        // Tab 1 opens the blur eraser at once; tab 2 reveals the two cut buttons, loads the folder
        // list and opens child 5; otherwise the sticker panel opens while the stored launch count
        // is below 5.
        if (tab == 1) {
            switchPanel(6);
            showBlurFragment();
        } else if (tab == 2) {

            loadingView = findViewById(R.id.back_frame);
            findViewById(R.id.button_pip).setVisibility(View.VISIBLE);
            findViewById(R.id.button_pip_cut).setVisibility(View.VISIBLE);

            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstLoad = true;
                    setupPatternList(loadCutStickers(), true);
                }
            });
            setupPatternList(loadCutStickers(), true);

            switchPanel(5);
        } else {
            int times = LaunchCounter.getCount(this);
            if (times < 5) {
                LaunchCounter.saveCount(this, times);
                showStickerPanel();
            }
        }

        // The cut result from temp.png is added without placement, unlike the 2507 path.
        if (from == -3) {
            FileInputStream in;
            try {
                in = openFileInput("temp.png");
                Bitmap bm = BitmapFactory.decodeStream(in);
                in.close();
                addSticker(bm, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The ad is destroyed before super.onDestroy; bitmaps are recycled afterwards, including the
     * photo, overlay, blur, downloaded pattern and colour layer, and the blur processor is
     * released.
     */
    @Override
    public void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();

        if (originalBitmap != null) {
            originalBitmap.recycle();
        }
        if (imageView != null) {
            if (imageView.overlayBitmap != null) {
                imageView.overlayBitmap.recycle();
            }
            if (imageView.blurBitmap != null) {
                imageView.blurBitmap.recycle();
            }
        }
        if (patternDownloader != null && patternDownloader.patternBitmap != null) {
            patternDownloader.patternBitmap.recycle();
        }
        if( imageView != null){
            if( imageView.blurProcessor != null){
                imageView.blurProcessor.release();
            }
        }

        if (filterBitmap != null) {
            filterBitmap.recycle();
        }
    }

    /**
     * Each option button swaps the main option row for its sub-panel and loads the selected
     * sticker's current values into the bars; each done button swaps back. All branches except
     * done and back buttons assume a sticker is selected, and the eraser buttons assume an eraser
     * view is open.
     */
    public void onEditStickerBtnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sticker_transparent:
                stickerEditOptions.setVisibility(View.GONE);
                transparentOptions.setVisibility(View.VISIBLE);
                opacitySeekBar.setProgress(selectedSticker.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerEditOptions.setVisibility(View.VISIBLE);
                transparentOptions.setVisibility(View.GONE);
                break;
            case R.id.btn_sticker_motion_blur:
                stickerEditOptions.setVisibility(View.GONE);
                motionBlurOptions.setVisibility(View.VISIBLE);
                // Motion blur values are stored as floats and shown in tenths: a distance of 1.5
                // becomes progress 15, and the bars' maximum of 50 corresponds to 5.0.
                int distance = (int) (selectedSticker.getMotionBlurDistance() * 10);
                motionBlurDistanceSeekBar.setProgress(distance);
                motionBlurDistanceSeekBar.setMax(50);
                int angle = (int) (selectedSticker.getMotionBlurAngle() * 10);
                motionBlurAngleSeekBar.setProgress(angle);
                motionBlurAngleSeekBar.setMax(50);
                break;
            case R.id.btn_motion_blur_sticker_done:
                stickerEditOptions.setVisibility(View.VISIBLE);
                motionBlurOptions.setVisibility(View.GONE);
                break;
            case R.id.btn_sticker_focal_zoom:
                stickerEditOptions.setVisibility(View.GONE);
                focalZoomOptions.setVisibility(View.VISIBLE);
                focalZoomHorizontalSeekBar.setProgress(selectedSticker.getFocalZoomHorizontal());
                focalZoomVerticalSeekBar.setProgress(selectedSticker.getFocalZoomVertical());
                break;
            case R.id.btn_focal_zoom_sticker_done:
                stickerEditOptions.setVisibility(View.VISIBLE);
                focalZoomOptions.setVisibility(View.GONE);
                break;
            case R.id.btn_sticker_eraser:
                showEraser();
                break;
            case R.id.btn_eraser_sticker_done:
                closeEraser(true);
                break;
            case R.id.btn_eraser_undo:
                eraserView.undo();
                break;
            case R.id.btn_eraser_redo:
                eraserView.redo();
                break;
            case R.id.btn_sticker_eraser_size:
                EraserSettingDialog.show(this,
                        EraserSettingDialog.Setting.SIZE,
                        (int) eraserView.getStrokeWidth(),
                        new EraserSettingDialog.OnValueChangeListener() {
                            @Override
                            public void onValueChanged(int value) {
                                eraserView.setStrokeWidth(value);
                            }
                        });
                break;
            case R.id.btn_sticker_eraser_hardness:
                EraserSettingDialog.show(this,
                        EraserSettingDialog.Setting.HARDNESS,
                        (int) eraserView.getBlurRadius(),
                        new EraserSettingDialog.OnValueChangeListener() {
                            @Override
                            public void onValueChanged(int value) {
                                eraserView.setBlurRadius(value);
                            }
                        });
                break;
            case R.id.btn_sticker_blur:
                stickerEditOptions.setVisibility(View.GONE);
                blurOptions.setVisibility(View.VISIBLE);
                // Stored radius shown as progress, e.g. radius 10 gives 40.
                stickerBlurSeekBar.setProgress(blurToProgress(selectedSticker.getBlurSticker()));
                break;
            case R.id.btn_blur_sticker_done:
                stickerEditOptions.setVisibility(View.VISIBLE);
                blurOptions.setVisibility(View.GONE);
                break;
            case R.id.btn_frame_hair_color:
                stickerEditOptions.setVisibility(View.GONE);
                hairColorLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_frame_hair_color_back:
                stickerEditOptions.setVisibility(View.VISIBLE);
                hairColorLayout.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    /**
     * Results are also forwarded to PermissionHelper with the activity, so requests made through
     * it can continue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * If the sticker container is unset, it is looked up and the header, footer and flipper are
     * raised again; then the text helper restores its views from the saved bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (textHandler == null)
            textHandler = new FontNames();
        if (stickerHandler == null)
            stickerHandler = new StickerGridHelper();

        if (stickerContainer == null) {
            stickerContainer = findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
            View header = findViewById(R.id.square_header);
            if (header != null)
                header.bringToFront();
            findViewById(R.id.rlt_square_decoration_line_header).bringToFront();
            findViewById(R.id.rlt_square_decoration_line).bringToFront();
            HorizontalScrollView footer = findViewById(R.id.square_footer);
            if (footer != null) {
                footer.bringToFront();
            }
            if (viewFlipper == null)
                viewFlipper = findViewById(R.id.square_view_flipper);
            if (viewFlipper != null)
                viewFlipper.bringToFront();
        }

        if (textHandler != null)
            textHandler.restoreState(fragmentActivity, savedInstanceState, stickerContainer, gridContainerId, null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
    }

    /**
     * Text state is written into the bundle before super saves the view hierarchy.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (textHandler == null)
            textHandler = new FontNames();
        if (textHandler != null)
            textHandler.saveState(outState, stickerContainer, null);
        super.onSaveInstanceState(outState);
    }

    /**
     * Draws and edits the canvas. cropWidth and cropHeight are the visible canvas size and offsetX
     * and offsetY its top-left in view pixels; imageMatrix maps the photo into the view and
     * bitmapMatrix makes the blurred background fill the canvas. mode 0 fills the canvas with
     * overlayPaint, 1 draws the blur, 2 draws the blur plus cascade frames.
     */
    class SquareImageView extends View {
        int fitMode;
        int mode = 0;
        Paint overlayPaint, bitmapPaint, borderPaint, selectionPaint;
        Bitmap patternBitmap;
        Matrix imageMatrix;
        Matrix bitmapMatrix;
        Rect cropRect = new Rect();
        /**
         * Recomputed in every onDraw as a quarter of the canvas size; the cascade inset step is
         * derived from it.
         */
        float cellWidth = 120;
        float cellHeight = 120;
        /**
         * Number of nested cascade frames; the cascade-number bar sets it to progress + 1, and at
         * most four cellRects exist.
         */
        int cascadeCount = 4;
        RectF[] cellRects = {
                new RectF(),
                new RectF(),
                new RectF(),
                new RectF()
        };

        int viewWidth;
        int viewHeight;
        int totalHeight;
        float imageWidth;
        float imageHeight;
        int cropWidth;
        int cropHeight;
        PointF centerPoint = new PointF();
        int offsetX;
        int offsetY;
        int pointerId;
        /**
         * Last pinch factor after clamping; only the ScaleListener writes it.
         */
        float scaleFactor;
        float lastX;
        float lastY;
        Bitmap blurBitmap;
        BlurProcessor blurProcessor;
        Bitmap overlayBitmap;
        Paint guideHelperPaint = new Paint();
        // Base guide lines in image coordinates, and their copies mapped to the view for drawing
        Path horizontalGuide;
        Path verticalGuide;
        Path horizontalGuideDraw = new Path();
        Path verticalGuideDraw = new Path();
        /**
         * Angle tolerance in degrees within which a rotation snaps to 0, ±90 or ±180.
         */
        float snapThreshold = 4.0f;
        float[] pointBuffer;
        RectF imageBounds = new RectF();
        RectF cropBounds = new RectF();
        float[] centerBuffer = new float[2];
        boolean snapped = false;
        /**
         * Detector angle already applied to imageMatrix during the current rotation; each step
         * rotates by the difference from it, and it resets to 0 when a finger lifts.
         */
        float rotationAngle = 0;
        RotationGestureDetector.OnRotationListener rotationListener;
        float[] matrixValues = new float[9];
        /**
         * Radius of the current blur, from blurProcessor.getLastRadius, or 0 when the downloaded
         * pattern is used unblurred; seek-bar-free rebuilds reuse it.
         */
        private int patternIndex = 14;
        private RotationGestureDetector gestureDetector;

        /**
         * viewHeight excludes the bottom offset while totalHeight keeps the full screen height for
         * the border fill. The crop size set here is overwritten by updateLayout.
         */
        public SquareImageView(Context context, int width, int height) {
            super(context);
            scaleFactor = 1;
            imageMatrix = new Matrix();
            pointerId = -1;
            this.fitMode = 0;
            viewWidth = width;
            viewHeight = (int) (height - bottomOffset);
            totalHeight = height;
            bitmapPaint = new Paint();
            pointBuffer = new float[2];
            rotationListener = new RotationListener();
            cropWidth = cropHeight = Math.min(width, height);
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
            imageBounds.set(0, 0, imageWidth, imageHeight);

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Guide dashes scale with screen width: 1080 px gives 27 px dashes and gaps with a 4.5
            // px stroke; the fallback of 5 applies only when the width is not positive.
            float dashLength = width / 40.0f;

            if (dashLength <= 0) {
                dashLength = 5;
            }

            float lineLength = (dashLength / 6);

            if (lineLength <= 0) {
                lineLength = 5;
            }

            guideHelperPaint.setStrokeWidth(lineLength);

            guideHelperPaint.setPathEffect(
                    new DashPathEffect(new float[]{dashLength, dashLength}, 0)
            );

            horizontalGuide = new Path();
            verticalGuide = new Path();

            // The guide paths are created above because updateLayout calls initGuideLines; the
            // scale and rotation detectors are only created after it.
            updateLayout();
            scaleDetector = new ScaleGestureDetector(context,
                    new ScaleListener());
            gestureDetector = new RotationGestureDetector(rotationListener);

            borderPaint = new Paint();
            borderPaint.setColor(ContextCompat
                    .getColor(
                            SquareArtActivity.this,
                            R.color.background_main));

            selectionPaint = new Paint();
            selectionPaint.setColor(Color.YELLOW);
            selectionPaint.setStrokeWidth(20);

            bitmapMatrix = new Matrix();

            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setColor(Color.WHITE);

            guideHelperPaint.setStyle(Paint.Style.STROKE);
            initGuideLines();
        }

        /**
         * Renders the same layers as onDraw into a bitmap whose larger side is
         * CollageUtils.getMaxSize(context, 2048), without guides or border. Example: a 1080 x 1080
         * canvas with a maximum of 2048 gives scale about 1.896 and a 2048 x 2048 output.
         */
        private String saveImageToFile() {
            float cropSize = Math.max(cropHeight, cropWidth);
            final float maxSize = CollageUtils
                    .getMaxSize(context, 2048);
            float scale = maxSize / cropSize;
            int newWidth = (int) (cropWidth * scale);
            int newHeight = (int) (cropHeight * scale);

            if (newWidth <= 0)
                newWidth = cropWidth;
            if (newHeight <= 0)
                newHeight = cropHeight;

            Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            Canvas mCanvas = new Canvas(resultBitmap);

            Matrix saveMatrix = new Matrix();

            saveMatrix.reset();
            // Translating by the negative offset moves the canvas's top-left to the origin, and
            // the scale then enlarges it to the output size.
            saveMatrix.postTranslate(-offsetX, -offsetY);
            saveMatrix.postScale(scale, scale);
            mCanvas.setMatrix(saveMatrix);

            if (mode == 0) {
                // In mode 0 the canvas area is filled with the colour or pattern paint, matching
                // onDraw.
                mCanvas.drawRect(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight, overlayPaint);
            }

            if (blurBitmap != null && !blurBitmap.isRecycled() && (mode == 1 || mode == 2)) {
                mCanvas.drawBitmap(blurBitmap, bitmapMatrix, bitmapPaint);

                if (mode == 2) {
                    for (int i = 0; i < cascadeCount; i++) {
                        mCanvas.drawBitmap(blurBitmap, cropRect, cellRects[i], bitmapPaint);
                    }
                }
            }

            // The photo is drawn with the live view matrix, so parts outside the canvas fall
            // outside the output bitmap.
            mCanvas.drawBitmap(originalBitmap, imageMatrix, bitmapPaint);

            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                mCanvas.drawBitmap(overlayBitmap, imageMatrix, bitmapPaint);
            }

            StickerData data;

            // Each sticker or text view is drawn with its own matrix followed by the same
            // translate and scale, so it lands where it appeared on screen; a text with the
            // default matrix uses identity before that.
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                Matrix matrix = new Matrix();
                View child = stickerContainer.getChildAt(i);

                if (child instanceof StickerView) {
                    StickerView stickerView = (StickerView) child;
                    data = stickerView.getStickerData();

                    matrix.set(data.getMatrix());
                    matrix.postTranslate(-offsetX, -offsetY);
                    matrix.postScale(scale, scale);

                    mCanvas.setMatrix(matrix);

                    Bitmap stickerBitmap = stickerView.getSavedStickerBitmap();
                    if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                        mCanvas.drawBitmap(stickerBitmap, data.left, data.top, stickerView.paint);
                    }
                } else if (child instanceof DecorateTextView) {
                    DecorateTextView stickerTextView = (DecorateTextView) child;

                    TextData textData = stickerTextView.getTextData();

                    if (!textData.hasDefaultMatrix()) {
                        matrix.set(textData.getMatrix());
                    }

                    matrix.postTranslate(-offsetX, -offsetY);
                    matrix.postScale(scale, scale);

                    mCanvas.setMatrix(matrix);

                    FontNames.drawText(mCanvas, textData, viewWidth);
                }
            }

            // Named by the current time in milliseconds under the save folder, written as JPEG at
            // quality 90.
            final String path = StoragePaths.getSaveFolder(SquareArtActivity.this) + System.currentTimeMillis() + ".jpg";
            File file = new File(path);

            file.getParentFile().mkdirs();

            boolean saved = false;
            try {
                FileOutputStream fos = new FileOutputStream(path);
                saved = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The full-size render is freed right away; only the path is returned, or null when the
            // image could not be written.
            resultBitmap.recycle();
            return saved ? path : null;
        }

        /**
         * verticalGuide is a vertical segment through the image centre, and horizontalGuide a
         * horizontal one. Both extend a fifth of the image beyond each edge. Example: a 1000x800
         * image gives verticalGuide from (500, -160) to (500, 960). They must be rebuilt whenever
         * imageWidth or imageHeight changes.
         */
        private void initGuideLines() {
            horizontalGuide.reset();
            verticalGuide.reset();
            verticalGuide.moveTo(imageWidth / 2, -imageHeight / 5f);
            verticalGuide.lineTo(imageWidth / 2, 6 * imageHeight / 5f);
            horizontalGuide.moveTo(-imageWidth / 5f, imageHeight / 2);
            horizontalGuide.lineTo(imageWidth * 6 / 5f, imageHeight / 2);
        }

        /**
         * Rounds atan2(values[1], values[0]) to whole degrees in -180..180. For an unflipped
         * matrix this is the negative of the screen rotation: after postRotate(90), values[0] is
         * about 0 and values[1] is -1, giving -90.
         */
        float getRotationAngle(Matrix matrix) {
            matrix.getValues(matrixValues);
            float x = matrixValues[0];
            float y = matrixValues[1];

            return Math.round(Math.atan2(y, x) * (180 / Math.PI));
        }

        /**
         * Switches between the square canvas (0) and the photo-shaped canvas (1); updateLayout
         * resets imageMatrix, so stickers are re-mapped afterwards.
         */
        public void toggleFitMode() {
            this.fitMode = (this.fitMode == 0) ? 1 : 0;
            updateLayout();
            applyMatrixToStickers(imageMatrix);
        }

        /**
         * Removing the shader makes the plain colour show; otherwise the pattern would cover it.
         */
        void setPaintColor(int paintColor) {
            if (overlayPaint == null) {
                overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            overlayPaint.setShader(null);
            overlayPaint.setColor(paintColor);
            postInvalidate();
        }

        /**
         * End coordinates are clamped to the image; a non-positive width or height returns with
         * nothing changed. Example: an 800 x 600 photo cropped from (100, 50) to (900, 650) clamps
         * to (800, 600) and yields 700 x 550.
         */
        public void cropBitmap(int startX, int startY, int endX, int endY) {
            Bitmap inputBitmap = originalBitmap;
            if (endX > imageWidth) {
                endX = (int) imageWidth;
            }
            if (endY > imageHeight) {
                endY = (int) imageHeight;
            }
            int width = endX - startX;
            if (width <= 0)
                return;

            int height = endY - startY;
            if (height <= 0)
                return;

            if (android.os.Build.VERSION.SDK_INT < 12) {
                originalBitmap = BlurProcessor
                        .createBitmap(inputBitmap, startX, startY, width, height, false);
            } else {
                originalBitmap = Bitmap.createBitmap(inputBitmap, startX, startY, width, height);
            }

            SquareArtActivity.this.libraryFragment.setBitmap(originalBitmap);
            SquareArtActivity.this.libraryFragment.refresh();

            // The old photo is recycled only when a new bitmap was created, since
            // Bitmap.createBitmap can return its source for an unchanged full-size region.
            if (inputBitmap != originalBitmap) {
                inputBitmap.recycle();
            }

            imageHeight = originalBitmap.getHeight();
            imageWidth = originalBitmap.getWidth();
            imageBounds.set(0, 0, imageWidth, imageHeight);
            updateLayout();
            initGuideLines();
            applyTransform(0);
        }

        /**
         * Index -1 removes the shader and goes back to white; any other index tiles the bitmap
         * with REPEAT in both directions. A null or recycled bitmap is ignored and nothing is
         * redrawn.
         */
        void setPatternShader(int index, Bitmap newBitmap) {

            if (overlayPaint == null) {
                overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                overlayPaint.setColor(Color.WHITE);
            }

            if (index == -1) {
                overlayPaint.setShader(null);
                overlayPaint.setColor(Color.WHITE);
            } else {
                if (newBitmap == null || newBitmap.isRecycled()) {
                    return;
                }

                patternBitmap = newBitmap;
                overlayPaint.setShader(
                        new BitmapShader(patternBitmap,
                                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                );
            }
            postInvalidate();
        }

        /**
         * Sets mode 2 for cascade, else 1. If the downloader holds a live pattern bitmap, it is
         * the blur source instead of the photo, and index 0 then uses that pattern unblurred;
         * otherwise the photo or pattern is blurred at index and patternIndex records the radius
         * actually used. Then the background matrix and cascade source rectangle are rebuilt.
         */
        public void updateBlur(int index, boolean cascade) {
            if (blurProcessor == null) {
                blurProcessor = new BlurProcessor();
            }
            mode = cascade ? 2 : 1;

            if (patternDownloader == null ||
                    patternDownloader.patternBitmap == null
                    || patternDownloader.patternBitmap.isRecycled() ||
                    index != 0) {

                blurBitmap = blurProcessor
                        .blur(SquareArtActivity.this,
                                (patternDownloader == null ||
                                        patternDownloader.patternBitmap == null
                                        || patternDownloader.patternBitmap
                                        .isRecycled()) ? originalBitmap
                                        : patternDownloader.patternBitmap, index);

                patternIndex = blurProcessor.getLastRadius();
            } else {
                blurBitmap = patternDownloader.patternBitmap;
                patternIndex = 0;
            }

            // The new background must be refitted to the canvas and its cascade source area
            // recomputed, or it would keep the old bitmap's geometry.
            fitMatrix(bitmapMatrix, blurBitmap.getWidth(), blurBitmap.getHeight());
            computeCropRect(blurBitmap.getWidth(), blurBitmap.getHeight());
            postInvalidate();
        }

        /**
         * Replaces the photo, usually with the blur eraser result, updates the effect fragment and
         * resets the view to fit. The eraser worked on the overlay where one was shown, so its
         * result is shown without one. imageBounds and guides are not rebuilt here.
         */
        public void setBitmap(Bitmap newBitmap) {
            originalBitmap = newBitmap;

            SquareArtActivity.this.libraryFragment.setBitmap(originalBitmap);
            SquareArtActivity.this.libraryFragment.refresh();
            overlayBitmap = null;

            imageHeight = originalBitmap.getHeight();
            imageWidth = originalBitmap.getWidth();
            applyTransform(0);
        }

        /**
         * Centre-crop fill: the larger scale makes the bitmap cover the whole canvas. Example:
         * 1000 x 500 into a 1080 canvas scales by 2.16 to 2160 x 1080 and shifts left by 540 px
         * from offsetX.
         */
        void fitMatrix(Matrix dstMatrix, float w, float h) {
            dstMatrix.reset();

            float scaleFactor = Math.max(cropWidth / w, cropHeight / h);

            float dx = offsetX + (cropWidth - w * scaleFactor) / 2;
            float dy = offsetY + (cropHeight - h * scaleFactor) / 2;

            dstMatrix.postScale(scaleFactor, scaleFactor);
            dstMatrix.postTranslate(dx, dy);
        }

        /**
         * Tests against the axis-aligned bounds of the mapped image, so for a rotated photo a
         * touch in a corner of that box outside the photo still counts.
         */
        public boolean containsPoint(float x, float y) {
            imageBounds.set(0f, 0f,
                    imageWidth, imageHeight);
            pointBuffer[0] = x;
            pointBuffer[1] = y;

            imageMatrix.mapRect(imageBounds);
            return imageBounds.contains(x, y);
        }

        /**
         * Returns one shared PointF that the next call overwrites; callers use it right away.
         */
        PointF getCenterPoint() {
            if (centerPoint == null) {
                centerPoint = new PointF();
            }
            if (centerBuffer == null) {
                centerBuffer = new float[2];
            }
            centerBuffer[0] = imageWidth / 2f;
            centerBuffer[1] = imageHeight / 2f;
            imageMatrix.mapPoints(centerBuffer);
            centerPoint.set(centerBuffer[0], centerBuffer[1]);
            return centerPoint;
        }

        /**
         * fitMode 0 takes the centred square of the background bitmap, e.g. 1200 x 800 gives (200,
         * 0, 1000, 800). fitMode 1 takes the largest centred area with the photo's aspect ratio: a
         * 4:3 photo on a 1000 x 1000 bitmap gives (0, 125, 1000, 875).
         */
        void computeCropRect(float w, float h) {
            if (this.fitMode == 0) {

                float size = Math.min(w, h);
                int left = (int) ((w - size) / 2);
                int top = (int) ((h - size) / 2);

                cropRect.set(left, top,
                        (int) (left + size),
                        (int) (top + size));
            } else {

                float originalRatio = imageWidth / imageHeight;
                float previewRatio = w / h;
                int left, top, right, bottom;

                if (originalRatio < previewRatio) {

                    float scaledWidth = h * originalRatio;

                    left = (int) ((w - scaledWidth) / 2);
                    right = (int) (left + scaledWidth);
                    top = 0;
                    bottom = (int) h;
                } else {

                    float scaledHeight = w / originalRatio;
                    left = 0;
                    right = (int) w;
                    top = (int) ((h - scaledHeight) / 2);
                    bottom = (int) (top + scaledHeight);
                }
                cropRect.set(left, top, right, bottom);
            }
        }

        /**
         * 0 fits the whole photo inside the canvas (smaller scale) and 1 fills it (larger scale)
         * by resetting the matrix. Rotations and flips are appended to the current matrix about
         * the photo's on-screen centre, which is taken before any change.
         */
        public void applyTransform(int operation) {
            PointF centerPoint = getCenterPoint();

            if (operation == 0) {

                imageMatrix.reset();

                float scaleFactor = Math
                        .min(cropWidth / imageWidth, cropHeight / imageHeight);

                float dx = offsetX + (cropWidth - imageWidth * scaleFactor) / 2;
                float dy = offsetY + (cropHeight - imageHeight * scaleFactor) / 2;

                imageMatrix.postScale(scaleFactor, scaleFactor);
                imageMatrix.postTranslate(dx, dy);

            } else if (operation == 1) {

                fitMatrix(imageMatrix, imageWidth, imageHeight);

            } else if (operation == 3) {

                imageMatrix.postRotate(-90, centerPoint.x, centerPoint.y);

            } else if (operation == 2) {

                imageMatrix.postRotate(90, centerPoint.x, centerPoint.y);

            } else if (operation == 4) {

                imageMatrix.postScale(-1, 1, centerPoint.x, centerPoint.y);

            } else if (operation == 5) {

                imageMatrix.postScale(1, -1, centerPoint.x, centerPoint.y);

            }

            applyMatrixToStickers(imageMatrix);
            postInvalidate();
        }

        /**
         * fitMode 0 makes the canvas a square of the smaller view side; fitMode 1 scales the photo
         * to fit the view. Example: view 1080 x 1500 and photo 4000 x 3000 scale by 0.27 to 1080 x
         * 810, so offsetY is topOffset plus 345. The photo is then reset to fit inside the canvas.
         */
        public void updateLayout() {
            float scaleFactor;

            if (fitMode == 0) {

                cropWidth = cropHeight = Math.min(viewWidth, viewHeight);

            } else if (fitMode == 1) {

                scaleFactor = Math.min(
                        viewWidth / imageWidth,
                        viewHeight / imageHeight
                );

                cropWidth = (int) (imageWidth * scaleFactor);
                cropHeight = (int) (imageHeight * scaleFactor);

            }

            offsetX = Math.abs(viewWidth - cropWidth) / 2;
            offsetY = (int) (topOffset + Math.abs(viewHeight - cropHeight) / 2);

            scaleFactor = Math
                    .min(cropWidth / imageWidth, cropHeight / imageHeight);

            float dx = offsetX + (cropWidth - imageWidth * scaleFactor) / 2;
            float dy = offsetY + (cropHeight - imageHeight * scaleFactor) / 2;

            imageMatrix.reset();
            imageMatrix.postScale(scaleFactor, scaleFactor);
            imageMatrix.postTranslate(dx, dy);

            initGuideLines();

            // The background is refitted only when a live blur bitmap exists.
            if (blurBitmap != null && !blurBitmap.isRecycled()) {
                fitMatrix(bitmapMatrix, blurBitmap.getWidth(), blurBitmap.getHeight());
                computeCropRect(blurBitmap.getWidth(), blurBitmap.getHeight());
            }

            invalidate();
        }

        /**
         * Layer order: colour fill (mode 0), blurred background, cascade frames (mode 2), photo,
         * effect overlay, snap guides, then four border rectangles that paint over anything
         * outside the canvas.
         */
        @Override
        public void onDraw(Canvas canvas) {
            cellWidth = cropWidth / 4;
            cellHeight = cropHeight / 4;

            if (mode == 0) {
                canvas.drawRect(offsetX, offsetY, offsetX + cropWidth, offsetY + cropHeight, overlayPaint);
            }

            if (mode == 2) {
                // Frames are inset in equal steps of a quarter canvas divided by cascadeCount + 1:
                // with a 1080 px canvas and four frames, the step is 54 px, giving insets of 54,
                // 108, 162 and 216 px.
                float pw = cellWidth / (cascadeCount + 1);
                float ph = cellHeight / (cascadeCount + 1);
                int i = 0;

                while (i < cascadeCount) {
                    cellRects[i].set(
                            offsetX + (i + 1) * pw,
                            offsetY + (i + 1) * ph,
                            offsetX + cropWidth - (i + 1) * pw,
                            offsetY + cropHeight - (i + 1) * ph);
                    i++;
                }
            }

            if (blurBitmap != null && !blurBitmap.isRecycled()
                    && (mode == 1 || mode == 2)) {

                canvas.drawBitmap(blurBitmap, bitmapMatrix, bitmapPaint);

                if (mode == 2) {
                    for (int i = 0; i < cascadeCount; i++) {
                        canvas.drawBitmap(blurBitmap, cropRect, cellRects[i], bitmapPaint);
                    }
                }
            }

            canvas.drawBitmap(originalBitmap, imageMatrix, bitmapPaint);

            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                canvas.drawBitmap(overlayBitmap, imageMatrix, bitmapPaint);
            }

            // Guides are stored in image coordinates and mapped through the current matrix each
            // frame, so they turn with the photo.
            if (snapped) {
                horizontalGuide.transform(imageMatrix, horizontalGuideDraw);
                verticalGuide.transform(imageMatrix, verticalGuideDraw);

                canvas.drawPath(horizontalGuideDraw, guideHelperPaint);
                canvas.drawPath(verticalGuideDraw, guideHelperPaint);
            }

            // Top strip, bottom strip right of offsetX, left strip and right strip together cover
            // everything outside the canvas.
            canvas.drawRect(0f, 0f, viewWidth, offsetY, borderPaint);
            canvas.drawRect(offsetX, offsetY+ cropHeight, viewWidth, totalHeight, borderPaint);
            canvas.drawRect(0f, 0f, offsetX, totalHeight, borderPaint);
            canvas.drawRect(offsetX + cropWidth, offsetY, viewWidth, totalHeight, borderPaint);
        }

        /**
         * Both detectors see every event first. A down outside the photo's bounds returns false,
         * so the view gets no further events for that gesture. Each handled event re-maps the
         * stickers and redraws.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            int action = event.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    float x = event.getX();
                    float y = event.getY();

                    if (!containsPoint(x, y)) {
                        return false;
                    }

                    lastX = x;
                    lastY = y;
                    pointerId = event.getPointerId(0);
                    break;

                // When the tracked finger lifts, tracking moves to the other finger (index 1 or 0)
                // and its current position becomes the drag origin, so the photo does not jump.
                case MotionEvent.ACTION_POINTER_UP:

                    snapped = false;
                    rotationAngle = 0;
                    int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointerId = event.getPointerId(pointerIndex);

                    if (pointerId == this.pointerId) {
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                        this.pointerId = event.getPointerId(newPointerIndex);
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    snapped = false;
                    pointerId = -1;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    snapped = false;
                    pointerId = -1;
                    break;

                // Dragging translates by the tracked finger's movement since the last event.
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex2 = event.findPointerIndex(this.pointerId);
                    float dx = event.getX(pointerIndex2);
                    float dy = event.getY(pointerIndex2);

                    imageMatrix.postTranslate(dx - lastX, dy - lastY);
                    lastX = dx;
                    lastY = dy;
                    break;
            }
            applyMatrixToStickers(imageMatrix);
            postInvalidate();
            return true;
        }

        /**
         * Candidate angle = matrixAngle - applied + new detector angle. Within snapThreshold of 0,
         * 90, 180, -180 or -90, the detector angle is adjusted so the step lands exactly on that
         * right angle. Example: after postRotate(-2), matrixAngle is 2; with applied 0 and
         * detector 1 the candidate 3 is within 4, so the angle becomes -2, the step rotates by 2,
         * and the photo returns to 0.
         */
        class RotationListener implements RotationGestureDetector.OnRotationListener {
            @Override
            public void onRotation(RotationGestureDetector detector) {
                float rotationAngle = detector.getAngle();

                // The early return leaves rotationAngle unchanged, so small movements add up until
                // they exceed the threshold.
                float matrixAngle = getRotationAngle(imageMatrix);
                // Already on a right angle: stay snapped while the gesture is within the threshold
                if (matrixAngle == 0 || matrixAngle == 90 || matrixAngle == 180 || matrixAngle == -180 || matrixAngle == -90) {
                    if (Math.abs(SquareImageView.this.rotationAngle - rotationAngle) < snapThreshold) {
                        snapped = true;
                        return;
                    }
                }

                if (Math.abs(matrixAngle - SquareImageView.this.rotationAngle + rotationAngle) < snapThreshold) {
                    rotationAngle = SquareImageView.this.rotationAngle - matrixAngle;
                    snapped = true;
                } else if (Math.abs(90 - (matrixAngle - SquareImageView.this.rotationAngle + rotationAngle)) < snapThreshold) {
                    rotationAngle = SquareImageView.this.rotationAngle + 90 - matrixAngle;
                    snapped = true;
                } else if (Math.abs(180 - (matrixAngle - SquareImageView.this.rotationAngle + rotationAngle)) < snapThreshold) {
                    rotationAngle = SquareImageView.this.rotationAngle + 180 - matrixAngle;
                    snapped = true;
                } else if (Math.abs(-180 - (matrixAngle - SquareImageView.this.rotationAngle + rotationAngle)) < snapThreshold) {
                    rotationAngle = SquareImageView.this.rotationAngle - 180 - matrixAngle;
                    snapped = true;
                } else if (Math.abs(-90 - (matrixAngle - SquareImageView.this.rotationAngle + rotationAngle)) < snapThreshold) {
                    rotationAngle = SquareImageView.this.rotationAngle - 90 - matrixAngle;
                    snapped = true;
                } else {
                    snapped = false;
                }

                // Rotation is about the photo's current on-screen centre.
                PointF centerPoint = getCenterPoint();

                imageMatrix.postRotate(SquareImageView.this.rotationAngle - rotationAngle,
                        centerPoint.x, centerPoint.y);

                SquareImageView.this.rotationAngle = rotationAngle;
                invalidate();
            }
        }

        /**
         * Applies each event's factor about the photo's centre, clamped to 0.1..5; factors
         * compound across events, so the total zoom is not limited.
         */
        private class ScaleListener extends
                ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleFactor = detector.getScaleFactor();
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                PointF centerPoint = getCenterPoint();
                imageMatrix.postScale(scaleFactor, scaleFactor,
                        centerPoint.x, centerPoint.y);
                invalidate();
                return true;
            }
        }
    }

    /**
     * Finishes the activity without saving.
     */
    class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }

    }

    /**
     * The first argument selects the action after saving; the render and file write run in
     * doInBackground. onPostExecute closes the progress dialog, frees memory, shows an error toast
     * on failure, then finishes, shares to one app package, or opens SaveActivity, and finally
     * requests a media scan of the file.
     */
    private class SaveTask extends BaseAsyncTask<Object, Object, Object> {
        ProgressDialog progressDialog;
        int mode = 0;
        String savedPath = null;

        @Override
        protected Object doInBackground(Object... objects) {
            if (objects != null) {
                mode = (Integer) objects[0];
            }

            savedPath = imageView.saveImageToFile();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();
            } catch (Exception ex) {

            }
            CollageUtils.releaseMemory(context);
            if (savedPath == null) {
                Toast.makeText(context, R.string.save_image_lib_save_error, Toast.LENGTH_LONG).show();
                return;
            }

            // saveCode only comes from the exit dialog, so the activity finishes after the saved
            // toast.
            if (mode == saveCode) {
                super.onPostExecute(o);

                Toast toast = Toast.makeText(context, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();

                finish();
            } else if (mode == instagramCode) {
                try {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    // The file is shared through the app's FileProvider under the authority
                    // package name + ".fileprovider", with read permission granted to the
                    // receiver.
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", new File(savedPath)));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    // The share is restricted to one app package; if it cannot be started, the
                    // catch below shows a toast and falls back to SaveActivity.
                    share.setPackage("com.instagram.android");
                    startActivityForResult(share, 470);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    openSaveActivity(savedPath, false);
                }
            } else if (mode == shareCode) {
                openSaveActivity(savedPath, true);
            }
           // The scan starts right away through a direct onMediaScannerConnected call; the
           // connection opened in the constructor is disconnected when a scan completes.
           new MediaScanner(SquareArtActivity.this,
                    new File(savedPath), "image/jpeg").onMediaScannerConnected();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.save_image_lib_saving_message));
            progressDialog.show();
        }
    }

    /**
     * The effect result is drawn over the photo with the same matrix; it is not stored as the
     * photo itself.
     */
    class SquareLibraryListener implements SquareEffectFragment.EffectListener {
        @Override
        public void onEffectApplied(Bitmap newImage) {
            imageView.overlayBitmap = newImage;
            imageView.postInvalidate();
        }
    }

    /**
     * Opens a MediaScannerConnection in the constructor and scans one file with the given MIME
     * type.
     */
    final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection connection;
        private String filePath;
        private String mimeType;

        public MediaScanner(Context context, File file, String type) {
            filePath = file.getAbsolutePath();
            mimeType = type;
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            MediaScannerConnection.scanFile(SquareArtActivity.this,
                    new String[]{filePath},
                    new String[]{mimeType},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            connection.disconnect();
                        }
                    }
            );
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }

    /**
     * Cheap changes apply while dragging: blur label, cascade count, sticker blur and opacity. The
     * expensive blur rebuild, motion blur and focal zoom wait until the finger lifts.
     */
    private class BlurSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            final int id = seekBar.getId();
            if (id == R.id.nocrop_blur_seek_bar
                    || id == R.id.seekbar_square_cascade_blur) {
                // The label shows the radius truncated, e.g. progress 61 shows 15.
                blurTextView.setText(Integer.toString((int) (progress / 4f)));
            } else if (id == R.id.seekbar_square_cascade_number) {
                // Progress 0 still gives one frame.
                imageView.cascadeCount = progress + 1;
                imageView.invalidate();
            } else if (id == R.id.seekbar_sticker_blur) {
                if (selectedSticker != null) {
                    int blurValue = (int) progressToBlur(progress);
                    selectedSticker.setBlurSticker(blurValue);
                }
            } else if (id == R.id.seekbar_sticker_opacity) {
                if (selectedSticker != null)
                    selectedSticker.setBitmapAlpha(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int id = seekBar.getId();
            if (id == R.id.nocrop_blur_seek_bar
                    || id == R.id.seekbar_square_cascade_blur) {
                int progress = seekBar.getProgress();
                float blurValue = progressToBlur(progress);
                boolean cascade = (id == R.id.seekbar_square_cascade_blur);

                // Keep the other blur bar in sync with the one just moved
                if (cascade) {
                    // Setting the other bar fires its onProgressChanged, which updates the shared
                    // blur label.
                    blurSeekBar.setProgress(progress);
                } else {
                    cascadeBlurSeekBar.setProgress(progress);
                    blurTextView.setText(Integer.toString((int) blurValue));
                }
                // The radius is truncated to an int, so progress 61 rebuilds the blur at radius
                // 15.
                imageView.updateBlur((int) blurValue, cascade);
            } else if (id == R.id.seekbar_sticker_motion_blur_distance || id == R.id.seekbar_sticker_motion_blur_angle) {
                if (selectedSticker != null) {
                    // Both values are read from the bars in tenths, e.g. progress 25 gives 2.5.
                    float distance = motionBlurDistanceSeekBar.getProgress() / 10f;
                    float angle = motionBlurAngleSeekBar.getProgress() / 10f;
                    selectedSticker.setMotionBlur(distance, angle);
                }
            } else if (id == R.id.seekbar_sticker_focal_zoom_vertical || id == R.id.seekbar_sticker_focal_zoom_horizontal) {
                if (selectedSticker != null) {
                    selectedSticker.setFocalZoom(
                            focalZoomHorizontalSeekBar.getProgress(),
                            focalZoomVerticalSeekBar.getProgress());
                }
            }
        }
    }

    /**
     * Every child added to the sticker container is cast to DecorateView and gets a touch-up
     * listener.
     */
    class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            DecorateView stickerTextView = (DecorateView) child;
            stickerTextView.setOnDecorateViewTouchUp(new StickerTouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }

        class StickerTouchUpListener implements DecorateView.TouchUpListener {

            @Override
            public void onTouchUp(DecorateData data) {
                // At each touch-up the photo's current matrix is recorded in the sticker's data.
                data.setImageMatrix(imageView.imageMatrix);
            }
        }

    }

    /**
     * onClear switches to the flat colour fill; a colour or a pattern switches to it too and
     * paints it.
     */
    class PatternListener implements PatternDownloader.PatternCallback {

        @Override
        public void onClear() {
            imageView.mode = 0;
            imageView.setPatternShader(-1, null);
        }

        @Override
        public void onColorSelected(int paintColor) {
            imageView.mode = 0;
            imageView.setPaintColor(paintColor);
        }

        /**
         * A null bitmap is ignored. Otherwise the current blur is recycled and updateBlur rebuilds
         * it, taking the downloader's pattern bitmap as its source, and mode 1 shows it as the
         * background.
         */
        @Override
        public void onBackgroundImage(Bitmap bitmap) {
            if (bitmap != null) {

                if (imageView != null && imageView.blurBitmap != null) {
                    imageView.blurBitmap.recycle();
                }

                if (imageView != null) {
                    imageView.updateBlur(imageView.patternIndex, false);
                    imageView.mode = 1;
                    imageView.invalidate();
                }
            }
        }

        @Override
        public void onPatternChosen(int patternIndex, Bitmap patternBitmap) {
            imageView.mode = 0;
            imageView.setPatternShader(patternIndex, patternBitmap);
        }
    }
}
