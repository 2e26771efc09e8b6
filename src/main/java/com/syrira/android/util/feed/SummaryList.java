/*
 * A list of post summaries stored in a TreeMap keyed by position, from 0 to size minus one, with
 * feed-position lookup and bulk replacement on top. Every add, addAll included, goes through the
 * iterator's add, which appends at key size(), so the keys stay contiguous. Only the last entry
 * can be removed.
 */
package com.syrira.android.util.feed;

import com.syrira.android.model.pojo.PostSummary;

import java.io.Serializable;
import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * Functions as a wrapper around the TreeMap of post summaries keyed by their index.
 *
 */
public class SummaryList extends AbstractSequentialList<PostSummary> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final TreeMap<Integer, PostSummary> backingCollection = new TreeMap<>();

    @Override
    public ListIterator<PostSummary> listIterator(final int index) {
        return new ListIterator<PostSummary>() {
            private int currIndex = index;

            @Override
            public void add(PostSummary object) {
                // Ignores the cursor and appends at key size(); with size 3 the summary is stored
                // under key 3.
                backingCollection.put(size(), object);
            }

            @Override
            public boolean hasNext() {
                return nextIndex() < size();
            }

            @Override
            public boolean hasPrevious() {
                return previousIndex() >= 0;
            }

            @Override
            public PostSummary next() {
                int next = nextIndex();
                currIndex++;
                // There is no bounds check: an index with no key yields null, so get past the end
                // returns null instead of throwing.
                return backingCollection.get(next);
            }

            @Override
            public int nextIndex() {
                return currIndex;
            }

            @Override
            public PostSummary previous() {
                int prev = previousIndex();
                currIndex--;
                return backingCollection.get(prev);
            }

            @Override
            public int previousIndex() {
                return currIndex - 1;
            }

            // only the last entry may be removed
            @Override
            public void remove() {
                // Removing anything but the last entry would leave a gap in the keys, and size()
                // and get rely on the keys being contiguous.
                if (previousIndex() < size() - 1) {
                    throw new UnsupportedOperationException();
                }
                backingCollection.remove(previousIndex());
                currIndex--;
            }

            // only supported at the end of the list, where it appends
            @Override
            public void set(PostSummary object) {
                // Does not replace anything: when allowed, the summary is appended as a new last
                // entry.
                if (nextIndex() < size() - 1) {
                    throw new UnsupportedOperationException();
                }
                add(object);
            }
        };
    }

    @Override
    public void clear() {
        backingCollection.clear();
    }

    @Override
    public int size() {
        return backingCollection.size();
    }

    public PostSummary getFromFeedPos(FeedTier tier, int feedPos) {
        // Example, if ads started at 5 with interval 6: feedPos 10 gives 9, minus numAds(9) =
        // (9-5-1)/7+1 = 1, so list index 8.
        int indexWithoutProps = FeedUtil.getIndexWithoutAds(tier,feedPos);
        return this.get(indexWithoutProps);
    }

    public void replace(Collection<PostSummary> newSummaries) {
        this.clear();
        this.addAll(newSummaries);
    }

}
