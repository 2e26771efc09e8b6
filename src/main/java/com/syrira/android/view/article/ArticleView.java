/*
 * Lays out an article post as a vertical list of native views, or as a single WebView when the
 * post is Longform or its parse fails. setArticle(Post, ...) parses the post off the main thread
 * through ArticleProcessor. Back on the main thread, it either builds native children with
 * setArticle(Document, ...) and runs the callback, or hands the callback to the WebView path. The
 * native layout groups plain nodes into TextViews, gives each article item its own view, and
 * appends any galleries the body never placed.
 */
package com.syrira.android.view.article;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syrira.android.model.HtmlPage;
import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.ArticleItem;
import com.syrira.android.util.ArticleProcessor;
import com.syrira.android.util.constants.MashConstants;
import com.syrira.android.view.LinearList;
import com.syrira.android.view.WebViewEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArticleView extends LinearList {

	public boolean isUsingWebview;
	
	public ArticleView(Context c) {
		super(c);
	}

	public ArticleView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	public ArticleView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
	}
	
	/**
	 * Determines whether the article is shown in a WebView. Longform posts
	 * always use the WebView.
	 */
	public void setUsingWebView(boolean isWV)
	{
		isUsingWebview = isWV; 
	}
	
	public boolean isUsingWebView()
	{
		return isUsingWebview;
	}
	
	public void setArticle(final Post p, final Context c, final Runnable callback) {
		new AsyncTask<Void, Void, Document>() {

			@Override
			protected Document doInBackground(Void... arg0) {
				// A null result is the signal to fall back to the WebView, both when the WebView
				// was chosen and when ArticleProcessor.process throws.
				Document doc = null;
				if(p.getLeadType().equalsIgnoreCase("Longform"))
				{
					setUsingWebView(true);
				}
				if(!isUsingWebview)
				{
					try {
						doc = ArticleProcessor.process(p);
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), "Unable to parse the post! Falling back to WebView");
						e.printStackTrace();
					}
	
				}
				return doc;
			}

			@Override
			protected void onPostExecute(Document doc) {
				if (doc == null) {
					setArticleAsWebView(p, c, callback);
				} 
				else {
					setArticle(doc, c, p);
					callback.run();
				}
			}
			
		}.execute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setArticleAsWebView(Post p, Context c, Runnable cb) {
		WebViewEx wv = new WebViewEx(c);
		ArticleProcessor.prepWebView(wv, cb);

		if(p.getLeadType().equalsIgnoreCase("Longform"))
		{
			String url = p.getLink() + "?phoenix=1";
			wv.loadUrl( url );
		}
		else
		{
			String contents = p.getContentHtml();
			HtmlPage page = new HtmlPage(MashConstants.HEADER, MashConstants.FOOTER, contents );
			contents = page.getDocumentContent();
			wv.loadDataWithBaseURL("http://news.example", contents, "text/html", "UTF-8", null);
		}
		setChildAt(wv, 0);
		limitChildren(1);
	}
	
	public void setArticle(Document doc, Context c, Post post) {
		// Walks the children of the document's first node in order. Consecutive non-item nodes are
		// joined into one TextView, and each article item gets the view returned by its onSetView.
		// For example, the sequence p, p, figure, p gives a TextView, a figure view and a
		// TextView, leaving childIndex at 3. Existing children are reused wherever
		// getMatchingChild returns one for that index, and limitChildren drops any left over.
		int childIndex = 0;
		StringBuilder strBuilder = new StringBuilder();
		Node baseNode = doc.getChildNodes().item(0);
		NodeList nl = baseNode == null ? null : baseNode.getChildNodes();
		int nodeLen = nl == null ? 0 : nl.getLength();
		// A copy of the child list: the item views detach their nodes, which shifts the live list.
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < nodeLen; i++) nodes.add(nl.item(i));

		// Ids of all galleries attached to the post. Those rendered inline are removed from the
		// set, and the rest are appended after the body.
		Set<Integer> unusedGalleryIds = new HashSet<Integer>();
		if (post.getGalleries() != null) {
			for (GalleryInfo gi : post.getGalleries()) unusedGalleryIds.add(gi.getId());
		}

		for (int i = 0; i < nodeLen; i++) {
			Node n = nodes.get(i);
			ArticleItem item = ArticleProcessor.getArticleItem(n);
			ArticleProcessor.removeArticleItem(n);
			
			if (item == null) {
				String nodeStr = ArticleProcessor.nodeToString(n);
				// Script nodes are left out of the text but still take part in the look-ahead, so
				// a script at the end still flushes the pending text.
				if (!"script".equalsIgnoreCase(n.getNodeName())) strBuilder.append(nodeStr);
				Node nextNode = i + 1 < nodeLen ? nodes.get(i + 1) : null;
				if (nextNode == null || ArticleProcessor.getArticleItem(nextNode) != null) {
					/*
					 * If the next item is an article item, the current item is the last of a
					 * block of text nodes (for consecutive text nodes, create only one TextView)
					 */
					String s = strBuilder.toString().trim();
					strBuilder = new StringBuilder();
					
					// Whitespace-only blocks produce no view and leave childIndex unchanged.
					if (s.isEmpty()) continue;
					TextView tv = getMatchingChild(childIndex, TextView.class);
					if (tv == null) tv = (TextView) inflate(c, R.layout.view_article_text, null);
					
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setText(ArticleProcessor.toSpans(s));
					setChildAt(tv, childIndex++);
				}
			}
			else {
				Element e = (Element) n;
				View v = getMatchingChild(childIndex, item.getViewClass());
				v = item.onSetView(v, this, c, e, post);
				if (v instanceof GalleryView) {
					GalleryView gv = (GalleryView) v;
					unusedGalleryIds.remove(gv.getGalleryId());
				}
				setChildAt(v, childIndex++);
			}
		}
		
		// Each leftover gallery is shown in opener form rather than as a list. Their order follows
		// the HashSet, not the post.
		for (int id : unusedGalleryIds) {
			GalleryView v = new GalleryView(c);
			v.setGallery(post.getGallery(id), false, c);
			setChildAt(v, childIndex++);
		}
		
		limitChildren(childIndex);
	}
	
}
