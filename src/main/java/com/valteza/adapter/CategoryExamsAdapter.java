/*
 * Adapts a CategoryListResult to exam-category rows. The list is set from outside through
 * setCategoryList and read on every call, so the caller needs notifyDataSetChanged after setting
 * it. Until then, or while the data is null, the adapter reports no rows. getView recycles rows
 * through a ViewHolder and fills in the icon, name, memo, paper count and arrow.
 */
package com.valteza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.api.bean.resource.CategoryBean;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.mlearning.R;

/**
 * 考试分类列表。非叶子分类显示箭头。
 */
public class CategoryExamsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private CategoryListResult categoryListResult;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Missing or failed icons fall back to the courseware drawable. Memory and disk caching let
	 * rows scrolled back into view show without another download.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.courseware)
			.showImageOnFail(R.drawable.courseware).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(false).build();

	public CategoryExamsAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(context);
	}

	public void setCategoryList(CategoryListResult categoryListResult) {
		this.categoryListResult = categoryListResult;
	}

	@Override
	public int getCount() {
		// A null result and null data both count as an empty list, so the adapter works before the
		// first setCategoryList.
		return categoryListResult == null || categoryListResult.data == null ? 0
				: categoryListResult.data.size();
	}

	/**
	 * 位置越界时返回null
	 */
	@Override
	public CategoryBean getItem(int position) {
		return position < 0 || position >= getCount() ? null
				: categoryListResult.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		CategoryBean categoryBean = getItem(position);
		// -1 stands for an out-of-range position and matches the null from getItem.
		return categoryBean == null ? -1 : categoryBean.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A newly inflated row looks up its five views once and keeps them in its tag; a recycled
		// row reuses them, so findViewById runs only when a row is inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.exam_category_item, parent,
					false);
			holder = new ViewHolder();
			holder.iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_exam_category_icon);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_exam_category_name);
			holder.tv_memo = (TextView) convertView
					.findViewById(R.id.tv_exam_category_memo);
			holder.tv_count = (TextView) convertView
					.findViewById(R.id.tv_exam_category_count);
			holder.tv_arrow = convertView
					.findViewById(R.id.tv_exam_category_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CategoryBean categoryBean = getItem(position);
		imageLoader.displayImage(categoryBean.imgUrl, holder.iv_icon, options);
		holder.tv_name.setText(categoryBean.name);
		holder.tv_memo.setText(categoryBean.memo);
		// examPaperCnt is formatted into the exams_paper_count string resource.
		holder.tv_count.setText(mContext.getString(R.string.exams_paper_count,
				categoryBean.examPaperCnt));
		// isLeaf 1 hides the arrow, and any other value, 0 included, shows it. Both branches set
		// the visibility, so a recycled row never keeps the previous row's arrow state.
		holder.tv_arrow.setVisibility(categoryBean.isLeaf == 1 ? View.GONE
				: View.VISIBLE);
		return convertView;
	}

	class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
		TextView tv_memo;
		TextView tv_count;
		View tv_arrow;
	}
}
