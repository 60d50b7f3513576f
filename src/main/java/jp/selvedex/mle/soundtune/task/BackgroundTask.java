package jp.selvedex.mle.soundtune.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * Fixed pool of four threads with an unbounded queue; extra tasks wait and are never rejected.
     */
    public final static ExecutorService THREAD_POOL = new ThreadPoolExecutor(4, 4, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private Result result = null;
    private Future<?> future = null;

    private static Handler mainHandler = null;
    private static Handler getMainHandler() {
        synchronized (BackgroundTask.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled.
     *
     * @return <tt>true</tt> if task was cancelled
     * @see Future#isCancelled()
     */
    public final boolean isCancelled() {
        // False until executeOnExecutor has been called.
        return (future != null) ? future.isCancelled() : false;
    }

    /**
     * Attempts to cancel execution of this task. If the cancellation
     * succeeds, {@link #onCancelled(Object)} is called with the current result.
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *                              task should be interrupted
     * @return <tt>false</tt> if the task was not started or could not be cancelled;
     * <tt>true</tt> otherwise
     * @see #isCancelled()
     * @see Future#cancel(boolean)
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean result = false;
        if (future != null) {
            result = future.cancel(mayInterruptIfRunning);
            if (result) {
                // Passes whatever result is stored now, which is null if doInBackground has not
                // finished.
                onCancelled(this.result);
            }
        }
        return result;
    }

    protected void onCancelled(Result result) {
        // default implementation
    }

    protected void onPreExecute() {
        // default implementation
    }
    protected abstract Result doInBackground(Params... params);
    protected abstract void onPostExecute(Result result);

    /**
     * Runs {@link #onPreExecute()} and {@link #doInBackground(Object[])} on the
     * given executor with minimum thread priority, then posts
     * {@link #onPostExecute(Object)} to the main thread.
     *
     * @return This task.
     */
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(ExecutorService exec, final Params... params) {
        // onPreExecute runs on the pool thread, not the main thread.
        future = exec.submit(new Runnable() {
            @Override
            public void run() {
                // This changes the priority of the shared pool thread, and the change stays for
                // later tasks run on it.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                onPreExecute();
                result = doInBackground(params);
                // The result is posted to the main looper, so onPostExecute always runs on the UI
                // thread, even if the task was cancelled meanwhile.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });

        return this;
    }
}
