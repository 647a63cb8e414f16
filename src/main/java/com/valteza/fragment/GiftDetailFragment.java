/*
 * Loads one gift by the giftId argument through the coin service and fills the detail layout with
 * image, name, required coins, description and the user's coin total. The request starts in
 * onCreate. The loaded and createView flags make updateView draw the result after whichever comes
 * last: the answer or onActivityCreated. A missing or failed result shows the network-error state
 * instead.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.api.bean.coin.GiftListByCategoryResult;
import com.valteza.api.bean.coin.GiftResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractCoinService;

import java.util.concurrent.Callable;

/**
 * 礼品详情：图片、名称、所需金币、说明，以及当前用户的金币数。参数 "giftId"。
 */
public class GiftDetailFragment extends ProgressFragment {
	private AbstractCoinService coinService;
	private View contentView;
	private GiftResult giftResult;
	/**
	 * True once the last request has answered, so a result that arrived before the view is shown
	 * in onActivityCreated.
	 */
	private boolean loaded = false;
	private boolean createView = false;
	/**
	 * Image shown when the URL is empty or loading fails.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(android.R.drawable.ic_menu_gallery)
			.showImageOnFail(android.R.drawable.ic_menu_gallery)
			.build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		coinService = AbstractCoinService.newInstance(getActivity());
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.gift_detail, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		createView = true;
		if (loaded) {
			updateView();
		}
	}

	private int getGiftId() {
		// -1 when no giftId was passed; the request is made with it all the same.
		return getArguments() == null ? -1 : getArguments().getInt("giftId", -1);
	}

	@Override
	public void refresh() {
		super.refresh();
		// Cleared so onActivityCreated does not draw an older result while a new request is
		// pending.
		loaded = false;
		if (createView) {
			// Every refresh hides the current details behind the loading state, not only the
			// first.
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<GiftResult>() {
			@Override
			public GiftResult call() throws Exception {
				return coinService.getGiftById(getGiftId());
			}
		}, new AsyncHelper.UIRunnable<GiftResult>() {
			@Override
			public void run(GiftResult t) {
				giftResult = t;
				loaded = true;
				updateView();
			}

			@Override
			public void onPreExecute() {
			}
		});
	}

	private void updateView() {
		if (createView) {
			// Requires resultCode 0 and non-null data; a null result from a failed request falls
			// to the error branch.
			if (giftResult != null && giftResult.resultCode == 0 && giftResult.data != null) {
				// The coin total is read from the coin service at draw time, not from the gift
				// result.
				GiftListByCategoryResult.Data gift = giftResult.data;
				ImageLoader.getInstance().displayImage(gift.imgUrl,
						(ImageView) contentView.findViewById(R.id.gift_detail_img), options);
				((TextView) contentView.findViewById(R.id.gift_detail_name)).setText(gift.name);
				((TextView) contentView.findViewById(R.id.gift_detail_integral)).setText(
						getString(R.string.gift_integral, gift.integral));
				((TextView) contentView.findViewById(R.id.gift_detail_my_coins)).setText(
						getString(R.string.gift_my_coins, coinService.getTotalCountsOfCoin()));
				((TextView) contentView.findViewById(R.id.gift_detail_memo)).setText(gift.memo);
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
}
