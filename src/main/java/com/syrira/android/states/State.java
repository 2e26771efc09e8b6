/*
 * Base for every state on the StateStack. It gives empty enter, exit and tab hooks and returns
 * false for interception and stub checks, so subclasses override only what they need.
 */
package com.syrira.android.states;

import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;
import com.syrira.android.util.feed.FeedTier;

import java.util.Set;

public abstract class State {
	
	/**
	 * Entering this state finishes the activity.
	 */
	public static final State INIT_STATE = new State() {
		@Override
		public void onEnter(StateStack sa, State previousState, Set<StateFlag> flags) {
			sa.activity.finish();
		}
	};
	
	public boolean isStub() {
		return false;
	}
	
	public boolean onInterceptPush(StateStack sa, State newState, Set<StateFlag> flags) {
		return false;
	}

	public boolean onInterceptBack(StateStack sa) {
		return false;
	}
	
	public void onEnter(StateStack sa, State previousState, Set<StateFlag> flags) {
		
	}
	
	public void onExit(StateStack sa, State nextState) {
		
	}
	
	public void onTabSet(StateStack sa, FeedTier newTier) {
		
	}
	
}
