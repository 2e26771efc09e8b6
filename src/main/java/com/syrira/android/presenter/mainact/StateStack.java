package com.syrira.android.presenter.mainact;

import com.syrira.android.model.pojo.Post;
import com.syrira.android.model.pojo.PostSummary;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.states.ArticleState;
import com.syrira.android.states.FeedGroupState;
import com.syrira.android.states.FeedState;
import com.syrira.android.states.ManageFragmentState;
import com.syrira.android.states.MenuState;
import com.syrira.android.states.SearchState;
import com.syrira.android.states.State;
import com.syrira.android.util.feed.FeedCache;
import com.syrira.android.util.feed.FeedTier;
import com.syrira.android.util.feed.group.FeedGroup;
import com.syrira.android.util.feed.group.MainFeedGroup;
import com.syrira.android.util.feed.group.SearchFeedGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Set;

// Encapsulates the navigation and transitions of the app's central Activity
// by triggering onExit and onEnter methods of the states.
public class StateStack {
	//	persists the stack across StateStack instances.
	private static LinkedList<State> savedStack;
	/**
	 * The head is the top: push, pop and peek act on the head, so get(1) is the state just below
	 * it. INIT_STATE sits at the bottom after reset.
	 */
	private LinkedList<State> stack;
	public final MainActivity activity;
	
	public enum StateFlag {
		FROM_SUPERPULL, FROM_VELOCITY;
		
		/** An empty, unmodifiable EnumSet to make push / open methods less verbose. */
		public static final Set<StateFlag> NO_FLAGS;
		static {
			NO_FLAGS = Collections.unmodifiableSet(EnumSet.noneOf(StateFlag.class));
		}
	}
	
	public StateStack(MainActivity activity){
		this.activity = activity;
		
		// savedStack is static, so it outlives this instance. The restored stack is the same list
		// object, so later pushes and pops also change savedStack.
		if (savedStack == null) {
	        reset();
		} else {
			// state is being restored. bring it back.
			stack = savedStack;
		}
	}
	
	public Iterable<State> getIterable(){
		return stack;
	}
	public State currState(){
		return stack.peek();
	}
	public void onTabSet(FeedTier tier) {
		currState().onTabSet(this, tier);
	}
	
	public void reset() {
		stack = new LinkedList<State>();
		stack.push(State.INIT_STATE);
	}

	/** Opens a FeedState; a search feed group is replaced by the main feed on the HOT tier. */
	public boolean openFeed(FeedGroup feedGroup, FeedTier initTier, int initFeedPos) {
		if (feedGroup.isSearch()) {
			// Search groups belong to openSearch. Here they become the main feed with a null
			// filter on HOT, keeping initFeedPos.
			initTier = FeedTier.HOT;
			feedGroup = FeedCache.getMainFeed(null);
		}
		return push(new FeedState(feedGroup, initTier, initFeedPos), StateFlag.NO_FLAGS);
	}

	/** Opens a SearchState; only search feed groups are accepted. */
	public boolean openSearch(FeedGroup feedGroup) {
		if (feedGroup.isSearch()) {
			SearchState state = new SearchState(feedGroup, 1);
			return push(state, StateFlag.NO_FLAGS);
		}
		// A non-search group pushes nothing.
		return false;
	}
	
	public boolean openArticle(FeedGroup feedGroup, FeedTier tier, int feedPos) {
		return push( new ArticleState(feedGroup, tier, feedPos), StateFlag.NO_FLAGS );
	}
	
	public boolean openNotifications() {
		return push(ManageFragmentState.NOTIFICATIONS, StateFlag.NO_FLAGS);
	}

	public boolean openSharing() {
		return push(ManageFragmentState.SHARING, StateFlag.NO_FLAGS);
	}

	public boolean openMashMenu() {
		return push(MenuState.MASH, StateFlag.NO_FLAGS);
	}
	
	public boolean openProfileMenu() {
		return push(MenuState.PROFILE, StateFlag.NO_FLAGS);
	}
	
	/** Generic open: pushes the given state without flags. */
	public boolean open(State state) {
		return push(state, StateFlag.NO_FLAGS);
	}
	
	/** An ArticleState from a velocity alert, built from the post and the velocity feed. */
	public boolean openVelocityAlert(Post velocityPost, Collection<PostSummary> velocityFeed) {
		Set<StateFlag> flags = EnumSet.of(StateFlag.FROM_VELOCITY);
		return push(ArticleState.fromVelocityPost(velocityPost, velocityFeed), flags);
	}
	
