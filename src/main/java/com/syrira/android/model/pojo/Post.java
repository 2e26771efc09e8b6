/*
 * Full post record: it adds HTML and plain-text content and its galleries to the fields
 * AbstractPost holds, and the caller fills them in through plain setters.
 */
package com.syrira.android.model.pojo;

import java.io.Serializable;

public class Post extends AbstractPost implements Serializable {
	private static final long serialVersionUID = -4543887802118967840L;
	private String contentHtml;
	private String contentPlain;
	private GalleryInfo[] galleries;

	public String getContentHtml() {
		return contentHtml;
	}

	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}

	public String getContentPlain() {
		return contentPlain;
	}

	public void setContentPlain(String contentPlain) {
		this.contentPlain = contentPlain;
	}

	public GalleryInfo[] getGalleries() {
		return galleries;
	}

	public void setGalleries(GalleryInfo[] galleries) {
		this.galleries = galleries;
	}

	/**
	 * Linear scan that returns the first gallery whose id matches, or null when none does;
	 * galleries must be set before this is called.
	 */
	public GalleryInfo getGallery(int galleryId) {
		for (GalleryInfo gallery : galleries) {
			if (gallery.getId() == galleryId) {
				return gallery;
			}
		}
		return null;
	}
}
