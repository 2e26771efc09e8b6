/*
 * Holds one post's parsed fields for its subclasses and picks a picture URL for a display width.
 * Nearly every member is a plain getter or setter. The only logic is getImageUrl, which takes
 * candidate sizes from the ImageDimensions table and looks the chosen size's key up in the images
 * map. The class uses Java serialization, so every field type must stay serializable; HashMap,
 * ArrayList and Date are.
 */
package com.syrira.android.model.pojo;

import com.syrira.android.util.constants.ImageDimensions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fields shared by Post and PostSummary, as PostParser fills them from the API's JSON.
 */
public abstract class AbstractPost implements Serializable {
	/**
	 * Fixed so that serialized posts still read back after compatible changes; subclasses have
	 * their own.
	 */
	private static final long serialVersionUID = 6105281944036412377L;

	private String id;
	private String tierSortKey;
	private String title;
	private String channel;
	private String sec0;
	private String sec1;
	private String sec2;
	private String mpp;
	private String author;
	private String authorId;
	private String link;
	private String shortLink;
	private Date postDate;
	/**
	 * Per-network share counts with a separate total; nothing here sums the networks into the
	 * total, so the two are only as consistent as the parsed data.
	 */
	private int sharesTotal;
	private int sharesFacebook;
	private int sharesTwitter;
	private int sharesGooglePlus;
	private int sharesLinkedIn;
	private int sharesPinterest;
	private int sharesStumbleUpon;
	/**
	 * The comment count as parsed; it is kept apart from commentsUrl, which is what the comments
	 * page loads.
	 */
	private int commentsCount;
	private String commentsUrl;
	private String url;
	private String leadType;
	/**
	 * Picture URLs keyed by ImageDimensions.getKey(), e.g. "i540x304".
	 */
	private HashMap<String, String> images;
	private ArrayList<Integer> velocity;
	private boolean deepLinked;

	/**
	 * The picture URL for a ratio row of ImageDimensions.IMAGE_DIMENSIONS (IMAGE_RATIO_16x9,
	 * IMAGE_RATIO_14x5 or IMAGE_RATIO_1x1): the narrowest size at least w pixels wide, or the
	 * widest one when none is that wide. A view not laid out yet passes 0 and gets the narrowest.
	 * h does not take part in the choice. Null when the images map has no entry under that key.
	 */
	public String getImageUrl(int ratio, int w, int h) {
		// ratio indexes the outer array directly, so it must be a valid row index; each row lists
		// the sizes offered at that ratio.
		ImageDimensions[] sizes = ImageDimensions.IMAGE_DIMENSIONS[ratio];
		ImageDimensions chosen = null;
		// First pass: find the narrowest size that still covers w. Suppose a row has widths 320,
		// 540 and 1080 and w is 500: 540 and 1080 qualify, and 540 wins.
		for (ImageDimensions d : sizes) {
			if (d.width >= w && (chosen == null || d.width < chosen.width)) {
				chosen = d;
			}
		}
		// Reached only when every size is narrower than w. With the same row and w of 1440, the
		// second pass takes the widest, 1080, so a URL is still returned.
		if (chosen == null) {
			for (ImageDimensions d : sizes) {
				// Strict comparisons in both passes keep the first of several equal widths.
				if (chosen == null || d.width > chosen.width) {
					chosen = d;
				}
			}
		}
		// The chosen size's key is looked up in the images map; a post whose data lacked that size
		// gives null here even though a size was chosen.
		return images.get(chosen.getKey());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTierSortKey() {
		return tierSortKey;
	}

	public void setTierSortKey(String tierSortKey) {
		this.tierSortKey = tierSortKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSec0() {
		return sec0;
	}

	public void setSec0(String sec0) {
		this.sec0 = sec0;
	}

	public String getSec1() {
		return sec1;
	}

	public void setSec1(String sec1) {
		this.sec1 = sec1;
	}

	public String getSec2() {
		return sec2;
	}

	public void setSec2(String sec2) {
		this.sec2 = sec2;
	}

	public String getMpp() {
		return mpp;
	}

	public void setMpp(String mpp) {
		this.mpp = mpp;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getShortLink() {
		return shortLink;
	}

	public void setShortLink(String shortLink) {
		this.shortLink = shortLink;
	}

	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	public int getSharesTotal() {
		return sharesTotal;
	}

	public void setSharesTotal(int sharesTotal) {
		this.sharesTotal = sharesTotal;
	}

	public int getSharesFacebook() {
		return sharesFacebook;
	}

	public void setSharesFacebook(int sharesFacebook) {
		this.sharesFacebook = sharesFacebook;
	}

	public int getSharesTwitter() {
		return sharesTwitter;
	}

	public void setSharesTwitter(int sharesTwitter) {
		this.sharesTwitter = sharesTwitter;
	}

	public int getSharesGooglePlus() {
		return sharesGooglePlus;
	}

	public void setSharesGooglePlus(int sharesGooglePlus) {
		this.sharesGooglePlus = sharesGooglePlus;
	}

	public int getSharesLinkedIn() {
		return sharesLinkedIn;
	}

	public void setSharesLinkedIn(int sharesLinkedIn) {
		this.sharesLinkedIn = sharesLinkedIn;
	}

	public int getSharesPinterest() {
		return sharesPinterest;
	}

	public void setSharesPinterest(int sharesPinterest) {
		this.sharesPinterest = sharesPinterest;
	}

	public int getSharesStumbleUpon() {
		return sharesStumbleUpon;
	}

	public void setSharesStumbleUpon(int sharesStumbleUpon) {
		this.sharesStumbleUpon = sharesStumbleUpon;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public String getCommentsUrl() {
		return commentsUrl;
	}

	public void setCommentsUrl(String commentsUrl) {
		this.commentsUrl = commentsUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLeadType() {
		return leadType;
	}

	public void setLeadType(String leadType) {
		this.leadType = leadType;
	}

	/**
	 * Returns the post's own map, not a copy, so changes made through it change the post.
	 */
	public HashMap<String, String> getImages() {
		return images;
	}

	public void setImages(HashMap<String, String> images) {
		this.images = images;
	}

	/**
	 * Returns the post's own list instance; changes made through it change the post.
	 */
	public ArrayList<Integer> getVelocity() {
		return velocity;
	}

	public void setVelocity(ArrayList<Integer> velocity) {
		this.velocity = velocity;
	}

	/**
	 * Marks a post opened from a push notification's link rather than from a feed.
	 */
	public void setDeepLinked(boolean deepLinked) {
		this.deepLinked = deepLinked;
	}
}
