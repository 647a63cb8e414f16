/*
 * Base activity that serves its title bar, sync-task manager and camera helper through
 * getSystemService, creating the bar and camera lazily on first request. Asking for the title bar
 * rebuilds the content area into a vertical LinearLayout with the bar on top and a FrameLayout
 * below. Any views already set as content move into that frame. From then on setContentView(int)
 * inflates into the frame instead of replacing the whole content, and onActivityResult forwards
 * results to the camera helper once it exists.
 */
package com.valteza.comm.test.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valteza.comm.sync.SyncTaskManager;

/**
 * Base of the app's activities. getSystemService gives the activity's services:
 * "titlebar_service" its DefaultTitleBar, "synctask_service" the app's SyncTaskHelper and
 * "camera_service" its Camera.
 * <p>The title bar is shown at the top of the content once an activity (or one of its fragments)
 * asks for it, before or after setContentView; activities that never ask show no bar.</p>
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Null until the first "titlebar_service" request; its existence decides whether showTitleBar
	 * has run.
	 */
	private DefaultTitleBar titleBar;

	private CameraHelper camera;

	/**
	 * Holds the title bar above contentFrame once the bar is asked for; null until then.
	 */
	private LinearLayout titleRoot;

	/**
	 * Receives the activity's content below the bar; exists only once titleRoot does.
	 */
	private FrameLayout contentFrame;

	@Override
	public Object getSystemService(String name) {
		if ("titlebar_service".equals(name)) {
			// The bar is built and inserted only on the first request; later requests return the
			// same instance without touching the layout again.
			if (titleBar == null) {
				titleBar = new DefaultTitleBar(this);
				showTitleBar();
			}
			return titleBar;
		}
		if ("synctask_service".equals(name)) {
			return SyncTaskManager.getInstance(this);
		}
		if ("camera_service".equals(name)) {
			if (camera == null) {
				camera = new CameraHelper(this);
			}
			return camera;
		}
		return super.getSystemService(name);
	}

	/**
	 * Puts the title bar above the content; what the activity has set as content so far moves
	 * below it.
	 */
	private void showTitleBar() {
		titleRoot = new LinearLayout(this);
		titleRoot.setOrientation(LinearLayout.VERTICAL);
		// The bar is 48 dp high; at a density of 2.0 that is 96 pixels.
		titleRoot.addView(titleBar.getView(), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density)));
		contentFrame = new FrameLayout(this);
		// Height 0 with weight 1 makes the frame take all height left below the bar.
		titleRoot.addView(contentFrame, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// Children are moved one at a time from index 0 because a view must be detached from
		// android.R.id.content before it can be added to contentFrame.
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			contentFrame.addView(child);
		}
		super.setContentView(titleRoot);
	}

	@Override
	public void setContentView(int layoutResID) {
		if (titleRoot == null) {
			super.setContentView(layoutResID);
		} else {
			// Replaces whatever the frame held, so the bar stays and only the content changes.
			contentFrame.removeAllViews();
			getLayoutInflater().inflate(layoutResID, contentFrame, true);
		}
	}

	/**
	 * Also delivers the results of the Camera's camera, album and crop steps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (camera != null) {
			// The camera is only created through getSystemService, so results arriving before any
			// camera request are left to the base class alone.
			camera.onActivityResult(requestCode, resultCode, data);
		}
	}
}