	/** An ArticleState from a SuperPull, derived from the current ArticleState. */
	public boolean openSuperPull() {
		boolean pushed = false;
		
		if (currState() instanceof ArticleState) {
			ArticleState state = (ArticleState) currState();
			pushed = push(state.newSuperPullFeed(), EnumSet.of(StateFlag.FROM_SUPERPULL));
		}
		return pushed;
	}
	
	/** As openSuperPull, but from a light pull; uses the SuperPull flag for the transition. */
	public boolean openLightPull() {
		boolean pushed = false;
		
		if (currState() instanceof ArticleState) {
			ArticleState state = (ArticleState) currState();
			// Uses the SuperPull flag, so the entered state sees the same flag as after a
			// SuperPull.
			pushed = push(state.fromLightPull(), EnumSet.of(StateFlag.FROM_SUPERPULL));
		}
		return pushed;
	}
	
	/** An ArticleState based on the current FeedGroupState and a cardPos.
	 *	The Post to display is taken from the current feedGroup and feedTier. */
	public boolean openArticleFromFeed(int cardPos) {
		boolean pushed = false;
		State s = currState();
		
		if (s instanceof FeedGroupState) {
			FeedGroupState fState = (FeedGroupState) s;
			FeedGroup feed = fState.getFeedGroup();
			FeedTier tier = fState.getCurrentTier();
			pushed = openArticle(feed, tier, cardPos);
		}
		return pushed;
	}
	
	/** An ArticleState derived from the current ArticleState, by clicking an internal link.*/
	public boolean openArticleFromLink(String linkedPostId) {
		boolean pushed = false;
		// Pushes nothing unless an article is on top and the link id is non-null.
		if (currState() instanceof ArticleState && linkedPostId != null)  {
			ArticleState as = (ArticleState) currState();	
			pushed = push(as.fromLink(linkedPostId), StateFlag.NO_FLAGS);
		}
		return pushed;
	}
	
	/** A SearchState to display a keyword query. */
	public boolean openSearch(String query) {
		SearchFeedGroup sfg = FeedCache.getSearch(query);
		return openSearch(sfg);
	}
	
	/** A FeedState on the main feed group for the given filter, HOT tier. */
	public boolean openFeed(String searchQuery) {
		MainFeedGroup mfg = FeedCache.getMainFeed(searchQuery);
		return openFeed(mfg, FeedTier.HOT, 1);
	}
	
	/** Closes the Profile menu if it's open, or opens it if it's closed. */
	public void toggleProfileMenu() {
		if (currState() == MenuState.PROFILE) {
			back();
		} else {
			openProfileMenu();
		}
	}
	
	/** Closes the Mash menu if it's open, or opens it if it's closed. */
	public void toggleMashMenu() {
		if (currState() == MenuState.MASH) {
			back();
		} else {
			openMashMenu();
		}
	}
	
	/** Closes the State Stack's top-most menu, if any. */
	public void closeMenus() {
		State curr = currState();
		// Only a menu on top is closed; a menu lower in the stack stays.
		if (curr == MenuState.MASH || curr == MenuState.PROFILE) {
			back();
		}
	}
	
	/** Keeps the current stack so a later StateStack can reuse it. */
	public void save() {
		savedStack = stack;
	}
	/** Re-enters the current state as if coming from the initial state. */
	public void restore() {
		// INIT_STATE is given as the previous state so onEnter runs as on startup. The stack
		// itself is not changed.
		currState().onEnter(this, State.INIT_STATE, StateFlag.NO_FLAGS);
	}
	
	//	Back or exit routine
	public boolean back(){
		State from = stack.peek();
		
		// When the top state intercepts, no hooks run and the stack stays as it was.
		if (from.onInterceptBack(this)){
			//	abort this back transition if a particular state asks us to.
			return false;
		}
		
		// Read before the pop, which needs at least two states on the stack. The old top exits
		// before removal, and the new top enters only once it is on top.
		State to = stack.get(1);
		from.onExit(this, to);
		stack.pop();
		to.onEnter(this, from, StateFlag.NO_FLAGS);
		activity.hideKeyboard();
		
		return true;
	}
	
	//	This pushes one state onto the stack.
	private boolean push(State to, Set<StateFlag> flags) {
		boolean pushed = false;
		
		// A null target returns false without calling any hook.
		if (to != null) {
			State from = stack.peek();
			
			if (!from.onInterceptPush(this, to, flags)) {
				// A stub state on top is exited and removed before pushing.
				if (from.isStub()) {
					from.onExit(this, to);
					stack.pop();
					from = stack.peek();
				}
				from.onExit(this, to);
				stack.push(to);
				// Flags reach only onInterceptPush and this onEnter. back always passes NO_FLAGS.
				to.onEnter(this, from, flags);
				activity.hideKeyboard();
				pushed = true;
			}
		}
		return pushed;
	}
}
