/*
 * Stores the application context in a static for code that has none of its own, and initialises
 * the shared ImageLoader singleton with memory and disk caching on by default. Both happen each
 * time onCreate runs.
 */
package com.syrira.android;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: gives the code that has no context of its own (preferences, resources,
 * assets) the application context, and sets up the image loader that the views share.
 */
public class SyriraApp extends Application {

    /**
     * Null until onCreate has run; getContext returns whatever was stored last.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The loader must be initialised before any view asks it to display; AppTestBase destroys
        // it and calls onCreate again before each test.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public static Context getContext() {
        return context;
    }
}
