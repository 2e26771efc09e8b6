/*
 * Lighter post record for listings: it carries a content excerpt and a tier string beside the
 * fields AbstractPost holds, set through plain setters.
 */
package com.syrira.android.model.pojo;

import java.io.Serializable;

public class PostSummary extends AbstractPost implements Serializable {
	private static final long serialVersionUID = 2149731260552270146L;
	
	private String contentExcerpt;
	private String tier;

	public String getContentExcerpt() {
		return contentExcerpt;
	}

	public void setContentExcerpt(String contentExcerpt) {
		this.contentExcerpt = contentExcerpt;
	}
	
	public String getTier() {
		return tier;
	}
	
	public void setTier(String tier) {
		this.tier = tier;
	}
}
