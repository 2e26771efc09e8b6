/*
 * Loads posts by id through an in-memory LRU cache of up to 16 posts, and shares one network load
 * among all callers waiting on the same id. fetch answers from the cache at once; otherwise it
 * attaches the callback to the pending LoadingTask for that id, or creates and starts one. The
 * task caches the post, notifies callbacks in the order they were added and then removes itself
 * from tasks. cancelCallback detaches one caller and cancels the load once no callers remain. All
 * state is static and shared by every caller in the process.
 */
package com.syrira.android.model;

import android.util.Log;
import android.util.LruCache;

import com.syrira.android.model.pojo.Post;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ArticleCache {

    private static final int MAX_ARTICLES = 16;
    /**
     * sizeOf is not overridden, so the limit counts entries: the seventeenth distinct post evicts
     * the least recently used one.
     */
    private static final LruCache<String, Post> articles = new LruCache<String, Post>(MAX_ARTICLES);
    /**
     * Holds one entry per id while a load is in flight; onEnd removes it on success, error or
     * cancellation, so a fetch after a failure starts a new load.
     */
    private static final Map<String, LoadingTask> tasks = new HashMap<String, LoadingTask>();

    private ArticleCache(){}

    public static void fetch(String postId, ArticleCallback cb){
        Post post = articles.get(postId);
        if (post != null){
            // On a cache hit the callback runs synchronously, inside fetch.
            cb.onLoad(post);
        }
        else {
            LoadingTask task = tasks.get(postId);
            if (task == null){
                task = new LoadingTask(postId);
                tasks.put(postId, task);
                task.start();
            }
            task.addCallback(cb);
        }
    }

    public static void cancelCallback(String postId, ArticleCallback cb){
        LoadingTask task =  tasks.get(postId);
        // The task is gone once loading has finished
        if (task == null) {
            return;
        }
        task.callbacks.remove(cb);
        // Once the last waiting caller leaves, the retrieval is cancelled and the entry dropped,
        // so the next fetch for this id starts over.
        if(task.callbacks.isEmpty()){
            task.postRetrievalTask.cancel(true);
            task.onEnd();
        }
    }

    public static Post getCachedPost(String postId){
        return articles.get(postId);
    }

    public static class ArticleCallbackAdapter implements ArticleCallback {

        public void onLoad(Post p){}

        public void onError(Throwable e, String postId){}
    }

    public interface ArticleCallback {

        void onLoad(Post p);
        void onError(Throwable e, String postId);
    }

    private static class LoadingTask implements AsyncTaskListener {

        public final String postId;
        /**
         * Keeps registration order for notification and ignores a second registration of the same
         * callback.
         */
        private final LinkedHashSet<ArticleCallback> callbacks;
        private PostRetrievalTask postRetrievalTask;

        public LoadingTask(String postId){
            this.postId = postId;
            this.callbacks = new LinkedHashSet<>();
            this.postRetrievalTask = new PostRetrievalTask(this);
        }

        public void addCallback(ArticleCallback cb){
            if(cb != null) {
                callbacks.add(cb);
            }
        }

        public void start(){
            postRetrievalTask.execute(postId);
        }

        @Override
        public void onResult(Object result) {
            Post post = (Post) result;
            articles.put(postId, post);
            for (ArticleCallback cb : callbacks) {
                cb.onLoad(post);
            }
            callbacks.clear(); //Free up memory
            onEnd();
        }

        @Override
        public void onError(Throwable e) {
            Log.e("ArticleCache", "Error in Loading Article", e);
            for (ArticleCallback cb : callbacks) {
                cb.onError(e, postId);
            }
            callbacks.clear(); //Free up memory
            onEnd();
        }

        private void onEnd(){
            tasks.remove(postId);
        }
    }
}
