/*
 * Shows one of a post's galleries, either as a list of GalleryItemView children, one per item, or
 * as a single GalleryOpenerView. setContentElement reads the gallery id and layout from the
 * element's data attributes and looks the gallery up on the post. ArticleView also calls
 * setGallery directly for galleries the body never placed.
 */
package com.syrira.android.view.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.model.pojo.Post;
import com.syrira.android.util.ArticleItem;
import com.syrira.android.view.GalleryItemView;
import com.syrira.android.view.GalleryOpenerView;
import com.syrira.android.view.LinearList;

import org.w3c.dom.Element;

public class GalleryView extends LinearList implements ArticleItem.ContentElementSettable {

	private int galleryId;
	
	public GalleryView(Context context) {
		super(context);
		init(context, null);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
	}
	
	public int getGalleryId() {
		return galleryId;
	}
	
	@Override
	public void setContentElement(Element e, Context c, Post post) {
		try {
			galleryId = Integer.parseInt(e.getAttribute("data-id"));
			boolean isList = "list".equalsIgnoreCase(e.getAttribute("data-layout"));
			GalleryInfo gallery = post.getGallery(galleryId);
			setGallery(gallery, isList, c);
		}
		catch (NumberFormatException ex) {
			ex.printStackTrace();
			removeAllViews();
		}
	}

	public void setGallery(GalleryInfo gallery, boolean isList, Context c) {
		// In list form, child i is reused when getMatchingChild finds a GalleryItemView there. A
		// gallery with no items array ends with zero children after limitChildren(0). The opener
		// form always leaves exactly one child.
		int len;
		if (isList) {
			GalleryInfo.Item[] items = gallery.getItems();
			len = items == null ? 0 : items.length;
			for (int i = 0; i < len; i++) {
				GalleryItemView child = getMatchingChild(i, GalleryItemView.class);
				if (child == null) {
					child = new GalleryItemView(c);
					child.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.MATCH_PARENT));
				}
				child.setGalleryItem(items[i]);
				setChildAt(child, i);
			}
			limitChildren(len);
		}
		else {
			GalleryOpenerView child = getMatchingChild(0, GalleryOpenerView.class);
			if (child == null) {
				child = new GalleryOpenerView(c);
				child.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			child.setGallery(gallery);
			setChildAt(child, 0);
			limitChildren(1);
		}
	}
	
}
