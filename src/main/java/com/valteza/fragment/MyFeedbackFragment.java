/*
 * Shows the current user's feedback entries with their replies in a pull-to-refresh list, 10 per
 * page, inside a layout that also holds an empty-list hint. onCreate starts loading page 1.
 * onActivityCreated only sets the content view, and a result is drawn by updateView when a request
 * answers, including the one createMenu starts each time the tab is selected. Pull-down reloads
 * page 1. Pull-up appends the next page into the held result while dataCount exceeds the rows
 * held. The inner adapter reads feedbackResult directly.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.api.bean.feedback.FeedbackResult;
import com.valteza.callback.MenuCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.UserService;
import com.valteza.service.impl.AbstractUserService;

import java.util.concurrent.Callable;

/**
 * 我的反馈(意见反馈界面的第二个Tab)：当前用户的反馈及回复，分页加载。
 * FeedbackFragment calls createMenu whenever this tab is selected, which reloads the list.
 */
public class MyFeedbackFragment extends ProgressFragment implements MenuCallBack,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final int PAGE_SIZE = 10;
	private UserService userService;
	private View contentView, tv_empty;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Created with the fragment, so it exists before onCreateView attaches it to the list.
	 */
	private FeedbackAdapter myAdapter = new FeedbackAdapter();
	private FeedbackResult feedbackResult;
	/**
	 * Last page loaded; refresh() resets it to 1 and more() asks for page + 1.
	 */
	private int page = 1;
	private boolean createView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userService = AbstractUserService.newInstance(getActivity());
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.user_feedback_list, container, false);
		tv_empty = contentView.findViewById(R.id.user_feedback_empty);
		pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setAdapter(myAdapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		createView = true;
	}

	private boolean hasData() {
		// Any non-null result counts here; resultCode is checked only for pages appended in
		// more().
		return feedbackResult != null;
	}

	private boolean hasMore() {
		// e.g. dataCount 25 with 20 rows held keeps pull-up on; with 25 held the list goes back to
		// pull-down only.
		return feedbackResult != null && feedbackResult.dataCount > feedbackResult.data.size();
	}

	@Override
	public void refresh() {
		super.refresh();
		// The loading state replaces the content only when nothing has loaded yet; a reload over
		// existing rows keeps them visible.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<FeedbackResult>() {
			@Override
			public FeedbackResult call() throws Exception {
				return userService.getSuggestionFeedback(1, PAGE_SIZE);
			}
		}, new AsyncHelper.UIRunnable<FeedbackResult>() {
			@Override
			public void run(FeedbackResult t) {
				// Reset together with the replaced result, so the next more() asks for page 2.
				page = 1;
				// A null result makes hasData() false, so updateView shows the network error.
				feedbackResult = t;
				updateView();
			}

			@Override
			public void onPreExecute() {
			}
		});
	}

	private void more() {
		AsyncHelper.getInstance().async(new Callable<FeedbackResult>() {
			@Override
			public FeedbackResult call() throws Exception {
				// page + 1 is read when the request runs; e.g. with two pages held this asks for
				// page 3.
				return userService.getSuggestionFeedback(page + 1, PAGE_SIZE);
			}
		}, new AsyncHelper.UIRunnable<FeedbackResult>() {
			@Override
			public void run(FeedbackResult t) {
				// Only a successful page is appended; on failure the next pull asks for it again.
				if (t != null && t.resultCode == 0 && t.data != null && feedbackResult != null) {
					// page, rows and dataCount change together, so the next more() asks for the
					// page after the last one merged.
					page++;
					feedbackResult.data.addAll(t.data);
					feedbackResult.dataCount = t.dataCount;
				}
				updateView();
			}

			@Override
			public void onPreExecute() {
			}
		});
	}

	private void updateView() {
		// The adapter reads feedbackResult directly, so it is told of every change.
		myAdapter.notifyDataSetChanged();
		if (createView) {
			if (hasData()) {
				// An empty list shows the hint inside the same layout while the list itself stays
				// in place.
				tv_empty.setVisibility(feedbackResult.data.isEmpty() ? View.VISIBLE : View.GONE);
				pullToRefreshListView.onRefreshComplete();
				pullToRefreshListView.setMode(hasMore() ? PullToRefreshBase.Mode.BOTH
						: PullToRefreshBase.Mode.PULL_FROM_START);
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
	}

	@Override
	public void createMenu(TitleBar titleBar) {
		// This tab has no title-bar menu; being selected again reloads the list.
		refresh();
	}

	@Override
	public void destroyMenu(TitleBar titleBar) {
		// createMenu adds no menu, so there is nothing to remove.
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		more();
	}

	private class FeedbackAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero rows until the first result arrives.
			return feedbackResult == null ? 0 : feedbackResult.data.size();
		}

		@Override
		public FeedbackResult.Item getItem(int position) {
			return feedbackResult.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The feedback item's id serves as the row id.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.user_feedback_item, parent, false);
			}
			// A null createTime shows as blank; a null or empty reply shows the no-reply text,
			// otherwise the reply is formatted into user_feedback_reply.
			FeedbackResult.Item item = getItem(position);
			((TextView) convertView.findViewById(R.id.user_feedback_item_content)).setText(item.content);
			((TextView) convertView.findViewById(R.id.user_feedback_item_time)).setText(
					item.createTime == null ? "" : item.createTime.getTimeStr());
			((TextView) convertView.findViewById(R.id.user_feedback_item_reply)).setText(
					(item.reply == null || "".equals(item.reply)) ? getString(R.string.user_feedback_no_reply)
							: getString(R.string.user_feedback_reply, item.reply));
			return convertView;
		}
	}
}
