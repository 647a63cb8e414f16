/*
 * A generic host screen. onCreate reads the intent extras, sets up the shared title bar and, on a
 * fresh start, builds the named fragment by reflection and adds it to fragment_container. onStart
 * then looks that fragment up and, if it implements MenuCallBack, lets it put its menu on the
 * title bar once. onDestroy lets it take the menu off again. menuFragment is the only state that
 * links these three callbacks.
 */
package com.valteza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.valteza.callback.MenuCallBack;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.DefaultTitleBar;
import com.valteza.mlearning.R;

/**
 * Hosts one fragment under the title bar.
 * <p>Extras: "className" (the fragment class), "title" (optional), "showHomeBtn" (optional: a
 * title-bar button back to MainActivity) and "bundleExtra1" (optional: the fragment's
 * arguments).</p>
 * <p>A hosted {@link MenuCallBack} gets createMenu once its view exists and destroyMenu when this
 * activity is destroyed. Other fragments set their title-bar content themselves.</p>
 */
public class ContainerActivity extends BaseFragmentActivity {

	private DefaultTitleBar titleBar;

	/**
	 * The MenuCallBack whose menu is on the title bar; null when there is none.
	 */
	private MenuCallBack menuFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is requested before setContentView, the same order MainActivity uses.
		titleBar = (DefaultTitleBar) getSystemService("titlebar_service");
		setContentView(R.layout.activity_container);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null) {
			titleBar.setTitle(title);
		}
		if (intent.getBooleanExtra("showHomeBtn", false)) {
			// Inflated with a null parent, so nothing from the activity layout is applied;
			// addRightMenu places the view on the bar.
			View homeBtn = LayoutInflater.from(this).inflate(R.layout.shell_title_home, null);
			homeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent home = new Intent(ContainerActivity.this, MainActivity.class);
					// CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity instance and
					// removes the activities above it, instead of starting a second home screen.
					home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(home);
					finish();
				}
			});
			titleBar.addRightMenu(homeBtn);
		}
		// After a restore the fragment manager brings the fragment back by itself.
		if (savedInstanceState == null) {
			// Fragment.instantiate builds the class through its public no-argument constructor.
			// The bundle, which may be null, becomes the fragment's getArguments().
			Fragment fragment = Fragment.instantiate(this, intent.getStringExtra("className"),
					intent.getBundleExtra("bundleExtra1"));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	protected void onStart() {
		// The fragment's view exists once super.onStart has run the pending transaction.
		super.onStart();
		// onStart runs on every return to this screen, and the null check limits createMenu to a
		// single call for the life of the activity.
		if (menuFragment == null) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment instanceof MenuCallBack) {
				menuFragment = (MenuCallBack) fragment;
				menuFragment.createMenu(titleBar);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the field pairs each createMenu with exactly one destroyMenu.
		if (menuFragment != null) {
			menuFragment.destroyMenu(titleBar);
			menuFragment = null;
		}
		super.onDestroy();
	}

	/**
	 * The title bar's back button; its default click finishes this activity.
	 */
	public View getBackBtn() {
		return titleBar.getBackBtn();
	}
}
