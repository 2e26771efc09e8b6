/*
 * Pools inflated ad rows for a list so that rows are reused instead of inflated again, moving each
 * row between an attached set and an unattached set. fetch hands out a row, marks it attached and
 * requests a fresh ad on it. detachIfMoPubView returns an attached row to the unattached pool.
 * destroyAll destroys the ad inside every pooled row and empties both sets.
 */
package com.syrira.android.presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syrira.android.phoenix.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AdMobViewCache {

    /**
     * Rows currently handed out by fetch; membership here decides whether a convertView can be
     * reused as it is.
     */
    private final Set<View> attachedAds = new HashSet<View>();
    private final Set<View> unattachedAds = new HashSet<View>();

    public void destroyAll() {

        for (View ad : unattachedAds) {
            destroyChildAd(ad);
        }
        unattachedAds.clear();

        for (View ad : attachedAds) {
            destroyChildAd(ad);
        }
        attachedAds.clear();
    }

    /**
     * Reuses convertView only if it is an attached ad row; otherwise it takes any unattached row
     * (HashSet order, so which one is unspecified) or inflates a new one. A new AdRequest is
     * loaded on every call, even when the same row is recycled.
     */
    public View fetch(View convertView, ViewGroup parent) {

        Context context = parent.getContext();

        View view;
        if (attachedAds.contains(convertView)) {
            view = convertView;
        } else {
            Iterator<View> it = unattachedAds.iterator();
            if (it.hasNext()) {
                view = it.next();
            } else {
                view = inflate(context, parent);
            }

            // For a freshly inflated view the remove does nothing; either way the row ends up only
            // in attachedAds.
            unattachedAds.remove(view);
            attachedAds.add(view);
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("6828344A284027DB3358D193D1AC550D")
                .build();

        AdView adMobView = (AdView) view.findViewById(R.id.feed_admob_ad);
        adMobView.loadAd(adRequest);

        return view;
    }

    /**
     * Only rows handed out by fetch move back to the pool; any other view is ignored.
     */
    public void detachIfMoPubView(View view) {
        if (attachedAds.remove(view)) {
            unattachedAds.add(view);
        }
    }

    private static View inflate(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.view_admob_ad, parent, false);
    }

    /**
     * Expects every pooled row to contain an AdView with this id.
     */
    private static void destroyChildAd(View view) {
        AdView adMobView = (AdView) view.findViewById(R.id.feed_admob_ad);
        adMobView.destroy();
    }
}
