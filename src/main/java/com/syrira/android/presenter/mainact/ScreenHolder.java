/*
 * Keeps one instance of each screen fragment for the main activity and swaps them into the
 * activity's single fragment container. Info page screens for PRIVACY, TERMS and ABOUT are built
 * in the constructor, each with its item as an argument. The other screens are created on first
 * request and reused after that. setScreen replaces the container's fragment only when the
 * requested screen is not already shown, runs the transaction at once and logs any
 * IllegalStateException instead of throwing it.
 */
package com.syrira.android.presenter.mainact;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.screens.ArticlePagerScreen;
import com.syrira.android.presenter.fragment.screens.FeedPagerScreen;
import com.syrira.android.presenter.fragment.screens.InfoPageScreen;
import com.syrira.android.presenter.fragment.screens.NotificationsScreen;
import com.syrira.android.presenter.fragment.screens.ScreenFragment;
import com.syrira.android.presenter.fragment.screens.SearchScreen;
import com.syrira.android.presenter.fragment.screens.SharingScreen;
import com.syrira.android.presenter.mainact.MenuHolder.ProfileItem;

import java.util.EnumMap;
import java.util.Map;

public class ScreenHolder {
	/**
	 * The activity's support fragment manager, set in the constructor; currentScreen and setScreen
	 * both work through it.
	 */
	private final FragmentManager mgr;
	
	//	Hold InfoPage screens, one per profile item
	private Map<ProfileItem, InfoPageScreen> itemScreens = new EnumMap<ProfileItem, InfoPageScreen>(ProfileItem.class);
	
	private SharingScreen cachedSharingScreen;
	private NotificationsScreen cachedNotificationsScreen;
	
	/** Lazily created ArticlePagerScreen; null until first requested. */
	private ArticlePagerScreen cachedArticlePagerScreen;
	private FeedPagerScreen cachedFeedPagerScreen;
	private SearchScreen cachedSearchScreen;
	
	public final MainActivity activity;
	
	public ScreenHolder(MainActivity activity){
		// Only these three items get a screen, so getProfileItemScreen returns null for any other
		// ProfileItem.
		final ProfileItem[] infoItems = {ProfileItem.PRIVACY, ProfileItem.TERMS, ProfileItem.ABOUT};
		
		for (final ProfileItem item: infoItems){
			InfoPageScreen screen = new InfoPageScreen();
			
			Bundle args = new Bundle();
			// The item is passed under KEY_TEXT_TYPE so each InfoPageScreen instance can tell
			// which text it stands for.
			args.putSerializable(InfoPageScreen.KEY_TEXT_TYPE, item);
			
			screen.setArguments(args);
			itemScreens.put(item, screen);
		}
		this.activity = activity;
		mgr = activity.getSupportFragmentManager();
	}
	
	/** Return the Sharing screen, creating it on first use. */
	public SharingScreen getSharingScreen(){
		if (cachedSharingScreen == null) {
			cachedSharingScreen = new SharingScreen();
		}
		return cachedSharingScreen;
	}
	
	/** Return the Notifications screen, creating it on first use. */
	public NotificationsScreen getNotificationsScreen(){
		if (cachedNotificationsScreen == null) {
			cachedNotificationsScreen = new NotificationsScreen();
		}
		return cachedNotificationsScreen;
	}
	
	/** Return the ArticlePagerScreen, creating it on first use. */
	public ArticlePagerScreen getArticlePagerScreen() {
		if (cachedArticlePagerScreen == null) {
			cachedArticlePagerScreen = new ArticlePagerScreen();
		}
		return cachedArticlePagerScreen;
	}
			
	public FeedPagerScreen getFeedPagerScreen() {
		if (cachedFeedPagerScreen == null) {
			cachedFeedPagerScreen = new FeedPagerScreen();
		}
		return cachedFeedPagerScreen;
	}
	
	public SearchScreen getSearchScreen() {
		if (cachedSearchScreen == null) {
			cachedSearchScreen = new SearchScreen();
		}
		return cachedSearchScreen;
	}
	
	public InfoPageScreen getProfileItemScreen(ProfileItem item){
		return itemScreens.get(item);
	}
	
	public ScreenFragment currentScreen(){
		// Returns null while the container is empty; the cast assumes every fragment placed there
		// is a ScreenFragment.
		return (ScreenFragment) mgr.findFragmentById(R.id.fragment_container);
	}
	public boolean isCurrentScreen(ScreenFragment screen){
		// Identity comparison works because the getters hand back the same cached instance on
		// every call.
		return (currentScreen() == screen);
	}
	
	public void setScreen(ScreenFragment screen){
		setScreen(screen, null);
	}
	
	public void setScreen(ScreenFragment screen, int[] transition) {
		// Skipping the transaction when the screen is already shown avoids replacing a fragment
		// with itself.
		if (!isCurrentScreen(screen)){
			try {
				FragmentTransaction tran = mgr.beginTransaction();
				
				// The four ids are used in order as enter, exit, pop-enter and pop-exit
				// animations; a null or shorter array leaves the default transition.
				if (transition != null && transition.length >= 4){
					tran.setCustomAnimations(transition[0], transition[1], transition[2], transition[3]);
				}
				tran.replace(R.id.fragment_container, screen);
				tran.commit();
				// Running the committed transaction now means a currentScreen call right after
				// setScreen already sees the new screen.
				mgr.executePendingTransactions();
			} catch (IllegalStateException e) {
				// The exception is logged and ignored; at worst the transition is a no-op.
				Log.w("ScreenHolder", "Caught an IllegalStateException! We're going to quietly ignore it. " +
					"(If it's a state loss exception, we're probably fine.) Here's the stack trace:");
				e.printStackTrace();
			}
		}
	}
}
