/*
 * Runs a paged search and returns one list of post summaries under the TierKeys.SEARCH_ARTICLE
 * key. computeResult reads the query from element 0 and the last page loaded from element 2, which
 * may be null; element 1 is not read. The requested page is stored in the page field and stamped
 * on each summary, so the caller can ask for the next page.
 */
package com.syrira.android.model;

import android.net.Uri;

import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.util.AbstractErrorHandlingAsyncTask;
import com.syrira.android.util.PostParser;
import com.syrira.android.util.feed.TierKeys;
import com.syrira.android.util.http.HttpRetriever;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRetrievalTask extends AbstractErrorHandlingAsyncTask<String, Void, HashMap<String, ArrayList<PostSummary>>> {
    private int page = 1;
    private int perPage = 30;
    /**
     * Stays null when the no-argument constructor is used; results and errors are then dropped.
     */
    private AsyncTaskListener listener;

    public SearchRetrievalTask(){}

    public SearchRetrievalTask(AsyncTaskListener _listener){
        listener = _listener;
    }

    /**
     * Returns this for chaining; the page set here is replaced when the URL is built, so only
     * postsPerPage reaches the request.
     */
    public SearchRetrievalTask setPagination(int pageNum, int postsPerPage){
        page = pageNum;
        perPage = postsPerPage;
        return this;
    }

    /**
     * Build the search URL from an array of given search items.
     *
     * @param searchItems Search query on SearchItems[0] and page offset on SearchItems[2].
     * @return An URL on "https://api.syrira.com/v1/search.json"
     */
    private String buildRequestUrl(String ... searchItems){

        String SEARCH_ENDPOINT = "https://api.syrira.com/v1/search.json";
        Uri uri = Uri.parse(SEARCH_ENDPOINT);
        Uri.Builder uriBuilder = uri.buildUpon();

        int pageNumber = 0;
        // A null value requests page 1, and "3" requests page 4; a non-numeric value throws
        // NumberFormatException out of computeResult.
        if(searchItems[2] != null){
            pageNumber = Integer.parseInt(searchItems[2]);
        }

        //Get one page further than the last one
        pageNumber += 1;
        page = pageNumber;

        uriBuilder.appendQueryParameter("q", searchItems[0]);
        uriBuilder.appendQueryParameter("page", ""+pageNumber);
        uriBuilder.appendQueryParameter("per_page", Integer.toString(perPage));

        return uriBuilder.build().toString();
    }

    @Override
    protected HashMap<String, ArrayList<PostSummary>> computeResult(String... searchItems) throws Throwable {
        HashMap<String, ArrayList<PostSummary>> results = new HashMap<String, ArrayList<PostSummary>>();

        HttpRetriever httpRetriever = new HttpRetriever();
        String jsonStr = httpRetriever.retrieve(buildRequestUrl(searchItems));

        // The response must nest the posts array as search, then results, then posts; a missing
        // level throws and fails the task.
        JSONObject top = new JSONObject(jsonStr);
        top = top.getJSONObject("search");
        top = top.getJSONObject("results");
        JSONArray jPosts = top.getJSONArray("posts");

        ArrayList<PostSummary> posts = new ArrayList<PostSummary>();

        for( int i=0; i< jPosts.length(); i++){
            JSONObject jPs = jPosts.getJSONObject(i);
            PostSummary ps = PostParser.parsePostSummary(jPs, TierKeys.SEARCH_ARTICLE);
            // Each summary is tagged with the page requested, which the next loadMore reads back
            // as the last page loaded.
            ps.setTierSortKey("" + page);
            posts.add(ps);
        }

        results.put(TierKeys.SEARCH_ARTICLE, posts);

        return results;
    }

    @Override
    protected void onResult(HashMap<String, ArrayList<PostSummary>> postSummaries) {
        if(listener != null)
            listener.onResult(postSummaries);
    }

    @Override
    protected void onError(Throwable e) {
        if(listener != null)
            listener.onError(e);
    }

    /**
     * Typed form of the same two callbacks as AsyncTaskListener.
     */
    public interface Listener<T> {
        public void onResult(T result);

        public void onError(Throwable e);
    }

}
