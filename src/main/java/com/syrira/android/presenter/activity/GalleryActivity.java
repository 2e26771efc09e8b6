/*
 * Shows a gallery's items in a ViewPager, one GalleryEntryFragment per item, each built with its
 * index. The current page is saved and restored across recreation. Page changes tell the old and
 * new fragments about their visibility. Opening the gallery and each getEntry call send a tracking
 * event on a background AsyncTask. getEntryCount, getEntry and getEntryFragment give index-based
 * access to the items and fragments.
 */
package com.syrira.android.presenter.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.GalleryEntryFragment;
import com.syrira.android.util.omniture.TrackingHelper;

public class GalleryActivity extends FragmentActivity {

    public static final String KEY_GALLERY_INFO = "gallery_info";
    public static final String KEY_CURRENT_PAGE = "gallery_current_page";

    private GalleryInfo gallery;
    private GalleryEntryFragment[] fragments;

    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // The starting Intent must carry a GalleryInfo under KEY_GALLERY_INFO; without it this
        // line throws.
        gallery = (GalleryInfo) getIntent().getExtras().get(KEY_GALLERY_INFO);
        // One fragment slot per item, and the array length is what getCount reports.
        fragments = new GalleryEntryFragment[gallery.getItems().length];
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = new GalleryEntryFragment().init(i);
        }

        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE, 0);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        // Keeps two pages alive on each side of the current one.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return getEntryCount();
            }

            @Override
            public Fragment getItem(int i) {
                return getEntryFragment(i);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int i) {
                // After a restore the pager shows the restored fragment, so the array holds that one.
                return fragments[i] = (GalleryEntryFragment) super.instantiateItem(container, i);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int newPage) {
                // The old page is told it is hidden before currentPage moves, and the new page is
                // then told it is shown.
                fragments[currentPage].onVisibilityChanged(false);
                currentPage = newPage;
                fragments[currentPage].onVisibilityChanged(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Sent once per onCreate, off the main thread. The 0 argument marks the gallery-open
        // event, where getEntry passes 1.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Track view gallery action
                TrackingHelper.trackAppStateGalleryView(
                        gallery.getTitle(),
                        gallery.getPost().getChannel(),
                        "", 0,
                        "Gal | " + gallery.getId() + " | " + gallery.getTitle(),
                        "", "", gallery.getPost().getAuthor());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can read it back from savedInstanceState.
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
        super.onSaveInstanceState(outState);
    }

    public int getEntryCount() {
        return fragments.length;
    }

    /**
     * Every call fires a slide-tracking event and then returns item i. An index outside the items
     * array throws ArrayIndexOutOfBoundsException.
     */
    public GalleryInfo.Item getEntry(final int i) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Track view gallery slide action
                TrackingHelper.trackAppStateGalleryView(
                        gallery.getTitle(),
                        gallery.getPost().getChannel(),
                        "", 1,
                        "Gal | " + gallery.getId() + " | " + gallery.getTitle(),
                        "", "", gallery.getPost().getAuthor());
                return null;
            }
        }.execute();

        return gallery.getItems()[i];
    }

    public Fragment getEntryFragment(int i) {
        // Returns whatever instantiateItem last stored, which after a restore is the pager's
        // restored fragment.
        return fragments[i];
    }
}
