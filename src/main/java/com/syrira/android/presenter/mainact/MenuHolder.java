/*
 * Sets up and drives the main activity's two slide-in menus: a profile menu built from ProfileItem
 * and a search-and-feed menu built from a string array. setup must run once the activity's views
 * exist, since it looks them up and attaches click, editor and touch listeners. Each action is
 * sent to the activity's StateStack, which calls back into setMenu to play the open or close
 * animation. Tapping either overlay asks the stack to close the menus.
 */
package com.syrira.android.presenter.mainact;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.states.ManageFragmentState;
import com.syrira.android.util.listeners.AnimationListenerAdapter;

public class MenuHolder {
    public final MainActivity activity;

    public final ViewHolder viewHolder;

    /**
     * The activity is taken from the view holder, so both fields point at the same activity.
     */
    public MenuHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        activity = viewHolder.activity;
    }

    public void setup() {
        setupProfile();
        setupMash();
    }

    private void setupProfile() {
        View profileMenuButton = findViewById(R.id.profile_menu_button);
        profileMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getStateStack().toggleProfileMenu();
            }
        });

        // The profile list has no header, so a tapped position is a direct index into
        // ProfileItem.values().
        ListView list = (ListView)findViewById(R.id.profile_menu_list);
        View footer = LayoutInflater.from(activity).inflate(R.layout.menu_bumper, null);
        
        list.setFooterDividersEnabled(false);
        // The footer is only a spacer, so it takes no taps.
        list.addFooterView(footer, null, false);
        
        // TITLES is built in declaration order, so row i shows values()[i].title and launches that
        // same constant. For example, position 1 is NETWORKS, which opens sharing.
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_menu,
            ProfileItem.TITLES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StateStack stack = viewHolder.activity.getStateStack();
                ProfileItem item = ProfileItem.values()[position];
                item.launch(stack);
            }
        });
        
        findViewById(R.id.profile_menu_overlay).setOnTouchListener(overlayListener);
    }

    /**
     * Every lookup goes through the activity, so ids must be in its current content view.
     */
    private View findViewById(int id) {
        return viewHolder.activity.findViewById(id);
    }

    private void setupMash() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View header = inflater.inflate(R.layout.menu_search, null);
        // Kept in a field so the search button and getSearchField can read the text after setup.
        syriraMenuSearchField = (EditText)header.findViewById(R.id.syrira_menu_search_field);
        
        syriraMenuSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action opens a search. Returning false leaves the
                // event unhandled, so default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    String filter = v.getText().toString();
                    activity.getStateStack().openSearch(filter);
                }
                return false;
            }
        });

        header.findViewById(R.id.imageViewSearch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button reads whatever text is in the field, which may be empty.
                String filter = syriraMenuSearchField.getText().toString();
                activity.getStateStack().openSearch(filter);
            }
        });

        ListView list = (ListView)findViewById(R.id.syrira_menu_list);
        // The header is added before setAdapter, so the list wraps its adapter and counts the
        // search header as a position.
        list.addHeaderView(header);
        
        View footer = inflater.inflate(R.layout.menu_bumper, null);
        // The footer is only a spacer, so it takes no taps.
        list.addFooterView(footer, null, false);
        
        
        String[] itemStrs = activity.getResources().getStringArray(R.array.menu_syrira_items);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_menu, itemStrs));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading from parent's adapter rather than itemStrs accounts for the header slot.
                // With one header, position 1 gives itemStrs[0], and that string becomes the feed
                // name.
                String itemStr = parent.getAdapter().getItem(position).toString();
                activity.getStateStack().openFeed(itemStr);
            }
        });

        View syriraMenuButton = findViewById(R.id.syrira_menu_button);
        syriraMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getStateStack().toggleMashMenu();
            }
        });
        
        findViewById(R.id.syrira_menu_overlay).setOnTouchListener(overlayListener);
        
    }

    /**
     * Opening makes the menu visible before its slide-in starts and shows the bars. Closing plays
     * the slide-out first and sets GONE only when it ends, so the menu stays on screen while it
     * animates away. In both cases the toggle button is set to match.
     */
    public void setMenu(MenuType menu, boolean isChecked) {
        switch (menu) {
            case MASH:
                ToggleButton mashMenuButton = (ToggleButton)findViewById(R.id.syrira_menu_button);
                mashMenuButton.setChecked(isChecked);
                if (isChecked) {
                    findViewById(R.id.syrira_menu).setVisibility(View.VISIBLE);
                    Animation ani = AnimationUtils.loadAnimation(activity, R.anim.scroll_in);
                    findViewById(R.id.syrira_menu_slide_container).startAnimation(ani);
                    viewHolder.showBars();
                } else {
                    Animation ani = AnimationUtils.loadAnimation(activity, R.anim.scroll_out);
                    ani.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.syrira_menu).setVisibility(View.GONE);
                        }
                    });
                    findViewById(R.id.syrira_menu_slide_container).startAnimation(ani);
                }
                break;
            // Same steps as MASH, using the profile menu's views.
            case PROFILE:
                ToggleButton profileMenuButton =
                    (ToggleButton)findViewById(R.id.profile_menu_button);
                profileMenuButton.setChecked(isChecked);
                if (isChecked) {
                    findViewById(R.id.profile_menu).setVisibility(View.VISIBLE);
                    Animation ani = AnimationUtils.loadAnimation(activity, R.anim.scroll_in);
                    findViewById(R.id.profile_menu_slide_container).startAnimation(ani);
                    viewHolder.showBars();
                } else {
                    Animation ani = AnimationUtils.loadAnimation(activity, R.anim.scroll_out);
                    ani.setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.profile_menu).setVisibility(View.GONE);
                        }
                    });
                    findViewById(R.id.profile_menu_slide_container).startAnimation(ani);
                }
                break;
        }
    }

    public static enum MenuType {
        MASH, PROFILE
    }
    
    /**
     * Each entry pairs a menu title with the action its row runs. textRes and url are 0 and empty
     * for the entries that have no text page.
     */
    public static enum ProfileItem {
        NOTIFICATIONS("Manage Notifications", 0, "") {
            @Override
            public void launch(StateStack stack) {
                stack.openNotifications();
            }
        },
        NETWORKS("Manage Networks", 0, "") {
            @Override
            public void launch(StateStack stack) {
                stack.openSharing();
            }
        },
        PRIVACY("Privacy", R.string.text_privacy, "http://newsdesk.example/privacy/?phoenix=1") {
            @Override
            public void launch(StateStack stack) {
                stack.open(ManageFragmentState.PRIVACY);
            }
        },
        TERMS("Terms of Use", R.string.text_terms, "http://newsdesk.example/terms/?phoenix=1") {
            @Override
            public void launch(StateStack stack) {
                stack.open(ManageFragmentState.TERMS);
            }
        },
        SUPPORT_EMAIL("Support", 0, "") {
            @Override
            public void launch(StateStack stack) {
                // Needs the stack's activity to read the package info and to start the chooser.
                Activity activity = stack.activity;
                String version;
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // If the app's own package cannot be found, the subject and body fall back to
                    // "unknown" instead of failing.
                    version = "unknown";
                }
                String emailAddress = "androidapp@newsdesk.example";
                String subject = "Feedback: Newsdesk Android App [" + version + "]";
                String body = "----Device Debug Info----\n" +
                    "App Version:[%s]\n" +
                    "Device:[%s]\n" +
                    "Model:[%s %s]\n" +
                    "OS:[Android Version %s]";

                String manufacturer = Build.MANUFACTURER;
                String modelNumber = Build.MODEL;
                String device = Build.DEVICE;
                String androidVersion = Build.VERSION.RELEASE;

                // The five values fill the five %s slots in order. Model takes manufacturer then
                // model number, for example "Model:[Acme X1]".
                body = String.format(body, version, device, manufacturer, modelNumber,
                    androidVersion);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                    emailAddress, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                // The chooser lets the user pick which app sends the mailto intent.
                activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        },
        ABOUT("About Newsdesk", R.string.text_about, "http://newsdesk.example/about/?phoenix=1") {
            @Override
            public void launch(StateStack stack) {
                stack.open(ManageFragmentState.ABOUT);
            }
        };
        
        /**
         * Filled after every constant exists, in values() order, so index i holds the title of the
         * i-th constant.
         */
        public static final String[] TITLES = new String[ProfileItem.values().length];
        
        static {
            for(int i = 0; i < TITLES.length; i++) {
                TITLES[i] = values()[i].title;
            }
        }
        
        public final String title;
        public final int textRes;
        public final String url;

        private ProfileItem(String title, int textRes, String url) {
            this.title = title;
            this.textRes = textRes;
            this.url = url;
        }
        
        public abstract void launch(StateStack stack);
    }

    /**
     * Returns null until setup has run.
     */
    public TextView getSearchField() {
        return syriraMenuSearchField;
    }

    private EditText syriraMenuSearchField;
    
    private final View.OnTouchListener overlayListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch on the overlay, so nothing under an open menu
            // receives it while the menus close.
            activity.getStateStack().closeMenus();
            return true;
        }
    };
}
