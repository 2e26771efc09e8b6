/*
 * Collects, once at construction, the views the super-pull gesture drives. The scroll view and the
 * containers come from the article page of the given handler. The arrow, line container, picture,
 * title and shade are looked up inside the prompt view.
 */
package com.syrira.android.presenter.superpull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.fragment.FragmentEx;
import com.syrira.android.view.ScrollViewEx;

public class SuperPullViews {
	
	public final ScrollViewEx scroll;
	
	// Belongs to article view.
	public final View articleContainer;
	public final ViewGroup fakeFeed;

	public final View prompt;	
	public final View arrow;
	public final View lineContainer;
	public final ImageView nextArticlePic;
	public final TextView nextArticleTitle;
	public final View promptShade;
	
	/**
	 * Each cast fails with ClassCastException at construction if an id names a different view
	 * type.
	 */
	public SuperPullViews(SuperPullHandler parent) {
		FragmentEx articlePage = parent.articlePage;
		
		scroll = (ScrollViewEx) articlePage.findViewById(R.id.article_scroll);
		articleContainer = articlePage.findViewById(R.id.article_container);
		fakeFeed = (ViewGroup) articlePage.findViewById(R.id.fake_feed_container);
		
		prompt = articlePage.findViewById(R.id.superpull_prompt);
		// These lookups search only within prompt, so the ids must sit under the prompt layout.
		arrow = prompt.findViewById(R.id.next_article_arrow);
		lineContainer = prompt.findViewById(R.id.article_line_container);
		nextArticlePic = (ImageView) prompt.findViewById(R.id.next_article_pic);
		nextArticleTitle = (TextView) prompt.findViewById(R.id.next_article_text);
		promptShade = prompt.findViewById(R.id.pic_shade);
	}
}
