/*
 * Reads a ProfileItem from its arguments and shows that item's string resource in one TextView,
 * converted to spans. It makes the text's links clickable through LinkMovementMethod. All the work
 * happens in onViewCreated; entering and leaving the screen do nothing.
 */
package com.syrira.android.presenter.fragment.screens;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.mainact.MenuHolder.ProfileItem;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.states.State;
import com.syrira.android.util.ArticleProcessor;

import java.util.Set;

/**
 * Privacy, Terms and About: shows the HTML text (textRes) of the ProfileItem found in its
 * arguments under KEY_TEXT_TYPE. Its links go through MashConstants.handleLink, as the article
 * text's do.
 */
public class InfoPageScreen extends ScreenFragment {
    /**
     * Whoever creates this screen must store a ProfileItem under this key, because onViewCreated
     * casts and dereferences it without a check.
     */
    public static final String KEY_TEXT_TYPE = "text_type";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ProfileItem item = (ProfileItem) getArguments().getSerializable(KEY_TEXT_TYPE);
        TextView text = (TextView) findViewById(R.id.info_page_text);
        // Without a movement method, clickable spans in a TextView do not react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // textRes is a string resource id; its HTML becomes spans through toSpans before it is
        // shown.
        text.setText(ArticleProcessor.toSpans(getString(item.textRes)));
    }

    /**
     * The text is set with the view, which each visit creates anew, so entering has nothing more
     * to do.
     */
    @Override
    public void onEnter(State s, State prev, boolean isNewScreen, Set<StateStack.StateFlag> flags) {
    }

    /**
     * Nothing needs saving on exit either: the next visit rebuilds the text from the arguments.
     */
    @Override
    public void onExit(State s, State next, boolean isNewScreen) {
    }
}
