/*
 * Deprecated list of fragment kinds, from feed and search to sharing management.
 */
package com.syrira.android.util.backstack;

@Deprecated
public enum FragmentType {
	FEED, SEARCH, ARTICLE, MANAGE_NOTIFICATIONS, MANAGE_SHARING;
}
