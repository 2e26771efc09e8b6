/*
 * Menu states, PROFILE and MASH, that turn their menu type on when entered and off when left. They
 * report themselves as stubs, and a push of the same instance is intercepted.
 */
package com.syrira.android.states;

import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.mainact.MenuHolder.MenuType;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;

import java.util.Set;

public abstract class MenuState extends State {
	
	public static final MenuState PROFILE = new MenuState() {
		@Override
		protected MenuType getMenuType() {
			return MenuType.PROFILE;
		}
	};
	
	public static final MenuState MASH = new MenuState() {
		@Override
		protected MenuType getMenuType() {
			return MenuType.MASH;
		}
	};
	
	@Override
	public void onEnter(StateStack sa, State previousState, Set<StateFlag> flags) {
		MainActivity act = sa.activity;
		act.getViewHolder().showBars();
		// The flag is true on enter and false in onExit for the same menu type.
		act.getMenuHolder().setMenu(getMenuType(), true);
	}
	
	@Override
	public void onExit(StateStack sa, State nextState) {
		MainActivity act = sa.activity;
		act.getMenuHolder().setMenu(getMenuType(), false);
	}
	
	@Override
	public boolean isStub() {
		return true;
	}
	
	@Override
	public boolean onInterceptPush(StateStack sa, State newState, Set<StateFlag> flags) {
		return this == newState;
	}
	
	protected abstract MenuType getMenuType();
	
}
