/*
 * Models the pull-past-the-article gesture as a state machine: each constant overrides only the
 * default no-op hooks it needs, and the ModeHandler argument supplies the shared state
 * (arrowHandler, vals, viewHolder) plus switchMode for moving between modes. From NORMAL a touch
 * past the light-pull point enters LIGHT_PULLING. That mode moves to SUPER_PULLING past the
 * super-pull point with the arrow fully engaged, or on release to LIGHT_PULLED or SCROLL_BACK.
 * SUPER_PULLING settles into SUPER_PULLED on release. The settling modes scroll to a target and
 * call openLightPull or openSuperPull once scrollY equals it.
 */
package com.syrira.android.presenter.superpull;

import android.view.View;

import com.syrira.android.presenter.mainact.ViewHolder;

public enum SuperPullMode {
	/** Article is not scrolled below summary. */
	NORMAL {
		@Override
		public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) {
			// Entering NORMAL resets the handler no matter which mode it came from.
			handler.reset();
		}
		
		@Override
		public void onScrollChanged(ModeHandler handler, ScrollData sd) {
			handler.setScrollLimit(sd, ModeHandler.ScrollLimit.PEEK);
			// Stays null when no transition applies and is passed to switchMode as is.
			SuperPullMode newMode = null;		
			
			// A light pull can start only while the finger is down and a next summary exists;
			// otherwise reaching or passing the peek point sends the content back.
			if (sd.isTouchDown() && handler.nextSummaryAvailable()) {
				if(sd.beyond(ScrollData.ScrollPoint.LIGHT_PULL)) {
					newMode = LIGHT_PULLING;
				}
			} else {
				if(sd.getPoint(ScrollData.ScrollPoint.PEEK) <= sd.scrollY) {
					newMode = SCROLL_BACK;
				}				
			}
			
			handler.switchMode(newMode, sd);			
		}
		
		@Override
		public void onScrollStop(ModeHandler handler, ScrollData sd) {
			// A stop past the article end returns via SCROLL_BACK if it was a fling or never
			// reached the light-pull point; a slow stop past that point stays in NORMAL.
			boolean belowArticle = sd.beyond(ScrollData.ScrollPoint.ARTICLE_END);
			boolean notPulled = !sd.beyond(ScrollData.ScrollPoint.LIGHT_PULL);
			
			if (belowArticle && (sd.isFlinging || notPulled)) {
				handler.switchMode(SCROLL_BACK, sd);
			}
		}
		
