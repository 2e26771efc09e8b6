/*
 * Slides a navbar, tab host and search bar vertically as a list scrolls. Each scroll event records
 * the adapter position and pixel top of the first two visible children. These are matched by
 * position against the previous event's pair to get a delta, which shifts the navbar's translation
 * within a clamped range. The other two bars sit at the navbar's offset plus its height. The
 * current pair is then saved, and the visible range goes to an optional callback.
 */
package com.syrira.android.util.listeners;

import android.view.View;
import android.widget.AbsListView;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.mainact.ViewHolder;
import com.syrira.android.util.helpers.NumUtil;

public class FeedScrollListener implements AbsListView.OnScrollListener{

    private final MainActivity ma;
    private final ScrollCallback scrollCallback;
    /**
     * Starts as two nulls, so the first scroll event finds no delta and moves nothing.
     */
    private Item[] prevItems;

    public FeedScrollListener(MainActivity ma, ScrollCallback callback) {
        this.ma = ma;
        scrollCallback = callback;
        prevItems = new Item[2];
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ignored, only scroll positions are handled
    }

    /**
     * Null unless both items exist, have the same adapter position and moved; e.g. item 5 at top
     * -10 then -40 gives -30.
     */
    private static Integer getDy(Item prev, Item curr) {
        return prev == null || curr == null ||
                prev.number != curr.number || curr.pos == prev.pos ? null :
                    curr.pos - prev.pos;

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Get data about the current view.
        final View topChild = view.getChildAt(0);
        final View secondChild = view.getChildAt(1);
        // getChildAt returns null when the list has fewer children, leaving that slot empty.
        final Item[] currItems = new Item[]{
                topChild == null ? null : new Item(firstVisibleItem,
                                                   topChild.getTop()),
                secondChild == null ? null : new Item(firstVisibleItem + 1,
                                                      secondChild.getTop()),
        };

        // Find a delta-y for the current vs. previous.
        Integer dy = null;
        // Every current item is tried against every previous one, stopping at the first match, so
        // a child that moved from first to second slot still yields a delta.
        for(int i = 0; i < currItems.length && dy == null; i++) {
            for(int j = 0; j < prevItems.length && dy == null; j++) {
                dy = getDy(prevItems[j], currItems[i]);
            }
        }

        // Animate views.
        if(dy != null) {

            final ViewHolder viewHolder = ma.getViewHolder();
            final View navbar = viewHolder.getNavbar();
            final View tabHost = viewHolder.getTabHost();
            final View searchbar = ma.findViewById(R.id.searchbar);

            final int navHeight = navbar.getHeight();
            final int tabHeight = tabHost.getHeight();

            // Clamped to between minus twice the tab host's height and zero; e.g. tabHeight 50,
            // translation -20, dy -100 gives -120, clamped to -100.
            final float newNavTy =
                    NumUtil.constrain(navbar.getTranslationY() + dy,
                                      -(tabHeight + tabHeight), 0.0F);
            // Keeps the tab host and search bar directly below the navbar's current offset.
            final float newTabTy = newNavTy + navHeight;

            navbar.setTranslationY(newNavTy);
            tabHost.setTranslationY(newTabTy);
            searchbar.setTranslationY(newTabTy);

            viewHolder.resetAnimModes();
        }

        // Save viewed items.
        prevItems = currItems;

        // Make the callback.
        if(scrollCallback != null) {
            // end is one past the last visible position; e.g. first 10 with 4 visible gives 10 to
            // 14.
            scrollCallback.onScroll(firstVisibleItem, firstVisibleItem + visibleItemCount);
        }
    }

    /**
     * Pairs an adapter position with that child's top in pixels.
     */
    private class Item {
        final int number;
        final int pos;
        public Item(final int number, final int pos) {
            this.number = number;
            this.pos = pos;
        }
    }

    public interface ScrollCallback {
        void onScroll(int start, int end);
    }

}
