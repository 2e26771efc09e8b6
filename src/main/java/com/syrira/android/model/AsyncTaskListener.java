package com.syrira.android.model;

/**
 * Callback receiving a background task's result or its error.
 */
public interface AsyncTaskListener {
	
   public abstract void onResult(Object result);
   public abstract void onError(Throwable e);   
}
