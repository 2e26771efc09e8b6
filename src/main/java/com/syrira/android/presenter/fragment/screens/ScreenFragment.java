package com.syrira.android.presenter.fragment.screens;

import com.syrira.android.presenter.fragment.FragmentEx;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.State;

import java.util.Set;

/**
 * Base for screens that show states. The screens in this package do their setup and teardown only
 * when isNewScreen is true.
 */
public abstract class ScreenFragment extends FragmentEx {
    /**
     * Called when a state shown by this screen is entered.
     * 
     * @param s The new state we are entering
     * @param prev The previous state we are exiting, if any.
     * @param isNewScreen Whether the screen was switched
     * @param flags A set of state flags
     */
    public abstract void onEnter(State s, State prev, boolean isNewScreen, Set<StateStack.StateFlag> flags);

    /**
     * Upon onExit, be sure to tear down references.
     * @param s The current state we are exiting
     * @param next the state we are entering, if any.
     * @param isNewScreen Whether the screen was switched
     */
    public abstract void onExit(State s, State next, boolean isNewScreen);

}
