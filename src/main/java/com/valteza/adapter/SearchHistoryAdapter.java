/*
 * Lists search-history keys and adds one footer row whose click calls deleteHistory, which
 * subclasses implement. getView reads items as SearchBean, so T has to be SearchBean or a subclass
 * of it. The filter it supplies returns the whole list untouched, whatever the constraint.
 */
package com.valteza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.valteza.mlearning.R;
import com.valteza.service.bean.search.SearchBean;

import java.util.List;

public abstract class SearchHistoryAdapter<T> extends BaseAdapter implements Filterable {
	private List<T> objects;
	private myFilter mFilter;
	private LayoutInflater inflater;
	
	public SearchHistoryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public List<T> getObjects() {
		return objects;
	}

	public void setObjects(List<T> objects) {
		this.objects = objects;
	}

	@Override
	public int getCount() {
		// One extra row is added for the delete footer. The count is 0 while no list is set, and
		// an empty list still shows the footer alone.
		return objects == null ? 0 : objects.size() + 1;
	}

	@Override
	public T getItem(int position) {
		// Returns null for the footer position.
		return position < objects.size() ? objects.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is replaced on every call, because history rows and the footer use different
		// layouts.
		if (position < objects.size()) {
			convertView = inflater.inflate(R.layout.search_history_list_item, null);
			TextView tv_key = (TextView) convertView.findViewById(R.id.tv_search_history_key);
            SearchBean item = (SearchBean) getItem(position);
            tv_key.setText(item.key);
		}
		if (position == objects.size()) {
			convertView = inflater.inflate(R.layout.search_drop_bottom, null);
			convertView.findViewById(R.id.tv_delete_search_history);
            // The tag holds the footer position, which the click handler parses back.
            convertView.setTag(position);
            convertView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					System.out.println("onclick =="+position);
					deleteHistory();
				}
			});
		}
		return convertView;
	}

	public abstract void deleteHistory();
	
	private class myFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// No filtering happens: every constraint yields the full list and its size.
			results.count = objects.size();
			results.values = objects;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// An empty list invalidates the list view, and any other list simply refreshes it.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public Filter getFilter() {
		// The filter is created on first request and reused after that.
		if (mFilter == null) {
			mFilter = new myFilter();
		}
		return mFilter;
	}

}
