/*
 * Lets a fragment add its menu views to the title bar and remove them again.
 */
package com.valteza.callback;

import com.valteza.comm.test.activity.i.TitleBar;

/**
 * A fragment that puts its own menu views into its activity's title bar.
 */
public interface MenuCallBack {

	void createMenu(TitleBar titleBar);

	void destroyMenu(TitleBar titleBar);
}
