/*
 * Shows a feedback screen with two tabs, submit feedback and my feedback, plus a button that dials
 * a service phone number. The number comes from the current user's servicePhone, or from a default
 * string resource when there is no user or the number is too short. When the tab changes, the
 * fragment under the old tab tag is told to remove its title bar menu and the fragment under the
 * new tag to create one, if they implement MenuCallBack. setTab lets the submit fragment switch
 * the screen to the my feedback tab.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valteza.callback.MenuCallBack;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.mlearning.R;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.tools.OpenActivityHelper;

/**
 * 意见反馈界面
 * 
 */
public class FeedbackFragment extends Fragment implements
		TabHost.OnTabChangeListener, SubmitFeedbackFragment.SetTab, View.OnClickListener{

	private TabHost mTabHost;
	/**
	 * Tag of the tab whose fragment owns the title bar menu now; onTabChanged receives only the
	 * new tag, so the old one must be kept here.
	 */
	private String mLastTabId;

	private String phoneNo;

	private TitleBar titleBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity().getSystemService(
				"titlebar_service");
	}

	/**
	 * 创建视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_feedback, container, false);

		UserBean user = AbstractUserService.newInstance(getActivity())
				.getCurrentUser();
		phoneNo = user == null ? getString(R.string.default_phone_number)
				: user.servicePhone;
		// The length check keeps the next step's space insertions at offsets 3 and 8 in range; an
		// 11-digit 13812345678 becomes 138 1234 5678.
		if (phoneNo == null || phoneNo.length() < 11) {
			phoneNo = getString(R.string.default_phone_number);
		}
		
		view.findViewById(R.id.btn_feedback_teleno).setOnClickListener(this);
		
		((TextView) view.findViewById(R.id.tv_feedback_teleno))
				.setText(new StringBuffer(phoneNo).insert(3, " ").insert(8, " "));
		// 实例化TabHost
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// A TabHost found by id must be set up before tabs are added.
		mTabHost.setup();

		String[] tagStrings = new String[] { getString(R.string.submit_feedback), getString(R.string.my_feedback) };
		// Content ids pair with the labels by index; the labels also act as tab tags, so setTab
		// must use the same localized string.
		int[] fragmentIDs = new int[] { R.id.submit_feedback, R.id.my_feedback };
		int count = tagStrings.length;

		// 装载Tab内容
		for (int i = 0; i < count; i++) {
			mTabHost.addTab(mTabHost
					.newTabSpec(tagStrings[i])
					.setIndicator(
							getIndicatorView(inflater, tagStrings[i],
									R.layout.top_tab_indicator2))
					.setContent(fragmentIDs[i]));
		}

		// 设置事件监听器，当Tab切换时进行回调
		mTabHost.setOnTabChangedListener(this);
		// The listener was set after the tabs were added, so the first tab never triggers
		// onTabChanged; its menu is created here instead.
		mLastTabId = mTabHost.getCurrentTabTag();
		Fragment fragment = getActivity().getSupportFragmentManager()
				.findFragmentByTag(mLastTabId);
		if (fragment instanceof MenuCallBack) {
			((MenuCallBack) fragment).createMenu(titleBar);
		}

		return view;
	}

	private View getIndicatorView(LayoutInflater inflater, String tag,
			int layoutId) {
		View v = inflater.inflate(layoutId, null);
		ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
		iv.setVisibility(View.GONE);
		TextView tv = (TextView) v.findViewById(R.id.tv_title);
		tv.setText(tag);
		return v;
	}

	/**
	 * Tab被点击改变的回调
	 */
	@Override
	public void onTabChanged(String tabId) {
		// 因为TabHost切换Tab的时候，并不销毁被隐藏的Tab中的Fragment，所以通过findFragmentByTag method
		// 可以找到以前可能存在的fragment
		Fragment fragment = getActivity().getSupportFragmentManager()
				.findFragmentByTag(mLastTabId);
		if (fragment instanceof MenuCallBack) {
			((MenuCallBack) fragment).destroyMenu(titleBar);
		}
		// findFragmentByTag may return null if the tab's fragment is not attached yet; instanceof
		// is then false and no menu is created.
		fragment = getActivity().getSupportFragmentManager().findFragmentByTag(
				tabId);
		if (fragment instanceof MenuCallBack) {
			((MenuCallBack) fragment).createMenu(titleBar);
		}
		mLastTabId = tabId;
	}

	@Override
	public void setTab() {
		mTabHost.setCurrentTabByTag(getString(R.string.my_feedback));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback_teleno:
			// ACTION_DIAL opens the dialer with the number filled in; the helper receives both the
			// number and the intent.
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + phoneNo));
			OpenActivityHelper.callServicePhone(phoneNo, intent, getActivity());
			break;

		default:
			break;
		}
	}
	
}
