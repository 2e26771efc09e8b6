package com.syrira.android.presenter;

import android.support.v4.app.Fragment;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds Runnables until the parent fragment is resumed, then runs them first in, first out.
 */
public class FragmentQueue {

    private final Fragment parentFragment;
    private final Queue<Runnable> actionQueue;

    public FragmentQueue(Fragment parentFragment) {
        this.actionQueue = new LinkedList<Runnable>();
        this.parentFragment = parentFragment;
    }


    /**
     * Ideally, call this back in onResume of your fragment, the queue will run
     * itself automatically
     */
    public void onResume() {
        // An action that calls put while the fragment is resumed drains the rest of the queue
        // first. Order is still preserved.
        while (actionQueue.size() > 0) {
            actionQueue.poll().run();
        }
    }

    /**
     * Ideally, call this back in onDestroy of your fragment
     */
    public void onDestroy() {
        clearQueue();
    }

    /**
     * Put a {@link Runnable} to the queue, if the parent fragment is resumed
     * not in background {@link #onResume()} method is automatically called
     *
     * @param action callback to be run
     * @return true if parameter was valid
     */
    public boolean put(Runnable action) {
        // Null is refused because a queued null would throw when polled and run.
        if (action == null) {
            return false;
        }

        actionQueue.offer(action);

        if (parentFragment.isResumed()) {
            onResume();
        }

        return true;
    }

    /**
     * Drops pending actions without running them.
     */
    public void clearQueue() {
        actionQueue.clear();
    }
}
