/*
 * Loads every gift category, plus up to 20 gifts for each, on a background thread and shows them
 * as groups in an expandable list, and adds a search button to the title bar shared with the host
 * activity. onCreate starts the load before any view exists. The createView flag lets the async
 * callback touch views only between onActivityCreated and onDestroyView. onActivityCreated shows a
 * result that arrived early. Tapping a child opens the gift detail screen in ContainerActivity,
 * passing the adapter's child id as the gift id.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.valteza.activity.ContainerActivity;
import com.valteza.activity.ExchangeStoreSearchActivity;
import com.valteza.adapter.ExchageStoreAdapter;
import com.valteza.api.bean.coin.CategoryGiftListResult;
import com.valteza.api.bean.coin.GiftByCategoryBean;
import com.valteza.api.bean.coin.GiftListByCategoryResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractCoinService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 兑换商城fragment
 *
 */
public class ExchageStroreFragment extends ProgressFragment implements
		ExpandableListView.OnChildClickListener, View.OnClickListener {
	/**
	 * Shared with the host activity, so the right menu added in onCreateView has to be removed
	 * again in onDestroyView or it stays on the bar.
	 */
	private TitleBar titleBar;
	private ExpandableListView eplv_history;
	/**
	 * Replaced as a whole by each load result, including null when a load returns null, which
	 * updateView then shows as a network error.
	 */
	private List<GiftByCategoryBean> giftByCategoryBeans;
	private ExchageStoreAdapter myAdapter;
	private AbstractCoinService coinService;
	/**
	 * True from onActivityCreated until onDestroyView; updateView does nothing while it is false,
	 * so a result that arrives with no view is only stored.
	 */
	private boolean createView = false;
	private View rightMenu, contentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity().getSystemService(
				"titlebar_service");
		coinService = AbstractCoinService.newInstance(getActivity());
		myAdapter = new ExchageStoreAdapter(getActivity());
		// The request starts in onCreate, so the result can arrive before or after the view
		// exists; both orders end in updateView.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_book_history,
				container, false);
		eplv_history = (ExpandableListView) contentView
				.findViewById(R.id.eplv_book_history);
		eplv_history.setAdapter(myAdapter);
		eplv_history.setOnChildClickListener(this);
		eplv_history.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
		// Inflated with no parent; it is attached only through titleBar.addRightMenu.
		rightMenu = inflater.inflate(R.layout.right_menu_search, null);
		titleBar.addRightMenu(rightMenu);
		rightMenu.findViewById(R.id.coursewares_search).setOnClickListener(this);
		// Returns the ProgressFragment container; contentView is placed into it later by
		// setContentView in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		createView = true;
		// Covers a load that finished before the view existed; otherwise run() calls updateView
		// when the result arrives.
		if (hasData()) {
			updateView();
		}
	}

	private boolean hasData() {
		// A non-null list counts as data even when it is empty; null means not loaded or failed.
		return giftByCategoryBeans != null;
	}

	@Override
	public void refresh() {
		super.refresh();

		// Shows the loading state only when nothing is loaded yet; a refresh over existing data
		// keeps the old list visible until the new one replaces it.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(
				new Callable<List<GiftByCategoryBean>>() {
					@Override
					public List<GiftByCategoryBean> call() throws Exception {
						// A list of its own: the field is set only by run() on the UI thread.
						List<GiftByCategoryBean> giftByCategoryBeans = new ArrayList<GiftByCategoryBean>();
						CategoryGiftListResult categoryGiftListResult = coinService
								.getCategoryGiftList(0, 1, Integer.MAX_VALUE);
						// A null at either level makes the whole result null, so the screen shows
						// a network error instead of a partial list.
						if (categoryGiftListResult == null) {
							return null;
						}
						List<CategoryGiftListResult.Data> listDatas = categoryGiftListResult.data;
						if (listDatas == null) {
							return null;
						}
						// One extra request per category runs in sequence on the background
						// thread, so 5 categories cost 6 service calls in all.
						for (int i = 0; i < listDatas.size(); i++) {
							GiftByCategoryBean giftByCategoryBean = new GiftByCategoryBean();
							giftByCategoryBean.giftBeans = new ArrayList<GiftListByCategoryResult.Data>();
							giftByCategoryBean.giftCategorys = listDatas.get(i);
							// 最多放20条
							GiftListByCategoryResult giftListByCategoryResult = coinService
									.getGiftListByCategory(listDatas.get(i).id,
											1, 20);
							// When data is null, the empty list is added to itself and stays
							// empty, so the category still appears as a group with no children.
							giftByCategoryBean.giftBeans
									.addAll(giftListByCategoryResult.data == null ? giftByCategoryBean.giftBeans
											: giftListByCategoryResult.data);

							giftByCategoryBeans.add(giftByCategoryBean);
						}
						return giftByCategoryBeans;
					}
				}, new AsyncHelper.UIRunnable<List<GiftByCategoryBean>>() {
					@Override
					public void run(List<GiftByCategoryBean> t) {
						giftByCategoryBeans = t;
						updateView();
					}

					@Override
					public void onPreExecute() {
					}
				});
	}

	private void updateView() {
		if (createView) {
			if (hasData()) {
				myAdapter.setGiftByCategoryBeans(giftByCategoryBeans);
				myAdapter.notifyDataSetChanged();
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		createView = false;
		titleBar.removeRightMenu(rightMenu);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtra("className",
				GiftDetailFragment.class.getName());
		intent.putExtra("showHomeBtn", true);
		intent.putExtra("title",
				getString(R.string.giftDetail));
		Bundle mBundle = new Bundle();
		// The gift id is whatever the adapter's getChildId returns, narrowed to int.
		mBundle.putInt("giftId",
				(int) myAdapter.getChildId(groupPosition, childPosition));
		intent.putExtra("bundleExtra1", mBundle);
		startActivity(intent);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coursewares_search:
			startActivity(new Intent(getActivity(),
					ExchangeStoreSearchActivity.class));
			break;

		default:
			break;
		}
	}
}
