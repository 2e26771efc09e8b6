/*
 * Shows a figure element as an image with optional caption and credit lines, using the layout
 * inflated at construction. setContentElement detaches the element from its parent. It then looks
 * up the first img, caption and credit matches with XPath expressions compiled once per class, and
 * feeds them to ArticleProcessor.
 */
package com.syrira.android.view.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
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

public class FigureView extends FrameLayout implements ArticleItem.ContentElementSettable {

	private static final XPathExpression EXP_IMAGE_VIEW;
	private static final XPathExpression EXP_CAPTION_TEXT;
	private static final XPathExpression EXP_CREDIT_TEXT;
	
	static {
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			EXP_IMAGE_VIEW = xpath.compile("//img");
			EXP_CAPTION_TEXT = xpath.compile("//*[@class='image-caption']");
			EXP_CREDIT_TEXT = xpath.compile("//*[@class='image-credit']");
		}
		catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
	
	private ImageView imageView;
	private TextView captionText;
	private TextView creditText;
	
	public FigureView(Context context) {
		super(context);
		init(context, null);
	}

	public FigureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public FigureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		View v = inflate(context, R.layout.view_article_figure, this);
		imageView = (ImageView) v.findViewById(R.id.figure_image);
		captionText = (TextView) v.findViewById(R.id.caption_text);
		creditText = (TextView) v.findViewById(R.id.credit_text);
	}
	
	@Override
	public void setContentElement(Element e, Context c, Post post) {
		// remove the figure element from the DOM
		Node parentNode = e.getParentNode();
		parentNode.removeChild(e);
		
		Element tag = getFirst(e, EXP_IMAGE_VIEW);
		String src = tag == null ? null : tag.getAttribute("src");
		ArticleProcessor.displayImage(imageView, src);
		
		String captionStr = ArticleProcessor.nodeToString(getFirst(e, EXP_CAPTION_TEXT));
		if (captionStr != null && !captionStr.isEmpty()) {
			captionText.setVisibility(View.VISIBLE);
			captionText.setText(ArticleProcessor.toSpans(captionStr));
		}
		else captionText.setVisibility(View.GONE);
		
		String creditStr = ArticleProcessor.nodeToString(getFirst(e, EXP_CREDIT_TEXT));
		if (creditStr != null && !creditStr.isEmpty()) {
			creditText.setVisibility(View.VISIBLE);
			creditText.setText(ArticleProcessor.toSpans(creditStr));
		}
		else creditText.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the first node of the NODESET result when it is an Element. It returns null for no
	 * match, a non-element match or an evaluation error, which is only printed.
	 */
	private Element getFirst(Element elem, XPathExpression exp) {
		try {
			Node n = ((NodeList) exp.evaluate(elem, XPathConstants.NODESET)).item(0);
			return n instanceof Element ? (Element) n : null;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
