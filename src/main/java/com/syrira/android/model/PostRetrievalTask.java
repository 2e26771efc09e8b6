/*
 * Downloads one post by its id, parses the JSON into a Post and reports it to the listener. Only
 * params[0] is read, and it is taken as the post id. Download and parse failures are thrown from
 * computeResult and reach the listener through onError.
 */
package com.syrira.android.model;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.util.AbstractErrorHandlingAsyncTask;
import com.syrira.android.util.PostParser;
import com.syrira.android.util.http.HttpRetriever;
import com.syrira.android.util.http.HttpRetrieverException;

import org.json.JSONException;

public class PostRetrievalTask extends AbstractErrorHandlingAsyncTask<String, Void, Post> {
	
	AsyncTaskListener mListener;
	
	public PostRetrievalTask(AsyncTaskListener listener){
		
		mListener = listener;
	}
	
	private String getPostUrl(String postId){
		String postUrl = "https://api.syrira.com/v1/posts/postid.json";	    
	    // Every occurrence of the "postid" placeholder in the template is replaced with the id as
	    // given.
	    postUrl = postUrl.replace("postid", postId);
	    return postUrl;
	}
	
	@Override
	protected Post  computeResult(String... params) throws Throwable {
		
		String postId = params[0];
		String url = getPostUrl(postId);
		String jsonStr = retrievePostJson(url);
		return parsePostFromJson(jsonStr);
	}
	
	@Override
	protected void onResult(Post result) {
		
		if(mListener != null)
			mListener.onResult(result);
		
	}

	@Override
	protected void onError(Throwable e) {
		
		if(mListener != null)
			mListener.onError(e);
	}
	
	private String retrievePostJson(String url) throws HttpRetrieverException{
		HttpRetriever httpsRetriever = new HttpRetriever();
	    return httpsRetriever.retrieve(url);
	}
	
	private Post parsePostFromJson(String json) 
			throws JSONException{
		return PostParser.parsePost(json);
	}	
}
