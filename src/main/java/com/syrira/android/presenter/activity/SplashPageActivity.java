/*
 * Shows the splash screen while startup runs as a fixed chain: the ad configuration JSON is
 * fetched off the main thread, its per-tier feed ad settings are copied into
 * FeedTier.ARTICLE_TIERS, and an optional sponsor logo is shown, with an impression request sent
 * once the logo loads. Every branch of that chain, whether it succeeds or fails, ends in
 * checkForVelocity. That method either passes a velocity post and feed from the launching intent
 * to MainActivity or falls back to fetching the hot, rising and new feeds. startMainActivity is
 * the single exit, and it keeps the splash on screen until at least one second has passed since
 * onCreate recorded startTime.
 */
package com.syrira.android.presenter.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.syrira.android.model.AdConfiguration;
import com.syrira.android.model.AsyncTaskListener;
import com.syrira.android.model.FeedRetrievalTask;
import com.syrira.android.model.SplashAdConfiguration;
import com.syrira.android.model.notifications.NotificationClient;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.VelocityRetriever;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.http.HttpRetriever;
import com.syrira.android.util.http.HttpRetrieverException;
import com.syrira.android.util.listeners.ImageLoadingListenerAdapter;
import com.syrira.android.util.omniture.TrackingHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Splash Page
 */
public class SplashPageActivity extends Activity {
    private static final String AD_CONFIG_URL = "http://news.example/clients/android/adconfig.json";
    /**
     * Extra keys put on the intent that starts MainActivity: init_feeds carries the feed retrieval
     * result, and the two velocity keys carry the post and its article feed.
     */
    public static final String KEY_EXTRAS_INIT_FEEDS = "init_feeds";
    public static final String KEY_EXTRAS_VELOCITY_POST = "velocity_post";
    public static final String KEY_EXTRAS_VELOCITY_FEED = "velocity_feed";

    /**
     * Wall-clock time taken in onCreate, used by startMainActivity to measure how long the splash
     * has been on screen.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_splash_page);
        this.startTime = System.currentTimeMillis();

        TrackingHelper.configureAppMeasurement(this);
        NotificationClient.getInstance(this).init();

        // Load ad config
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A retrieval failure is only logged and leaves json null, which onPostExecute
                // treats as a missing config and skips ahead.
                String json = null;
                try {
                    json = new HttpRetriever().retrieve(params[0]);
                } catch (HttpRetrieverException e) {
                    e.printStackTrace();
                }
                return json;
            }

            @Override
            protected void onCancelled(String result) {
                // A cancelled load takes the same path as a failed one, so startup still reaches
                // MainActivity.
                this.skip();
            }

            @Override
            protected void onPostExecute(String result) {
                // There are three outcomes: a null response or JSON that parseConfigJson rejects
                // both skip straight to checkForVelocity, and only a parsed config goes through
                // onAdConfigLoad, which itself ends in checkForVelocity.
                if (result == null) {
                    Log.w("Ad Config", "Ad Config JSON is null!");
                    this.skip();
                } else {
                    AdConfiguration cfg = new AdConfiguration();
                    if (cfg.parseConfigJson(result)) {
                        onAdConfigLoad(cfg);
                    } else {
                        Log.w("Ad Config", "Ad Config JSON is malformed!");
                        this.skip();
                    }
                }
            }

            // Despite its name, this does not stop startup; it only bypasses the ad setup and
            // continues the chain.
            private void skip() {
                Log.w("Ad Config", "Ad Config Loading cancelled. Skipping...");
                checkForVelocity();
            }
        }.execute(AD_CONFIG_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopActivity in onPause, so tracking covers only the time the splash is in
        // the foreground.
        TrackingHelper.startActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackingHelper.stopActivity();
    }

    /**
     * Called from onPostExecute, so it runs on the main thread. The feed ad settings are stored on
     * the shared FeedTier.ARTICLE_TIERS objects, so later code reading those tiers sees them. The
     * splash sponsorship then decides whether startup waits for a logo before continuing.
     */
    private void onAdConfigLoad(AdConfiguration cfg) {
        for (FeedTier t : FeedTier.ARTICLE_TIERS) {
            // Looked up by each tier's key; whatever getFeedAdConfiguration returns, including for
            // a key it does not know, is stored as is.
            t.feedAdsConfiguration = cfg.getFeedAdConfiguration(t.key);
        }

        final SplashAdConfiguration splashCfg = cfg.getSplashAdConfiguration();
        // With no active sponsorship there is no logo to wait for, so startup continues at once.
        if (!splashCfg.isSponsorshipActive()) {
            checkForVelocity();
        } else {
            final View presentedByImage = findViewById(R.id.presented_by);
            final ImageView logoImage = (ImageView) findViewById(R.id.sponsor_logo);
            final String iconUrl = splashCfg.getLogoUrl();
            // All three listener outcomes call checkForVelocity, so a slow or broken logo URL
            // delays startup but never blocks it; only a successful load reveals the two views and
            // fires the impression.
            ImageLoader.getInstance().displayImage(iconUrl, logoImage, new ImageLoadingListenerAdapter() {
                @Override
                public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                    presentedByImage.setVisibility(View.VISIBLE);
                    logoImage.setVisibility(View.VISIBLE);

                    new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String... params) {
                            // Both placeholders are filled in the background: ord gets the current
                            // time in milliseconds as a string, so each request URL differs, and
                            // the splash config's tracker key replaces the posts placeholder.
                            String impUrl = "https://ad.doubleclick.net/ad/android.mash.main/;posts=[tracker key];sz=1x1;ord=[random number]";
                            String r = new Date().getTime() + "";
                            impUrl = impUrl.replace("[random number]", r);
                            impUrl = impUrl.replace("[tracker key]", params[0]);
                            try {
                                // The response is discarded because only the request itself
                                // matters; a failure is just logged.
                                new HttpRetriever().retrieve(impUrl);
                            } catch (HttpRetrieverException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute(splashCfg.getTrackerKey());

                    // Called right after the impression task is started, not after it finishes, so
                    // the request does not hold up startup.
                    checkForVelocity();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    checkForVelocity();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    checkForVelocity();
                }
            });
        }
    }