		@Override
		public void onExit(ModeHandler handler, ScrollData sd, SuperPullMode newMode) {
			// onBeyondArticle fires on every exit to a mode other than NORMAL.
			if(newMode != NORMAL) {
				handler.onBeyondArticle();
			}
		}
	},
	
	/** Scroll back to end of article. */
	SCROLL_BACK {
		@Override
		public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) {
			// The arrow may not engage while content scrolls back.
			handler.arrowHandler.setEngageAllowed(false);
			scrollCheck(handler, sd);
		}
		
		@Override
		public void onScrollStop(ModeHandler handler, ScrollData sd) {
			scrollCheck(handler, sd);
		}
		
		// Runs on entry and on each stop. While still beyond the article end, it scrolls so the
		// article end meets the viewport bottom, e.g. articleH 5000 and viewportH 1200 give y
		// 3800. Once no longer beyond, it returns to NORMAL.
		private void scrollCheck(ModeHandler handler, ScrollData sd) {
			if (sd.beyond(ScrollData.ScrollPoint.ARTICLE_END)) {
				// Skipping while animating keeps a running scroll from being restarted.
				if (!sd.isAnimating()) {
					int y = sd.articleH - handler.vals.viewportH;
					sd.scrollView().smoothScrollWithDuration(y, 200);
				}
			} else {
				handler.switchMode(NORMAL, sd);
			}
		}
	},
		
	/** Light-pulled, but not super-pull-locked yet. */
	LIGHT_PULLING {
		@Override
		public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) {
			handler.arrowHandler.setEngageAllowed(true);
		}
		
		@Override
		public void onScrollChanged(ModeHandler handler, ScrollData sd) {
			// Replaces the PEEK limit NORMAL applied with the SUPER_PULL limit.
			handler.setScrollLimit(sd, ModeHandler.ScrollLimit.SUPER_PULL);
			
			ArrowHandler arrowHandler = handler.arrowHandler;
			
			// All three must hold, so releasing the finger or an arrow not yet fully engaged keeps
			// this mode.
			if(
				sd.isTouchDown()
				&& sd.beyond(ScrollData.ScrollPoint.SUPER_PULL)
				&& arrowHandler.isFullyEngaged()
			) {
				handler.switchMode(SUPER_PULLING, sd);
			}
		}
		
		@Override
		public void onScrollStop(ModeHandler handler, ScrollData sd) {
			SuperPullMode newMode = null;		
			ArrowHandler arrowHandler = handler.arrowHandler;
			// While the finger is still down, newMode stays null.
			if (!sd.isTouchDown()) {
				if (arrowHandler.isFullyEngaged() && sd.beyond(ScrollData.ScrollPoint.LIGHT_PULL)) {
					newMode = LIGHT_PULLED;
				} else {
					newMode = SCROLL_BACK;
				}
			}
			
			handler.switchMode(newMode, sd);
		}
	},
	
	/** Article view partially hidden by new teaser. Article view content is scrolled where it was. */
	LIGHT_PULLED {
		@Override
		public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) {
			handler.setFakeView(SuperPullHandler.FakeView.ARTICLE);
			// The limit is removed before scrollCheck starts its scroll to the navbar-adjusted
			// target.
			sd.scrollView().removeScrollLimit();
			scrollCheck(handler, sd, true);
		}
		
		@Override
		public void onScrollStop(ModeHandler handler, ScrollData sd) {
			scrollCheck(handler, sd, false);
		}
		
		// Target is the article height minus the navbar height. At the target it opens the light
		// pull; otherwise it scrolls there over a duration scaled from the LIGHT_PULL point. Only
		// the call from onEnter shows the nav bar and fades the overlay, using that same duration.
		private void scrollCheck(ModeHandler handler, ScrollData sd, boolean isInit) {
			if (!sd.isAnimating()) {
				ViewHolder viewHolder = handler.viewHolder;
				View navbar = viewHolder.getNavbar();
				SuperPullValues vals = handler.vals;
				int y = sd.articleH - navbar.getHeight();
				if (y == sd.scrollY) {
					handler.openLightPull();
				} else {
					int duration = adjustDuration(
							sd,
							vals.lightPullDuration,
							y,
							sd.getPoint(ScrollData.ScrollPoint.LIGHT_PULL)
					);					
					if (isInit) {
						viewHolder.setNavBarLocked(false);
						viewHolder.animateNav(ViewHolder.SHOW, duration);
						handler.fadeOutOverlay(duration);
					}
					sd.scrollView().smoothScrollWithDuration(y, duration);
				}
			}
		}
	},
	
	/** Before super-pull lock. */
	SUPER_PULLING {
		@Override
		public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) {
			handler.setFakeView(SuperPullHandler.FakeView.FEED);
			handler.setScrollLimit(sd, ModeHandler.ScrollLimit.NO_LIMIT);
		}
		
		@Override
		public void onScrollChanged(ModeHandler handler, ScrollData sd) {
			handler.updateTabTranslation(sd);
			
			// Past the super-pull point the overlay shrinks; falling short expands it with a
			// callback that switches back to LIGHT_PULLING.
			if(sd.beyond(ScrollData.ScrollPoint.SUPER_PULL)) {
				handler.animateOverlay(PromptAnimator.AnimMode.SHRINK, null);
			} else {
				handler.animateOverlay(PromptAnimator.AnimMode.EXPAND, new Runnable(){
					@Override
					public void run() {
						handler.switchMode(LIGHT_PULLING, sd);					
					}
				});
			}
		}
		
		@Override
		public void onScrollStop(ModeHandler handler, ScrollData sd) {
			// Only a release beyond the super-pull point settles into SUPER_PULLED.
			if(!sd.isTouchDown() && sd.beyond(ScrollData.ScrollPoint.SUPER_PULL)) {
				 handler.switchMode(SUPER_PULLED, sd);
			}
		}
		
	},
	
	/** Next article "Ready" screen. */
	SUPER_PULLED {
		@Override
		public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) {
			handler.viewHolder.animateNav(ViewHolder.HIDE);
			handler.setScrollLimit(sd, ModeHandler.ScrollLimit.NO_LIMIT);
			scrollCheck(handler, sd);
		}
		
		@Override
		public void onScrollChanged(ModeHandler handler, ScrollData sd) {
			handler.updateTabTranslation(sd);
		}
		
		@Override
		public void onScrollStop(ModeHandler handler, ScrollData sd) {
			scrollCheck(handler, sd);
		}
		
		// Same settle pattern as LIGHT_PULLED, but the target is the full article height, using
		// superPullDuration and the SUPER_PULL point.
		private void scrollCheck(ModeHandler handler, ScrollData sd) {
			if (!sd.isAnimating()) {
				SuperPullValues vals = handler.vals;				
				int y = sd.articleH;
				if (y == sd.scrollY) {
					handler.openSuperPull();
				} else {
					int duration = adjustDuration(
							sd,
							vals.superPullDuration,
							y,
							sd.getPoint(ScrollData.ScrollPoint.SUPER_PULL)
					);
					sd.scrollView().smoothScrollWithDuration(y, duration);
				}
			}
		}		
	};

	/**
	 * Default hooks do nothing, so each mode overrides only the events it reacts to.
	 */
	public void onEnter(ModeHandler handler, ScrollData sd, SuperPullMode oldMode) { }	
	public void onScrollChanged(ModeHandler handler, ScrollData sd) { }
	public void onScrollStop(ModeHandler handler, ScrollData sd) { }	
	public void onExit(ModeHandler handler, ScrollData sd, SuperPullMode newMode) { }
	
	/**
	 * Scales the duration by the remaining distance over the distance from maxScrollStart to the
	 * target. For example, target 4000, maxScrollStart 3600, scrollY 3800 and maxDuration 300 give
	 * 200/400 × 300 = 150. Starting farther than maxScrollStart gives more than maxDuration.
	 */
	private static int adjustDuration(ScrollData sd, int maxDuration, int targetScroll, int maxScrollStart) {
		float maxScrollDist = targetScroll - maxScrollStart;
		// Math.abs gives the same duration whether scrollY sits above or below the target.
		float scrollDist = Math.abs(targetScroll - sd.scrollY);
		float percent = scrollDist / maxScrollDist;
		return Math.round(maxDuration * percent);
	}
}
