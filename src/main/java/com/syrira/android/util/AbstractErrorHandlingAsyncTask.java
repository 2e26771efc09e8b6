package com.syrira.android.util;

import android.os.AsyncTask;

/**
 * <p/>
 * This class extends the {@link android.os.AsyncTask} class and provides
 * a way to deal with successes and failures from the returned {@link java.lang.Throwable}
 * objects.
 */
public abstract class AbstractErrorHandlingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Object> {

    /**
     * Any Throwable thrown by computeResult, Errors included, becomes the task's result instead of
     * escaping the background thread. That is why the declared result type is Object and not
     * Result.
     */
    @Override
    protected final Object doInBackground(Params... args) {
        Object result = null;
        try {
            result = computeResult(args);
        } catch (Throwable t) {
            result = t;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onPostExecute(Object result) {
        // A computed Result that is itself a Throwable would also go to onError. A null result
        // goes to onResult.
        if (result instanceof Throwable) {
            onError((Throwable) result);
        } else {
            onResult((Result) result);
        }
    }

    /**
     * Derivatives should implement this method with the computation to be run on a background thread.
     *
     * @param args
     * @return the {@link Result} to be dealt with on the UI thread in {@link #onResult(Object)}
     * @throws Throwable encountered during the computation
     */
    protected abstract Result computeResult(Params... args) throws Throwable;

    /**
     * Provides the value computed in the {@link #computeResult(Object...)} method.  This will occur on the UI thread.
     *
     * @param result
     */
    protected abstract void onResult(Result result);

    /**
     * An error has occurred during the computation in {@link #computeResult(Object...)}.  This will occur on the UI thread.
     *
     * @param t
     */
    protected abstract void onError(Throwable t);
}
