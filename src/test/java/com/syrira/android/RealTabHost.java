/*
 * Two empty Robolectric shadows for TabHost and TabSpec; they take effect only where a test's
 * Robolectric configuration names them as shadows.
 */
package com.syrira.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host side: Robolectric's own TabHost and TabSpec shadows fake the whole widget and put the tab
 * indicators into the TabHost instead of its TabWidget. These shadows replace them and implement
 * nothing, so the platform's TabHost runs as it would on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Like its outer class it implements nothing, so setting up a TabSpec runs the platform code
     * that places indicators in the TabWidget.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
