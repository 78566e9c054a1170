/*
 * Stand-in for the appcompat AlertDialog and its Builder, shrunk names included, over the
 * platform's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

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

        /** The message. */
        public Builder a(int messageId) {
            platform.setMessage(messageId);
            return this;
        }

        /** Cancelable. */
        public Builder a(boolean cancelable) {
            platform.setCancelable(cancelable);
            return this;
        }

        /** The positive button. */
        public Builder c(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setPositiveButton(text, listener);
            return this;
        }

        /** The negative button. */
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setNegativeButton(text, listener);
            return this;
        }

        /** The neutral button. */
        public Builder b(int textId, DialogInterface.OnClickListener listener) {
            platform.setNeutralButton(textId, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            return new AlertDialog(platform.create());
        }
    }
}
