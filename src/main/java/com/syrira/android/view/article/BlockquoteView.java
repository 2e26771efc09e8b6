/*
 * Shows a blockquote element as a vertical list, with one inflated item view per non-blank child
 * node of the element and each child's markup turned into spans. Item views at the same index are
 * reused when getMatchingChild returns one. limitChildren trims any extra views left from an
 * earlier, longer quote.
 */
package com.syrira.android.view.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.ArticleItem;
import com.syrira.android.util.ArticleProcessor;
import com.syrira.android.view.LinearList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BlockquoteView extends LinearList implements ArticleItem.ContentElementSettable {

	public BlockquoteView(Context context) {
		super(context);
		init(context, null);
	}

	public BlockquoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BlockquoteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
	}

	@Override
	public void setContentElement(Element e, Context c, Post post) {
		NodeList nl = e.getChildNodes();
		int childIndex = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Trimming turns whitespace-only text nodes between tags into empty strings, so they
			// are skipped and leave no gap in childIndex.
			String s = ArticleProcessor.nodeToString(n).trim();
			
			if (s == null || s.isEmpty()) continue;
			
			View v = getMatchingChild(childIndex, View.class);
			if (v == null) v = inflate(c, R.layout.view_article_blockquote_item, null);
			TextView tv = (TextView) v.findViewById(R.id.article_blockquote_text);
			tv.setText(ArticleProcessor.toSpans(s));
			setChildAt(v, childIndex++);
		}
		limitChildren(childIndex);
	}
	
}
