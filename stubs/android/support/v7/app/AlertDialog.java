/*
 * Stand-in for the appcompat AlertDialog and its Builder over the platform's
 * android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike appcompat's AlertDialog, which is itself a Dialog, this one only wraps a platform dialog
 * and offers nothing but show.
 */
public class AlertDialog {

    private final android.app.AlertDialog platform;

    AlertDialog(android.app.AlertDialog platform) {
        this.platform = platform;
    }

    public void show() {
        platform.show();
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder platform;

        public Builder(Context context) {
            platform = new android.app.AlertDialog.Builder(context);
        }

        public Builder setMessage(int messageId) {
            platform.setMessage(messageId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            platform.setCancelable(cancelable);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            platform.setNeutralButton(textId, listener);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(platform.create());
        }
    }
}
