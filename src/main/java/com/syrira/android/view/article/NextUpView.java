/*
 * Turns an article DOM element into a vertical list of next-up items under a header that is
 * inflated at construction. setContentElement scans the element's children, picks elements whose
 * class attribute contains viral-video-preview, and fills one NextUpItemView per match at
 * successive positions after the header. An item view already found at a position is reused;
 * otherwise a new one is created. The final position count goes to limitChildren.
 */
package com.syrira.android.view.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.ArticleItem;
import com.syrira.android.view.LinearList;
import com.syrira.android.view.NextUpItemView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NextUpView extends LinearList implements ArticleItem.ContentElementSettable
{
	public NextUpView(Context context)
	{
		super(context);
		// init never reads attrs, so null is harmless here.
		init(context, null);
	}
	
	public NextUpView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public NextUpView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		this.setOrientation(LinearList.VERTICAL);
		inflate(context, R.layout.view_article_next_up_text, this);
	}
	
	@Override
	public void setContentElement(Element element, Context context, Post parentPost)
	{
		NodeList children = element.getChildNodes();
		// A null child list counts as zero children, so no items are placed.
		int childrenLength = (children == null) ? 0 : children.getLength();
		// A copy of the child list: each item view detaches its element, which shifts the live list.
		Node[] nodes = new Node[childrenLength];
		for (int i = 0; i < childrenLength; i++) nodes[i] = children.item(i);
		
		// Child 0 is the inflated header text; items start after it.
		int index = 1;
		for (int i = 0; i < childrenLength; i++)
		{
			Node childNode = nodes[i];
			// Text and comment nodes are skipped and use no position.
			if (childNode instanceof Element)
			{
				Element childElement = (Element) childNode;
				if (childElement.getAttribute("class").contains("viral-video-preview"))
				{
					NextUpItemView itemView = getMatchingChild(index, NextUpItemView.class);
					
					if (itemView == null)
					{
						itemView = new NextUpItemView(context);
						// Each new item spans the list's width and is only as tall as its content.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						itemView.setLayoutParams(params);
					}
					
					itemView.setContentElement(childElement, context, parentPost);
					setChildAt(itemView, index);
					
					index++;
				}
			}
		}
		
		// Example: a header plus two matching previews leaves index at 3.
		limitChildren(index);
	}
}
