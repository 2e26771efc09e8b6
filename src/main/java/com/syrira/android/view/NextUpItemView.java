/*
 * Fills a next-up teaser from an article DOM element: the first image goes into an ImageView and
 * the first link without an image goes into a text label. Tapping the view then opens the linked
 * story in MainActivity. The XPath queries are compiled once in a static block and shared by every
 * instance.
 */
package com.syrira.android.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.util.ArticleItem;
import com.syrira.android.util.ArticleProcessor;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NextUpItemView extends FrameLayout implements ArticleItem.ContentElementSettable {
	private static final XPathExpression imgExp;
	private static final XPathExpression linkExp;
	
	static {
		XPath xpath=XPathFactory.newInstance().newXPath();
		try {
			imgExp=xpath.compile("//img");
			linkExp=xpath.compile("//a[not(img)]");
		} catch (XPathExpressionException e) {
			// A compile failure is rethrown unchecked, so it fails class initialisation.
			throw new RuntimeException(e);
		}
	}
	
	private ImageView image;
	private TextView link;
	
    public NextUpItemView(Context context) {
        super(context);
        init(context,null);
    }
    
    public NextUpItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NextUpItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        View v = inflate(context, R.layout.view_next_up_item, this);
        image = (ImageView)v.findViewById(R.id.next_up_image);
        link = (TextView)v.findViewById(R.id.next_up_link_text);
    }

	@Override
	public void setContentElement(Element e, Context c, Post post) {
		// Detaching e makes it the top of its own tree, so the absolute //img and //a queries
		// below search only inside e; this also removes e from the caller's document.
		Node parent=e.getParentNode();
		if(parent!=null)
			parent.removeChild(e);

		Element imgElement=null;
		NodeList list;
		try {
			list = (NodeList) imgExp.evaluate(e, XPathConstants.NODESET);
			// An empty node list returns null from item(0), which fails the instanceof check and
			// leaves imgElement null.
			if (list != null && list.item(0) instanceof Element)
				imgElement = (Element) list.item(0);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
		}
		// With no image, the view is cleared and hidden; an evaluation error is only printed and
		// also ends up here.
		if (imgElement == null) {
			image.setImageDrawable(null);
			image.setVisibility(GONE);
		} else {
			image.setVisibility(VISIBLE);
			String src = imgElement.getAttribute("src");
			ArticleProcessor.displayImage(image, src);
		}

		Element linkElement = null;
		try {
			list = (NodeList) linkExp.evaluate(e, XPathConstants.NODESET);
			if (list != null && list.item(0) instanceof Element)
				linkElement = (Element) list.item(0);
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
		}
		if (linkElement == null) {
			link.setVisibility(GONE);
			setOnClickListener(null);
		} else {
			link.setVisibility(VISIBLE);
			// getTextContent drops the anchor's child tags, and Html.fromHtml then interprets the
			// remaining text for display.
			link.setText(Html.fromHtml(linkElement.getTextContent()));
			final String postId = linkElement
					.getAttribute("data-syrira-story-id");
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Context context = view.getContext();
					// Only a MainActivity host can open the story; from any other context the tap
					// does nothing.
					if (context instanceof MainActivity) {
						MainActivity a = (MainActivity) context;
						a.getStateStack().openArticleFromLink(postId);
					}
				}
			});
		}
	}
}
