/*
 * Shows gift search results for a keyword passed in the fragment arguments, in a pull-to-refresh
 * list. Pulling down reloads page 1 and pulling up appends the next page. Each page is merged into
 * giftListBySearchResult. hasMore compares the reported total with the number of items loaded to
 * decide whether pull-up stays enabled. A search with zero results replaces the list with a
 * message view, and tapping that message finishes the host activity.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.ExchageStoreSearchAdapter;
import com.valteza.api.bean.coin.GiftListBySearchResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractCoinService;

import java.util.concurrent.Callable;

public class ExchangeStoreSearchResultFragment extends ProgressFragment
		implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView pullToRefreshListView;
	private ExchageStoreSearchAdapter myAdapter;
	/**
	 * The last page merged into the list; refresh resets it to 1 and more() raises it only after a
	 * successful response.
	 */
	private int page = 1;
	private boolean createView = false;
	private View headerView;
	private TextView tv_result;
	/**
	 * Holds the page 1 response with the data of every later page appended; dataCount comes from
	 * the newest response.
	 */
	private GiftListBySearchResult giftListBySearchResult;
	/**
	 * Set when a refresh reports dataCount 0; no shown code sets it back to false, so later
	 * updates keep showing the empty message.
	 */
	private boolean dataIsNull=false;//data是否为空


	private static final String KEY = "key";

	/**
	 * 用于接收搜索内容
	 */
	public static Fragment getInstance(String key) {
		// The keyword travels in the arguments bundle, so it is still there when the system
		// recreates the fragment.
		Fragment fragment = new ExchangeStoreSearchResultFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString(KEY, key);
		fragment.setArguments(mBundle);
		return fragment;
	}

	/**
	 * 返回搜索的内容
	 */
	private String getKey() {
		// Empty string when there are no arguments; if arguments exist without the key,
		// Bundle.getString returns null.
		String key="";
		if(getArguments()!=null){
			key=getArguments().getString(KEY);
		}
		return key;
	}

	private AbstractCoinService coinService;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		coinService = AbstractCoinService.newInstance(getActivity());
		myAdapter = new ExchageStoreSearchAdapter(getActivity());
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pullToRefreshListView = (PullToRefreshListView) inflater.inflate(
				R.layout.listview_choicebooks, container, false);
		headerView = inflater.inflate(
				R.layout.search_fragment_top, null);
		headerView.findViewById(R.id.llyt_search_result).setVisibility(
				View.VISIBLE);
		TextView tv_search_result = (TextView) headerView
				.findViewById(R.id.tv_search_result_book);
		tv_search_result.setText(getString(R.string.search_result));
		tv_result = (TextView) headerView.findViewById(R.id.tv_search_result);
		tv_result.setVisibility(View.VISIBLE);
		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
		// The header takes position 0 in the inner ListView, which is why onItemClick subtracts
		// the header count.
		listView.addHeaderView(headerView);
		// Both pull directions are allowed at first; updateView narrows this to PULL_FROM_START
		// once every item is loaded.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setAdapter(myAdapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(pullToRefreshListView);
		createView = true;
	}

	private boolean hasData() {
		return giftListBySearchResult != null;
	}

	/**
	 * With dataCount 45 and 20 items loaded this is true; once all 45 are appended it is false and
	 * pull-up is turned off.
	 */
	private boolean hasMore() {
		return giftListBySearchResult != null
				&& giftListBySearchResult.dataCount > giftListBySearchResult.data
						.size();
	}

	@Override
	public void refresh() {
		super.refresh();

		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(
				new Callable<GiftListBySearchResult>() {
					@Override
					public GiftListBySearchResult call() throws Exception {
						// Always page 1, so a pull-down refresh discards the appended pages; the
						// -1 size goes to the service as is.
						return coinService
								.getGiftListBySearch(getKey(), 1,-1);
					}
				}, new AsyncHelper.UIRunnable<GiftListBySearchResult>() {
					@Override
					public void run(GiftListBySearchResult t) {
						// Resetting page here makes the next pull-up ask for page 2.
						page = 1;
						giftListBySearchResult = t;
						
						// A null result is not marked as empty; hasData is then false and
						// updateView shows the network error state.
						if (t!=null&&t.dataCount==0) {
							dataIsNull = true;
						}
						
						updateView();
					}

					@Override
					public void onPreExecute() {
					}
				});
	}

	private void more() {
		AsyncHelper.getInstance().async(
				new Callable<GiftListBySearchResult>() {
					@Override
					public GiftListBySearchResult call() throws Exception {
						// page rises only in run() after success, so after a failed load the next
						// pull-up asks for the same page again.
						return coinService.getGiftListBySearch(getKey(), page + 1, -1);
					}
				}, new AsyncHelper.UIRunnable<GiftListBySearchResult>() {
					@Override
					public void run(GiftListBySearchResult t) {
						// A resultCode of 0 counts as success; the new items are appended to the
						// existing list rather than replacing it.
						if (t != null&&t.resultCode==0) {
							page++;
							giftListBySearchResult.data.addAll(t.data);
							giftListBySearchResult.pageCount+=t.pageCount;
							// dataCount takes the newest total, while pageCount is summed across
							// responses.
							giftListBySearchResult.dataCount = t.dataCount;
						}

						// Runs even when the request fails, so onRefreshComplete stops the pull-up
						// indicator either way.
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
				if (dataIsNull) {
					View view_data_null = LayoutInflater.from(getActivity())
							.inflate(R.layout.layout_search_data_null,
									null);
					TextView tView = (TextView) view_data_null
							.findViewById(R.id.tv_book_search_null);
					tView.setText(Html
							.fromHtml("你所搜的礼品没有找到，去<big><font color='#109D59'>兑换商城</font></big>看看吧！"));
					tView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.tv_book_search_null:
								getActivity().finish();
								break;

							default:
								break;
							}
						}
					});
					// Replaces the list as the ProgressFragment content, so the header and result
					// count are no longer shown.
					setContentView(view_data_null);
				} else {
					myAdapter.setGiftListBySearchResult(giftListBySearchResult);
					tv_result.setText(Html
							.fromHtml("共有<big><font color='#109D59'>"
									+ giftListBySearchResult.dataCount
									+ "</font></big>条搜索结果..."));
					myAdapter.notifyDataSetChanged();
					// Ends whichever pull gesture started this load, refresh or more.
					pullToRefreshListView.onRefreshComplete();
					if (hasMore()) {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
					myAdapter.notifyDataSetChanged();
				}
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}


	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		more();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int headerViewSize = pullToRefreshListView.getRefreshableView()
				.getHeaderViewsCount();
		// A tap on the header gives a negative index and is ignored; with one header, position 3
		// maps to adapter item 2.
		if (position-headerViewSize>=0) {

			Intent intent = new Intent(getActivity(), ContainerActivity.class);
			intent.putExtra("className",
					GiftDetailFragment.class.getName());
			intent.putExtra("showHomeBtn", true);
			intent.putExtra("title",
					getString(R.string.giftDetail));
			Bundle mBundle = new Bundle();
			mBundle.putInt("giftId", (int) myAdapter.getItemId(position
					-headerViewSize));
			intent.putExtra("bundleExtra1", mBundle);
			startActivity(intent);
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		createView = false;
	}

}
