/*
 * Shared enter and exit steps for states backed by a ScreenFragment. On enter it sets up the bars
 * from the subclass hooks, puts the screen in place with the stored transition and then tells the
 * screen it was entered. On exit it tells the screen whether the next state is also backed by a
 * screen.
 */
package com.syrira.android.states;

import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.fragment.screens.ScreenFragment;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.StateStack.StateFlag;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.presenter.mainact.ViewHolder.BarStyle;

import java.util.Set;

public abstract class ScreenFragmentState extends State {
	
	@Override
	public void onEnter(StateStack sa, State previousState, Set<StateFlag> flags) {
		MainActivity act = sa.activity;
		ViewHolder viewHolder = act.getViewHolder();
		ScreenHolder screenHolder = act.getScreenHolder();
		// The screen holder is passed as null here, so onSetupUI implementations must not use that
		// argument.
		onSetupUI(viewHolder, null, flags);
		viewHolder.setChannelText(getChannelText());
		// The style is set after onSetupUI, so it replaces any style that onSetupUI set right
		// away.
		viewHolder.setBarStyle(getBarStyle());
		
		ScreenFragment screen = getFragment(screenHolder);
		screenHolder.setScreen(screen, getTransition());
		// The third argument is false only when this same instance is entered again.
		screen.onEnter(this, previousState, previousState != this, flags);
	}
	
	@Override
	public void onExit(StateStack sa, State nextState) {
		MainActivity act = sa.activity;
		ScreenHolder screenHolder = act.getScreenHolder();
		ScreenFragment screen = getFragment(screenHolder);
		screen.onExit(this, nextState, nextState instanceof ScreenFragmentState);
	}
	
	protected abstract void onSetupUI(ViewHolder viewHolder, ScreenHolder screenHolder, Set<StateFlag> flags);
	
	protected abstract ScreenFragment getFragment(ScreenHolder screenHolder);
	
	protected abstract String getChannelText();
	
	protected abstract BarStyle getBarStyle();
	
	/**
	 * Stays null until setTransition is called, and is passed to setScreen as it is.
	 */
	protected int[] transition;
	
	public void setTransition(int... inTransition) {
		transition = inTransition;
	}
	
	public int[] getTransition() {
		return transition;
	}
	
}
