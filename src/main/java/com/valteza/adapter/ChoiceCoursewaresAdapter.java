/*
 * Adapter that feeds a list of courseware rows from a ResourceListResult handed in through the
 * setter. getCount guards against a missing result or data list, and getItem and getItemId read
 * straight from that list. getView inflates a row once and caches its child views in a ViewHolder
 * kept as the view tag, then reuses them when the list recycles the row. Each row gets an icon
 * loaded through the shared ImageLoader, a title, a memo, a compact download count and, only when
 * isRank was set at construction, a category line.
 */
package com.valteza.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.valteza.api.bean.resource.ResourceItemBean;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.mlearning.R;

public class ChoiceCoursewaresAdapter extends BaseAdapter {
	private Context mContext;

	private ResourceListResult resourceListResult;
	/**
	 * Fixed at construction; decides for every row whether the category line is shown or hidden.
	 */
	private boolean isRank;
	private LayoutInflater inflater;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Rows with an empty image URI, or whose image fails to load, show the courseware drawable;
	 * loaded images are cached in memory and on disk and stretched to the view size.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.courseware)
			.showImageOnFail(R.drawable.courseware)
			.cacheInMemory(true).cacheOnDisc(true)
			.considerExifParams(false)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

	public ChoiceCoursewaresAdapter(Context context, boolean isRank) {
		this.mContext = context;
		this.isRank = isRank;
		inflater = LayoutInflater.from(context);
	}

	public ResourceListResult getResourceListResult() {
		return resourceListResult;
	}

	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so the caller must refresh
	 * the list after setting new data.
	 */
	public void setResourceListResult(ResourceListResult resourceListResult) {
		this.resourceListResult = resourceListResult;
	}

	@Override
	public int getCount() {
		// Returns 0 when either the result or its data list is null, so the list shows no rows and
		// asks for no items.
		return resourceListResult != null && resourceListResult.data != null ? resourceListResult.data
				.size() : 0;
	}

	@Override
	public ResourceItemBean getItem(int position) {
		// Expects a non-null data list and a position in the range 0 to getCount() minus 1.
		return resourceListResult.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the bean's own id, not the position.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ResourceItemBean itemBean = getItem(position);
		// A new row is inflated and its child views are looked up once and stored in the tag; a
		// recycled row takes them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.choicecourses_list_item, null);
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_choice_item_icon);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_choice_item_title);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_choice_item_content);
			holder.tv_download = (TextView) convertView
					.findViewById(R.id.tv_choice_item_download);
			holder.tv_category = (TextView) convertView
					.findViewById(R.id.tv_choice_item_category);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
     	// The category text is a coloured label followed by the edu data name, or the
     	// temporary_none string when eduData is null.
     	if (isRank) {
			holder.tv_category.setVisibility(View.VISIBLE);
			holder.tv_category.setText(Html.fromHtml("<font color='#F4B51C'>"
					+ mContext.getString(R.string.belong_to_category)
					+ "</font>"
					+ (itemBean.eduData == null ? mContext
							.getString(R.string.temporary_none)
							: itemBean.eduData.name)));

		} else {
			holder.tv_category.setVisibility(View.GONE);
		}
		imageLoader.displayImage(itemBean.imgUrl, holder.iv_icon,options);
		holder.tv_title.setText(itemBean.name);
		holder.tv_content.setText(itemBean.memo);
		// Counts below 10000 are shown as they are; larger ones use integer division by 10000 plus
		// "W", so 9999 shows "9999" and 25000 shows "2W".
		String countText = itemBean.downloadCount < 10000 ? String
				.valueOf(itemBean.downloadCount) : (itemBean.downloadCount
				/ 10000 + "W");
		holder.tv_download.setText(countText + mContext.getString(R.string.number));
		return convertView;
	}

	/**
	 * Cached child views of one inflated row, so getView skips findViewById on reuse.
	 */
	class ViewHolder {
		ImageView iv_icon;
		TextView tv_title;
		TextView tv_content;
		TextView tv_download;
		TextView tv_category;
	}

}
