/*
 * Builds an in-memory, serializable gallery from a JSON object. The constructor reads the
 * gallery's scalar fields, turns each entry of its "items" array into an Item, and keeps a link
 * back to the owning Post. Item is an inner class, so every Item also holds its GalleryInfo, which
 * getGallery returns. Serializing an Item therefore carries its gallery, and that gallery's post,
 * along with it.
 */
package com.syrira.android.model.pojo;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryInfo implements Serializable {
	public static final String DISPLAY_MODE_GALLERY = "gallery";
	public static final String DISPLAY_MODE_LIST = "list";
	private static final long serialVersionUID = 1L;
	private Post post;
	private int id;
	private String title;
	private String slug;
	private String type;
	private String displayMode;
	private Item[] items;

	/**
	 * A missing required key or a value of the wrong type makes the org.json getters throw
	 * JSONException, so no partly built gallery is returned. An empty items array gives a
	 * zero-length array, never null.
	 */
	public GalleryInfo(Post post, JSONObject json) throws JSONException {
		this.post = post;
		id = json.getInt("id");
		title = json.getString("title");
		slug = json.getString("slug");
		type = json.getString("type");
		displayMode = json.getString("display_mode");

		JSONArray itemsJson = json.getJSONArray("items");
		// Sized from the JSON array, so items keeps the server's order with one Item per index.
		items = new Item[itemsJson.length()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(itemsJson.getJSONObject(i));
		}
	}

	public Post getPost() {
		return post;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSlug() {
		return slug;
	}

	public String getType() {
		return type;
	}

	public String getDisplayMode() {
		return displayMode;
	}

	public Item[] getItems() {
		return items;
	}

	public class Item implements Serializable {
		private static final long serialVersionUID = 1L;

		private String imageUrl;
		private String thumbnailUrl;
		private String description;
		private String descriptionHtml;
		private String title;
		private String titleHtml;
		private String credit;
		private String contentSource;
		private String content;

		/**
		 * For title and description, the HTML form falls back to the plain text when "html" is
		 * absent. For example, {"text":"Sunset"} gives titleHtml "Sunset". The content field is
		 * null when its key is missing.
		 */
		public Item(JSONObject json) throws JSONException {
			imageUrl = json.getString("path");
			thumbnailUrl = json.getString("thumb");
			description = json.getJSONObject("description").getString("text");
			descriptionHtml = json.getJSONObject("description").optString("html", description);
			title = json.getJSONObject("title").getString("text");
			titleHtml = json.getJSONObject("title").optString("html", title);
			credit = json.getString("credit");
			contentSource = json.getString("content_source");
			content = json.optString("content", null);
		}

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getDescriptionHtml() {
			return descriptionHtml;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getTitleHtml() {
			return titleHtml;
		}
		
		public String getCredit() {
			return credit;
		}
		
		public String getContentSource() {
			return contentSource;
		}
		
		public String getContent() {
			return content;
		}

		public GalleryInfo getGallery() {
			return GalleryInfo.this;
		}
	}
}
