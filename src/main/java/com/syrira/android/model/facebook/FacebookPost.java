/*
 * A plain bean for one timeline story's name, caption, description, link, picture URL and message.
 * Being Serializable, a whole post can be put into a Bundle and read back.
 */
package com.syrira.android.model.facebook;

import java.io.Serializable;

/**
 * A story to publish on the user's Facebook timeline. Serializable, so a post waiting for login
 * or permissions survives in the saved instance state.
 */
public class FacebookPost implements Serializable {

	/**
	 * A fixed serialVersionUID keeps saved posts readable after compatible edits to the class; an
	 * incompatible change to the fields needs a new value.
	 */
	private static final long serialVersionUID = 3385216614728393513L;

	private String name;
	private String caption;
	private String description;
	private String link;
	private String pictureUrl;
	private String message;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
