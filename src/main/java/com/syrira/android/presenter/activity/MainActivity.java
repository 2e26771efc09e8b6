/*
 * Main portrait-only Activity. Its helpers (views, screens, state stack, connectivity monitor) are
 * created on first use by getters and reused afterwards. It also owns Facebook and Twitter clients
 * whose callbacks go to a shared sharing handler. Once the content view has been posted to, it
 * either restores the state stack or opens a first screen chosen from the splash page's intent
 * extras. Lifecycle callbacks are forwarded to the clients and the connectivity monitor, and each
 * step is recorded in the static lifecycleState string.
 */
package com.syrira.android.presenter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syrira.android.model.facebook.FacebookClient;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.model.twitter.TwitterClient;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.mainact.ConnectivityMonitor;
import com.syrira.android.presenter.mainact.MainActivitySharingHandler;
import com.syrira.android.presenter.mainact.MenuHolder;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.states.State;
import com.syrira.android.util.VelocityRetriever;
import com.syrira.android.util.feed.FeedCache;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.FeedUtil;
import com.syrira.android.util.feed.group.MainFeedGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MainActivity extends FragmentActivity {

    public static final String INACTIVE_STATE = "inactiveState";
    /**
     * Static and shared by every instance; it holds the name of the last lifecycle step.
     */
    public static String lifecycleState = INACTIVE_STATE;

    /**
     * Each cached helper stays null until its getter first runs.
     */
    private ScreenHolder cachedScreenHolder;
    private ViewHolder cachedViewHolder;
    private StateStack cachedStateStack;
    private ConnectivityMonitor cachedConnectivityMonitor;

    private FacebookClient facebookClient;
    private TwitterClient twitterClient;
    private MainActivitySharingHandler sharingHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleState = "created";
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Creates the view holder and sets it up before the clients exist.
        getViewHolder().setup();

        // The handler is created first because both clients take it as their listener. Both
        // clients get savedInstanceState so they can read back what they wrote in
        // onSaveInstanceState.
        sharingHandler = new MainActivitySharingHandler(this);
        facebookClient = new FacebookClient(this, savedInstanceState);
        facebookClient.setFacebookListener(sharingHandler);
        twitterClient = new TwitterClient(savedInstanceState);
        twitterClient.setTwitterListener(sharingHandler);

        /* Restore state or open the initial screen once the content view has been posted to */
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                // Skips all work if the Activity began finishing before the posted runnable ran.
                if (!isFinishing()) {
                    Intent i = getIntent();
                    // Any state other than INIT_STATE is restored. Otherwise a velocity post extra
                    // selects the velocity alert, and with no such extra the feed is opened.
                    if (getStateStack().currState() != State.INIT_STATE) {
                        getStateStack().restore();
                    } else {
                        if (i.hasExtra(SplashPageActivity.KEY_EXTRAS_VELOCITY_POST)) {
                            @SuppressWarnings("unchecked")
                            Collection<PostSummary> velocityFeed = (Collection<PostSummary>) i
                                    .getSerializableExtra(SplashPageActivity.KEY_EXTRAS_VELOCITY_FEED);
                            // The feed and the post come from two separate extras; only the post's
                            // key is checked, so the feed may be null.
                            Post velocityPost = (Post) i.getSerializableExtra(SplashPageActivity.KEY_EXTRAS_VELOCITY_POST);
                            getStateStack().openVelocityAlert(velocityPost, velocityFeed);
                        } else {
                            // The cached main feed is preloaded with the hot, rising and new lists
                            // when the splash page sent them, and then always opens on the hot
                            // tier at position 0.
                            MainFeedGroup feedGroup = FeedCache.getMainFeed(null);
                            if (i.hasExtra(SplashPageActivity.KEY_EXTRAS_INIT_FEEDS)) {
                                Map<String, Collection<PostSummary>> result = FeedUtil.convertResult(i.getSerializableExtra(SplashPageActivity.KEY_EXTRAS_INIT_FEEDS));
                                Collection<PostSummary> h = result.get(FeedTier.HOT.key);
                                Collection<PostSummary> r = result.get(FeedTier.RISING.key);
                                Collection<PostSummary> n = result.get(FeedTier.NEW.key);
                                feedGroup.preload(h, r, n);
                            }
                            getStateStack().openFeed(feedGroup, FeedTier.HOT, 0);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleState = "resumed";
        // Registered only while resumed; onPause unregisters it before super.onPause.
        getConnectivityMonitor().register();
    }

    @Override
    protected void onPause() {
        getConnectivityMonitor().unregister();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state stack is saved first, and then each client writes into the same bundle.
        getStateStack().save();

        if (facebookClient != null) {
            facebookClient.onSaveInstanceState(outState);
        }
        if (twitterClient != null) {
            twitterClient.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        lifecycleState = "started";
        // Assumes onCreate has set facebookClient; unlike onSaveInstanceState, there is no null
        // check here.
        facebookClient.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        lifecycleState = "stopped";
        facebookClient.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No MainActivity is left: a notification tap starts the app from the splash page again.
        lifecycleState = INACTIVE_STATE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // The sharing screen sees the result before the Facebook client does.
        getScreenHolder().getSharingScreen().onFBActivityResult(requestCode, resultCode, intent);
        facebookClient.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        lifecycleState = "new intent";

        Uri uri = intent.getData();
        // Only URIs starting with the Twitter callback URL complete a login; any other data, or
        // none, is ignored here.
        if (uri != null && uri.toString().startsWith(TwitterClient.getCallbackUrl())) {
            twitterClient.completeLogin(uri);
        }

        // Every new intent is checked for a velocity post. On success a velocity alert opens; on
        // failure the error is only logged.
        VelocityRetriever.checkIntentAndRetrieve(this, intent, new VelocityRetriever.VelocityRetrieverListener() {
            @Override
            public void onResult(Post velPost, ArrayList<PostSummary> velFeed) {
                getStateStack().openVelocityAlert(velPost, velFeed);
            }

            @Override
            public void onError(Throwable e) {
                Log.e("Velocity Retrieval", "Failed to retrieve velocity", e);
            }
        }, true);

        // Receives the URI even when it is null or not a Twitter callback.
        getScreenHolder().getSharingScreen().onTwitterReceiveLogin(uri);
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the state stack alone; super is not called, so the Activity does not
        // finish by default.
        getStateStack().back();
    }

    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        // Clearing an EditText's focus can move focus elsewhere, so the focus is read again below.
        if (currentFocus != null && currentFocus instanceof EditText) {
            currentFocus.clearFocus();
        }

        // Hide the keyboard
        currentFocus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, no window token is available and the keyboard is left alone.
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public FacebookClient getFacebookClient() {
        return facebookClient;
    }

    public TwitterClient getTwitterClient() {
        return twitterClient;
    }

    public ConnectivityMonitor getConnectivityMonitor() {
        if (cachedConnectivityMonitor == null) {
            cachedConnectivityMonitor = new ConnectivityMonitor(this);
        }
        return cachedConnectivityMonitor;
    }

    public ViewHolder getViewHolder() {
        if (cachedViewHolder == null) {
            cachedViewHolder = new ViewHolder(this);
        }
        return cachedViewHolder;
    }

    public MenuHolder getMenuHolder() {
        // The menu holder belongs to the view holder, so this also creates the view holder if it
        // does not exist yet.
        return getViewHolder().menuHolder;
    }

    public ScreenHolder getScreenHolder() {
        if (cachedScreenHolder == null) {
            cachedScreenHolder = new ScreenHolder(this);
        }
        return cachedScreenHolder;
    }

    public StateStack getStateStack() {
        if (cachedStateStack == null) {
            // Created once per Activity and reused. onCreate and onSaveInstanceState reach it only
            // through this getter.
            cachedStateStack = new StateStack(this);
        }
        return cachedStateStack;
    }
}
