package app.editor.core.lib.base.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A task whose background part runs on its own thread: onPreExecute runs on the caller's thread,
 * doInBackground on the new one, and onPostExecute gets the result on the main thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        onPreExecute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
