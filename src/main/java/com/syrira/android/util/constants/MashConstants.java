/*
 * Holds API and website URL constants and routes links clicked in the app. handleLink turns a
 * string into a Uri with toUri. When the context is a MainActivity with a state stack and the host
 * is the site's bare host, article paths open in the app, and the about, privacy and terms paths
 * launch their menu items. Any other link goes to an external activity through an Intent. Any
 * exception along the way is logged and swallowed.
 */
package com.syrira.android.util.constants;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.mainact.MenuHolder;
import com.syrira.android.presenter.mainact.StateStack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MashConstants {

    // URLs related to the API
    public static final String SYRIRA_API_BASE = "https://api.newssite.example/v1/";
    public static final String SYRIRA_API_POSTS = SYRIRA_API_BASE + "posts/";
    public static final String SYRIRA_API_POSTS_TIERS = SYRIRA_API_BASE + "posts/tiers/";
    public static final String SYRIRA_API_POST_BY_ID = SYRIRA_API_BASE + "posts/postid.json";
    public static final String SYRIRA_API_SEARCH = SYRIRA_API_BASE + "search.json";
    /**
     * Holds a {0} placeholder in the user segment of the path.
     */
    public static final String SYRIRA_API_NOTIFICATION_SUBSCRIBE = SYRIRA_API_BASE + "users/{0}/subscribe";
    // URLs related to the website
    public static final String SYRIRA_HOST = "newssite.example";
    public static final String WEBSITE = "http://newssite.example";
    public static final String WEBSITE_BARE = "newssite.example";
    public static final String CATEGORY_PAGE = WEBSITE + "/category";
    public static final String PRIVACY = WEBSITE + "/privacy/?phoenix=1";
    public static final String TERMS = WEBSITE + "/terms/?phoenix=1";
    public static final String ABOUT = WEBSITE + "/about/?phoenix=1";
    // HTML strings related to the WebView
    public static final String HEADER = "header_post.html";
    public static final String FOOTER = "footer_post.html";
    // Pattern that matches URL segments describing articles
    public static final Pattern ARTICLE_PATTERN = Pattern.compile("/\\d\\d\\d\\d/\\d\\d/\\d\\d/\\S+");
    public static final String SPLASH_PAGE_TRACKER_URL = "https://ad.doubleclick.net/ad/android.mash.main/;posts=[tracker key];sz=1x1;ord=[random number]";

    private MashConstants() {
    }

    public static void handleLink(Context context, String linkString) {
        try {
            Uri link = MashConstants.toUri(linkString);
            if (link != null) {
                // Null parts become empty strings, so the comparisons below never meet null.
                String scheme = (link.getScheme() == null) ? "" : link.getScheme();
                String host = (link.getHost() == null) ? "" : link.getHost();
                String path = (link.getPath() == null) ? "" : link.getPath();

                // In-app routing needs a StateStack. It stays null unless the context is a
                // MainActivity, and then only external handling applies.
                StateStack main = null;
                if (context instanceof MainActivity) {
                    MainActivity inst = (MainActivity) context;
                    main = inst.getStateStack();
                }

                if (main != null && WEBSITE_BARE.equalsIgnoreCase(host)) {
                    // Links to sections of the phoenix app that we know about locally
                    Matcher articleMatcher = MashConstants.ARTICLE_PATTERN.matcher(path);
                    if (articleMatcher.find()) {
                        // The whole path becomes the id, not just the matched part, with at most
                        // one leading and one trailing slash dropped: "/1234/56/78/story/" gives
                        // "1234/56/78/story".
                        int startIndex = 0;
                        int endIndex = path.length();
                        if (path.startsWith("/")) {
                            startIndex++;
                        }
                        if (path.endsWith("/")) {
                            endIndex--;
                        }
                        String postID = path.substring(startIndex, endIndex);

                        main.openArticleFromLink(postID);
                        return;
                    } else {
                        // These are prefix checks, so "/about/team" also opens About; a site path
                        // that matches none of them falls through to the external handling below.
                        MenuHolder.ProfileItem item = null;
                        if (path.startsWith("/about")) {
                            item = MenuHolder.ProfileItem.ABOUT;
                        } else if (path.startsWith("/privacy")) {
                            item = MenuHolder.ProfileItem.PRIVACY;
                        } else if (path.startsWith("/terms")) {
                            item = MenuHolder.ProfileItem.TERMS;
                        }
                        if (item != null) {
                            item.launch(main);
                            return;
                        }
                    }
                }

                if (context != null) {
                    // Links that we don't recognize can go off to the device to figure out what to do
                    Intent intent = null;
                    // mailto links open a send chooser. The ready and file schemes get no intent
                    // and are ignored. Every other scheme, including http, opens with ACTION_VIEW.
                    if (scheme.equalsIgnoreCase("mailto")) {
                        intent = new Intent(android.content.Intent.ACTION_SENDTO, link);
                        intent = Intent.createChooser(intent, "Send email...");
                    } else if (!scheme.equalsIgnoreCase("ready") && !scheme.equalsIgnoreCase("file")) {
                        intent = new Intent(Intent.ACTION_VIEW, link);
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("handleLink()", "A problem occured while parsing the link. Call the devs.");
            e.printStackTrace();
        }
    }

    public static Uri toUri(String in) {
        Uri uri = null;
        if (in != null && !in.isEmpty()) {
            if (in.charAt(0) == '/') {
                in = WEBSITE + in;
            }

            uri = Uri.parse(in);
            if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
                uri = Uri.parse("http://" + in);
            }
        }

        return uri;
    }
}
