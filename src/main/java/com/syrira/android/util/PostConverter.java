/*
 * Copies a full Post into a PostSummary for use as a feed item, taking the excerpt and tier from
 * the caller rather than from the post.
 */
package com.syrira.android.util;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;

public class PostConverter {
    /**
     * Each setter takes the same-named getter's value from post, except the excerpt and tier,
     * which come from the arguments. tierSortKey is still read from post, so it is not derived
     * from the given tier.
     */
    public static PostSummary convertPostToPostSummary(Post post, String contentExcerpt, String tier) {
        PostSummary postSummary = new PostSummary();
        postSummary.setAuthor(post.getAuthor());
        postSummary.setChannel(post.getChannel());
        postSummary.setCommentsCount(post.getCommentsCount());
        postSummary.setCommentsUrl(post.getCommentsUrl());
        postSummary.setContentExcerpt(contentExcerpt);
        postSummary.setId(post.getId());
        postSummary.setImages(post.getImages());
        postSummary.setLink(post.getLink());
        postSummary.setLeadType(post.getLeadType());
        postSummary.setPostDate(post.getPostDate());
        postSummary.setSharesFacebook(post.getSharesFacebook());
        postSummary.setSharesGooglePlus(post.getSharesGooglePlus());
        postSummary.setSharesLinkedIn(post.getSharesLinkedIn());
        postSummary.setSharesPinterest(post.getSharesPinterest());
        postSummary.setSharesStumbleUpon(post.getSharesStumbleUpon());
        postSummary.setSharesTotal(post.getSharesTotal());
        postSummary.setShortLink(post.getShortLink());
        postSummary.setTier(tier);
        postSummary.setTierSortKey(post.getTierSortKey());
        postSummary.setTitle(post.getTitle());
        postSummary.setUrl(post.getUrl());
        postSummary.setVelocity(post.getVelocity());
        return postSummary;
    }
}
