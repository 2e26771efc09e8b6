/*
 * Shows a screen for linking a Facebook and a Twitter account and for switching intent-based
 * sharing on or off. onCreate builds one client per network and routes its callbacks to this
 * screen's listeners. Each login, logout or error callback redraws that network's row from the
 * current linked state. Taps on a row's switch call login or logout on that network's client. The
 * intents switch stores its setting and hides both network rows while it is on. All view work is
 * handed to queue rather than run inline.
 */
package com.syrira.android.presenter.fragment.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.syrira.android.model.SocialNetwork;
import com.syrira.android.model.facebook.FacebookClient;
import com.syrira.android.model.facebook.FacebookListener;
import com.syrira.android.model.intents.IntentsClient;
import com.syrira.android.model.twitter.TwitterClient;
import com.syrira.android.model.twitter.TwitterListener;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.State;

import java.util.Set;

import twitter4j.Status;

public class SharingScreen extends ScreenFragment {
    private static final String TAG = "SharingScreen";

    /**
     * Created in onCreate; the lifecycle methods, the Facebook listener's redraws and the switch
     * listener all drive it, so it must exist before onStart.
     */
    private FacebookClient facebookClient;

    /**
     * Login, logout, exception and error callbacks all end by redrawing the Facebook row, so the
     * switch goes back to the client's real linked state even when a login fails. A publish only
     * shows a toast.
     */
    private final FacebookListener facebookListener = new FacebookListener() {
        @Override
        public void onFacebookPublish(String postId) {
            Toast.makeText(getActivity(),
                "Facebook: Published post with id: " + postId,
                Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFacebookLogout() {
            repopulateFacebook();
        }

        @Override
        public void onFacebookLogin(String userName) {
            repopulateFacebook();
        }

        @Override
        public void onFacebookException(Throwable e) {
            Log.e(TAG, "Failed with Facebook exception", e);
            repopulateFacebook();
        }

        @Override
        public void onFacebookError(FacebookRequestError error) {
            // Only the error message text is logged, with no stack trace, since a
            // FacebookRequestError is not a Throwable.
            Log.e(TAG, "Failed with Facebook error" + error.getErrorMessage());
            repopulateFacebook();
        }
    };

    /**
     * Created in onCreate with the saved state, and used by the switch listener and by
     * onTwitterReceiveLogin.
     */
    private TwitterClient twitterClient;

    /**
     * Login, logout and error callbacks redraw the Twitter row the same way the Facebook listener
     * does.
     */
    private final TwitterListener twitterListener = new TwitterListener() {
        @Override
        public void onTwitterRequestLogin(Uri uri) {
            // Login starts by handing the authorisation URI to whatever activity handles
            // ACTION_VIEW; the result comes back later through onTwitterReceiveLogin.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        @Override
        public void onTwitterReceiveLogin(Uri uri) {
            // Only a URI that starts with the client's callback URL finishes the login. A null URI
            // or any other URI is ignored.
            if (uri != null && uri.toString().startsWith(TwitterClient.getCallbackUrl())) {
                twitterClient.completeLogin(uri);
            }
        }

        @Override
        public void onTwitterPublish(Status tweet) {
            Toast.makeText(getActivity(),
                "Twitter: Published tweet with id " + tweet.getId(),
                Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTwitterLogout() {
            repopulateTwitter();
        }

        @Override
        public void onTwitterLogin(String userName) {
            repopulateTwitter();
        }

        @Override
        public void onTwitterError(Throwable e) {
            Log.e(TAG, "Failed with Twitter error", e);
            repopulateTwitter();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both clients get the saved instance state so they can restore across re-creation. The
        // listeners are attached straight away, so no callback arrives before they are set.
        facebookClient = new FacebookClient(getActivity(), savedInstanceState);
        facebookClient.setFacebookListener(facebookListener);

        twitterClient = new TwitterClient(savedInstanceState);
        twitterClient.setTwitterListener(twitterListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_sharing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The intents row reuses the same networkSwitch id as the network rows, so the lookup goes
        // through that row's container first.
        Switch networkSwitch = (Switch) findViewById(R.id.intents).findViewById(R.id.networkSwitch);
        boolean intentsEnabled = IntentsClient.isEnabled();
        updateLayout(intentsEnabled);
        // The switch is set to its stored value before the listener is attached, so showing the
        // saved value does not call IntentsClient.setEnabled again.
        networkSwitch.setChecked(intentsEnabled);
        networkSwitch.setOnCheckedChangeListener(intentsCheckListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Facebook client starts after the fragment and stops before it in onStop, so it only
        // runs while the fragment is started.
        facebookClient.onStart();
    }

    @Override
    public void onStop() {
        facebookClient.onStop();
        super.onStop();
    }

    @Override
    public void onEnter(State enteringState, State exitingState, boolean screenSwitched,
                        Set<StateStack.StateFlag> flags) {
        // Rows are rebuilt only when this screen becomes the visible one, so they reflect any
        // login or setting change made while it was hidden.
        if (screenSwitched) {
            boolean intentsEnabled = IntentsClient.isEnabled();
            updateLayout(intentsEnabled);
            repopulateFacebook();
            repopulateTwitter();
        }
    }

    @Override
    public void onExit(State exitingState, State enteringState, boolean screenSwitched) {
    }

    /**
     * Forwards an activity result to the Facebook client through queue, so it is handled in the
     * same way as this screen's other view work.
     */
    public void onFBActivityResult(final int requestCode, final int resultCode, final Intent data) {
        queue(new Runnable() {
            @Override
            public void run() {
                facebookClient.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Reaches the same URI check as the listener's own callback, but goes through queue.
     */
    public void onTwitterReceiveLogin(final Uri uri) {
        queue(new Runnable() {
            @Override
            public void run() {
                twitterListener.onTwitterReceiveLogin(uri);
            }
        });
    }

    private void updateLayout(final boolean intentsEnabled) {
        queue(new Runnable() {
            @Override
            public void run() {
                // Enabled intents hide both network rows but keep their space (INVISIBLE, not
                // GONE). For example, true gives INVISIBLE and false gives VISIBLE.
                int visibility = intentsEnabled ? View.INVISIBLE : View.VISIBLE;
                findViewById(SocialNetwork.FACEBOOK.layoutId).setVisibility(visibility);
                findViewById(SocialNetwork.TWITTER.layoutId).setVisibility(visibility);
            }
        });
    }

    /**
     * Fills one network row with its icon, name, linked text, account name and switch state, all
     * read from the SocialNetwork value at the time the queued task runs.
     */
    private void populate(final SocialNetwork network) {
        queue(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) findViewById(network.layoutId);
                ImageView networkIcon = (ImageView) layout.findViewById(R.id.networkIcon);
                networkIcon.setImageResource(network.imageRes);

                TextView networkName = (TextView) layout.findViewById(R.id.networkName);
                networkName.setText(network.nameRes);

                TextView networkLinked = (TextView) layout.findViewById(R.id.networkLinked);
                networkLinked.setText(network.isLinked() ? R.string.network_linked
                    : R.string.network_not_linked);

                TextView networkAccount = (TextView) layout.findViewById(R.id.networkAccount);
                networkAccount.setText(network.getLinkedUserName());

                Switch networkSwitch = (Switch) layout.findViewById(R.id.networkSwitch);
                // The previous listener goes first, so showing the state logs nothing in or out.
                networkSwitch.setOnCheckedChangeListener(null);
                networkSwitch.setChecked(network.isLinked());
                // A new listener is built on every redraw, bound to this row's network.
                networkSwitch.setOnCheckedChangeListener(new SocialNetworkCheckChangeListener(
                    network));
            }
        });
    }

    private void repopulateFacebook() {
        populate(SocialNetwork.FACEBOOK);
    }

    private void repopulateTwitter() {
        populate(SocialNetwork.TWITTER);
    }

    private class SocialNetworkCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        private SocialNetwork network;

        public SocialNetworkCheckChangeListener(SocialNetwork network) {
            this.network = network;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the switch logs in to that network and unchecking it logs out. A network
            // other than these two does nothing.
            switch (network) {
                case FACEBOOK:
                    if (isChecked) {
                        facebookClient.login();
                    } else {
                        facebookClient.logout();
                    }
                    break;
                case TWITTER:
                    if (isChecked) {
                        twitterClient.login();
                    } else {
                        twitterClient.logout();
                    }
                    break;
            }
        }
    }

    /**
     * Stores the setting first and then queues a layout update, so the network rows hide or show
     * to match the new value.
     */
    private CompoundButton.OnCheckedChangeListener intentsCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            IntentsClient.setEnabled(isChecked);
            queue(new Runnable() {
                @Override
                public void run() {
                    updateLayout(isChecked);
                }
            });
        }
    };

}