    /**
     * checkIntentAndRetrieve reports whether the launching intent is a velocity launch. In that
     * case the listener starts MainActivity with the post and feed, or falls back to the standard
     * feeds on error. When it returns false, the standard feed path is started directly below.
     */
    private void checkForVelocity() {
        // If started from velocity, pass its post and feed on to the MainActivity
        boolean isVelocity = VelocityRetriever.checkIntentAndRetrieve(this, this.getIntent(), new VelocityRetriever.VelocityRetrieverListener() {

            @Override
            public void onResult(Post velocityPost, ArrayList<PostSummary> articleFeed) {
                Intent i = new Intent(SplashPageActivity.this, MainActivity.class);
                i.putExtra(KEY_EXTRAS_VELOCITY_POST, velocityPost);
                i.putExtra(KEY_EXTRAS_VELOCITY_FEED, articleFeed);
                startMainActivity(i);
            }

            @Override
            public void onError(Throwable t) {
                Log.i("Splash Page Activity", "Falling back to standard feed");
                startMainActivityWithFeed();
            }
        });

        if (!isVelocity) {
            this.startMainActivityWithFeed();
        }
    }

    /**
     * Fetches the initial feeds and starts MainActivity either way: with the result as the
     * init_feeds extra on success, or with a bare intent on error so the app still opens.
     */
    private void startMainActivityWithFeed() {
        Log.i("Splash Page Activity", "Loading all feeds");
        AsyncTaskListener l = new AsyncTaskListener() {
            @Override
            public void onResult(Object result) {
                Log.i("Splash Page Activity", "Init feeds Loaded. Starting Main Activity");
                // with the loaded feeds as an extra
                Intent intent = new Intent(SplashPageActivity.this, MainActivity.class);
                // The result arrives as Object; the cast selects the Serializable putExtra
                // overload, and a non-Serializable result would throw ClassCastException here.
                intent.putExtra(KEY_EXTRAS_INIT_FEEDS, (Serializable)result);
                startMainActivity(intent);
            }

            @Override
            public void onError(Throwable t) {
                Log.e("Splash Page Activity", "Error loading init feeds. Here's the stack trace:");
                t.printStackTrace();
                startMainActivity(new Intent(SplashPageActivity.this, MainActivity.class));
            }
        };
        // The feed names go in the second parameter as one comma-separated string; every other
        // position is null.
        FeedRetrievalTask feedTask = new FeedRetrievalTask(l);

        // load the hot, rising and new feeds
        feedTask.execute(null, "hot,rising,new", null, null, null);
    }

    /**
     * Enforces a minimum splash time of 1000 ms measured from onCreate. For example, if the chain
     * finishes after 350 ms, remainingTime is 650 and the launch is posted 650 ms later; after
     * 1200 ms it is -200 and the launch runs immediately.
     */
    private void startMainActivity(Intent i) {
        final Runnable r = () -> {
            // The progress indicator is hidden just before MainActivity starts, on both the
            // delayed and the immediate path.
            SplashPageActivity.this.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
            startActivity(i);
        };

        long dTime = System.currentTimeMillis() - startTime;
        long remainingTime = 1000 - dTime;

        Log.i("Splash Page Activity", "Loading MainAcitvty. Time duration: " + dTime);
        if (remainingTime > 0) {
            // new Handler() attaches to the looper of the calling thread, so the delayed launch
            // runs on that same thread.
            new Handler().postDelayed(r, remainingTime);
        } else {
            r.run();
        }
    }
}
