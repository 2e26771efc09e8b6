/*
 * Shared single instances for settings-like screens: sharing, notifications and four profile
 * items. They differ only in which screen they ask the ScreenHolder for. All of them show the
 * bars, have no channel text and use the NO_SECONDARY bar style.
 */
package com.syrira.android.states;

import com.syrira.android.presenter.fragment.screens.ScreenFragment;
import com.syrira.android.presenter.mainact.MenuHolder.ProfileItem;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.presenter.mainact.ViewHolder.BarStyle;

import java.util.Set;

public abstract class ManageFragmentState extends ScreenFragmentState {
	
	public static final ManageFragmentState SHARING = new ManageFragmentState() {
		@Override
		protected ScreenFragment getFragment(ScreenHolder screenHolder) {
			return screenHolder.getSharingScreen();
		}
	};
	
	public static final ManageFragmentState NOTIFICATIONS = new ManageFragmentState() {
		@Override
		protected ScreenFragment getFragment(ScreenHolder screenHolder) {
			return screenHolder.getNotificationsScreen();
		}
	};
	
	public static final ManageFragmentState PRIVACY = new ManageFragmentState() {
		@Override
		protected ScreenFragment getFragment(ScreenHolder screenHolder) {
			// All profile item screens come from one getter keyed by ProfileItem.
			return screenHolder.getProfileItemScreen(ProfileItem.PRIVACY);
		}
	};
	
	public static final ManageFragmentState TERMS = new ManageFragmentState() {
		@Override
		protected ScreenFragment getFragment(ScreenHolder screenHolder) {
			return screenHolder.getProfileItemScreen(ProfileItem.TERMS);
		}
	};
	
	public static final ManageFragmentState ABOUT = new ManageFragmentState() {
		@Override
		protected ScreenFragment getFragment(ScreenHolder screenHolder) {
			return screenHolder.getProfileItemScreen(ProfileItem.ABOUT);
		}
	};
	
	public static final ManageFragmentState SUPPORT_EMAIL = new ManageFragmentState() {
		@Override
		protected ScreenFragment getFragment(ScreenHolder screenHolder) {
			return screenHolder.getProfileItemScreen(ProfileItem.SUPPORT_EMAIL);
		}
	};
	
	@Override
	public void onSetupUI(ViewHolder viewHolder, ScreenHolder screenHolder, Set<StateFlag> flags) {
		viewHolder.showBars();
	}
	
	@Override
	public String getChannelText() {
		return null;
	}
	
	@Override
	public BarStyle getBarStyle() {
		return BarStyle.NO_SECONDARY;
	}
	
	@Override
	public boolean onInterceptPush(StateStack sa, State newState, Set<StateFlag> flags) {
		// Only a push of this same instance is intercepted, so choosing the entry that is already
		// showing does nothing; any other state goes through.
		return this == newState;
	}
	
}
