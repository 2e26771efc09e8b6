package com.syrira.android.util.listeners;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * An image loader ImageLoadingListener whose methods do nothing (the loader's own
 * SimpleImageLoadingListener), so listeners override only what they need.
 */
public class ImageLoadingListenerAdapter extends SimpleImageLoadingListener {
}
