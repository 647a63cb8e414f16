/*
 * Contract of the bar returned by getSystemService("titlebar_service"); DefaultTitleBar implements
 * it with a title text and two menu areas.
 */
package com.valteza.comm.test.activity.i;

import android.view.View;

/**
 * The title bar of an activity, obtained with getSystemService("titlebar_service").
 * Menu views are inflated with a null parent; adding a view that is already on the bar does
 * nothing, and removing a view that is not on it does nothing.
 */
public interface TitleBar {

	void setTitle(String title);

	void addRightMenu(View v);

	void removeRightMenu(View v);

	void addTitleMenu(View v);

	void removeTitleMenu(View v);
}
