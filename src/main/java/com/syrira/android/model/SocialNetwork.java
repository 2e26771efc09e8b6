/*
 * Lists the supported social networks with a layout id, a name string and an icon resource for
 * each one. Each constant gets its linked state and linked user name from the static methods of
 * its own client class.
 */
package com.syrira.android.model;

import com.syrira.android.model.facebook.FacebookClient;
import com.syrira.android.model.twitter.TwitterClient;
import com.syrira.android.phoenix.R;

public enum SocialNetwork {
        FACEBOOK(R.id.facebook, R.string.network_facebook, R.drawable.ic_menu_facebook){
            @Override
            public String getLinkedUserName() {
                return FacebookClient.getLinkedUserName();
            }

            @Override
            public boolean isLinked() {
                return FacebookClient.isLinked();
            }
        },
        TWITTER(R.id.twitter, R.string.network_twitter, R.drawable.ic_menu_twitter){
            @Override
            public String getLinkedUserName() {
                return TwitterClient.getLinkedUserName();
            }

            @Override
            public boolean isLinked() {
                return TwitterClient.isLinked();
            }
        };

        public final int layoutId;
        public final int nameRes;
        public final int imageRes;

        /**
         * The three values are Android resource ids for the view, the display name and the icon.
         */
        SocialNetwork(int layoutId, int nameRes, int imageRes){
            this.layoutId = layoutId;
            this.nameRes = nameRes;
            this.imageRes = imageRes;
        }

        /**
         * Each constant must override both methods.
         */
        public abstract String getLinkedUserName();
        public abstract boolean isLinked();
}
