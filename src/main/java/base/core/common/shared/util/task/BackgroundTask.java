package base.core.common.shared.util.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * A small background task: onPreExecute runs on the caller's thread, doInBackground on a shared
 * background thread, then onPostExecute gets its result on the main thread. Cancelling only marks the task (and stops it if it has not
 * started); onPostExecute still runs for a task that had started and checks isCancelled itself.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /** The background thread; tasks run on it one after another. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile boolean cancelled;
    private Future<?> future;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        onPreExecute();
        future = EXECUTOR.submit(new Runnable() {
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
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }
}
