/*
 * Lists gift search matches in the same row layout as the store's child rows: the picture through
 * the shared ImageLoader, then the name and coin price. getCount tolerates a missing result or
 * data list; getItem and getItemId assume a position below that count.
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
import com.valteza.api.bean.coin.GiftListByCategoryResult;
import com.valteza.api.bean.coin.GiftListBySearchResult;
import com.valteza.mlearning.R;

/**
 * 礼品搜索结果。条目id为礼品id。
 */
public class ExchageStoreSearchAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Null until set, which gives an empty list.
	 */
	private GiftListBySearchResult giftListBySearchResult;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(android.R.drawable.ic_menu_gallery)
			.showImageOnFail(android.R.drawable.ic_menu_gallery)
			.build();

	public ExchageStoreSearchAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The result is kept by reference: pages appended to its data list later are shown after
	 * notifyDataSetChanged.
	 */
	public void setGiftListBySearchResult(GiftListBySearchResult giftListBySearchResult) {
		this.giftListBySearchResult = giftListBySearchResult;
	}

	@Override
	public int getCount() {
		return (giftListBySearchResult == null || giftListBySearchResult.data == null) ? 0
				: giftListBySearchResult.data.size();
	}

	@Override
	public GiftListByCategoryResult.Data getItem(int position) {
		return giftListBySearchResult.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// hasStableIds is not overridden, so the list treats these ids as not stable.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent without attaching, so the row layout's parameters apply.
			convertView = LayoutInflater.from(context).inflate(R.layout.store_child_item, parent, false);
		}
		GiftListByCategoryResult.Data gift = getItem(position);
		imageLoader.displayImage(gift.imgUrl,
				(ImageView) convertView.findViewById(R.id.store_child_img), options);
		((TextView) convertView.findViewById(R.id.store_child_name)).setText(gift.name);
		((TextView) convertView.findViewById(R.id.store_child_integral))
				.setText(context.getString(R.string.store_child_integral, gift.integral));
		return convertView;
	}
}
