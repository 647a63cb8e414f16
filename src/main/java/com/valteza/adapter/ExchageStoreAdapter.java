/*
 * Shows gift categories as groups and their gifts as child rows, reading both from the
 * GiftByCategoryBean list given to setGiftByCategoryBeans. Group rows show the category name.
 * Child rows load the gift picture through the shared ImageLoader, showing a gallery icon when the
 * address is missing or the load fails, then the name and coin price. The list is kept as given,
 * and the setter does not notify the list.
 */
package com.valteza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.api.bean.coin.GiftByCategoryBean;
import com.valteza.api.bean.coin.GiftListByCategoryResult;
import com.valteza.mlearning.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 兑换商城：分组为礼品分类，子项为该分类的礼品。子项id为礼品id。
 */
public class ExchageStoreAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Starts empty, so both counts are zero before data arrives.
	 */
	private List<GiftByCategoryBean> giftByCategoryBeans = new ArrayList<GiftByCategoryBean>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(android.R.drawable.ic_menu_gallery)
			.showImageOnFail(android.R.drawable.ic_menu_gallery)
			.build();

	public ExchageStoreAdapter(Context context) {
		this.context = context;
	}

	public void setGiftByCategoryBeans(List<GiftByCategoryBean> giftByCategoryBeans) {
		this.giftByCategoryBeans = giftByCategoryBeans;
	}

	@Override
	public int getGroupCount() {
		return giftByCategoryBeans.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each bean's giftBeans must be non-null.
		return getGroup(groupPosition).giftBeans.size();
	}

	@Override
	public GiftByCategoryBean getGroup(int groupPosition) {
		return giftByCategoryBeans.get(groupPosition);
	}

	@Override
	public GiftListByCategoryResult.Data getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).giftBeans.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is the category id; the child id is the gift id.
		return getGroup(groupPosition).giftCategorys.id;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).id;
	}

	@Override
	public boolean hasStableIds() {
		// Declared stable, so category ids and gift ids are expected not to repeat between rows.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.store_group_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.store_group_name))
				.setText(getGroup(groupPosition).giftCategorys.name);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. Every field below is set on each bind, so no
		// earlier gift shows through.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.store_child_item, parent, false);
		}
		GiftListByCategoryResult.Data gift = getChild(groupPosition, childPosition);
		// The same options serve every row: an empty address or a failed load shows the gallery
		// icon.
		imageLoader.displayImage(gift.imgUrl,
				(ImageView) convertView.findViewById(R.id.store_child_img), options);
		((TextView) convertView.findViewById(R.id.store_child_name)).setText(gift.name);
		((TextView) convertView.findViewById(R.id.store_child_integral))
				.setText(context.getString(R.string.store_child_integral, gift.integral));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// ExchageStroreFragment opens the gift detail from onChildClick.
		return true;
	}
}
