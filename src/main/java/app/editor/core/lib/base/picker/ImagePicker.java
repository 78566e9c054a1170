package app.editor.core.lib.base.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.editor.core.lib.base.util.UriUtils;

/**
 * Turns a picker's result into a file path and tells its callback once the image is ready.
 */
public class ImagePicker {

    public String imagePath;
    private final Activity activity;
    private Callback callback;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sets imagePath to the result's image as a file, then calls onImageReady. A result with no
     * readable image leaves imagePath null and calls nothing.
     */
    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        imagePath = uri == null ? null : UriUtils.getPath(activity, uri);
        if (imagePath != null) {
            callback.onImageReady();
        }
    }

    public interface Callback {
        void onImageReady();
    }
}
