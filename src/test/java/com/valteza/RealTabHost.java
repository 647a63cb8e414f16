/*
 * Neither class shadows any method, so when Robolectric loads TabHost and TabHost.TabSpec every
 * call runs the framework's own code instead of a shadow's.
 */
package com.valteza;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows of TabHost and TabHost.TabSpec (named in robolectric.properties): they take the place of
 * Robolectric's own, so that Android's real addTab and setCurrentTab run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
