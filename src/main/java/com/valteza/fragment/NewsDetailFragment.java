/*
 * Shows one news item: getInstance packs the item into the fragment's arguments, and onCreateView
 * reads it back to fill the title, time and body views of the news_detail layout.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.api.bean.news.TitleBarItemListResult;
import com.valteza.mlearning.R;

/**
 * 新闻详情：显示所给新闻的标题、时间和正文。
 */
public class NewsDetailFragment extends Fragment {
	private static final String NEWBEAN = "newBean";

	public static NewsDetailFragment getInstance(TitleBarItemListResult.Data data) {
		NewsDetailFragment fragment = new NewsDetailFragment();
		Bundle mBundle = new Bundle();
		// The item goes in the arguments rather than a field because Android restores a fragment's
		// arguments when it recreates the fragment, so the item survives that.
		mBundle.putSerializable(NEWBEAN, data);
		fragment.setArguments(mBundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_detail, container, false);
		TitleBarItemListResult.Data data = (TitleBarItemListResult.Data) getArguments()
				.getSerializable(NEWBEAN);
		// Without an item the inflated layout is returned with its texts as the layout sets them;
		// a null createTime shows as an empty time.
		if (data != null) {
			((TextView) view.findViewById(R.id.news_detail_title)).setText(data.title);
			((TextView) view.findViewById(R.id.news_detail_time)).setText(
					data.createTime == null ? "" : data.createTime.getTimeStr());
			((TextView) view.findViewById(R.id.news_detail_content)).setText(data.content);
		}
		return view;
	}
}
