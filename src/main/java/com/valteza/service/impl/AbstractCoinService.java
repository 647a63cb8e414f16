/*
 * Serves the current user's coins and the gift store: newInstance hands out _CoinService, which
 * takes the user from the user service, keeps the coin total on that stored UserBean through
 * UserDao, and passes gift and coin requests to AbstractCoinApi with a few defaults.
 */
package com.valteza.service.impl;

import android.content.Context;

import com.valteza.api.bean.coin.AddCoinResult;
import com.valteza.api.bean.coin.CategoryGiftListResult;
import com.valteza.api.bean.coin.GiftListByCategoryResult;
import com.valteza.api.bean.coin.GiftListBySearchResult;
import com.valteza.api.bean.coin.GiftResult;
import com.valteza.api.impl.AbstractCoinApi;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.dao.UserDao;

/**
 * Coins of the current user and the gift store.
 */
public abstract class AbstractCoinService extends AbstractService {

	public AbstractCoinService(Context context) {
		super(context);
	}

	public static AbstractCoinService newInstance(Context context) {
		// Every instance made here is a _CoinService.
		return new _CoinService(context);
	}

	/**
	 * @return the logged-in user, or null
	 */
	public abstract UserBean getCurrentUser();

	/**
	 * Asks the server to add the coins that value earns for the current user. Blocking.
	 * @param type "E-LEARNING" or "E-BOOKS-READ" (value = minutes), "ONLINE_TEST" (value = score)
	 * @return the coins added, or null when the server could not be reached
	 */
	public abstract AddCoinResult addIntegralByUser(String type, int value);

	/**
	 * Stores the current user's coin total on the device; does nothing without a user.
	 */
	public abstract void saveCoinCounts(int total);

	/**
	 * @return the current user's coin total, or 0 without a user
	 */
	public abstract int getTotalCountsOfCoin();

	public abstract CategoryGiftListResult getCategoryGiftList(int parentId, int page, int pageSize);

	/**
	 * @return never null: resultCode 1 (data null) when the server could not be reached
	 */
	public abstract GiftListByCategoryResult getGiftListByCategory(int categoryId, int page, int pageSize);

	/**
	 * @param pageSize &lt;= 0 means 10
	 */
	public abstract GiftListBySearchResult getGiftListBySearch(String key, int page, int pageSize);

	public abstract GiftResult getGiftById(int giftId);

	static class _CoinService extends AbstractCoinService {

		public _CoinService(Context context) {
			super(context);
		}

		@Override
		public UserBean getCurrentUser() {
			// Delegates to the user service, so both services see the same current user.
			return getUserService().getCurrentUser();
		}

		@Override
		public AddCoinResult addIntegralByUser(String type, int value) {
			// The user id is not a parameter; getUserId() supplies it at call time.
			return AbstractCoinApi.getInstance().addIntegralByUser(getUserId(), type, value);
		}

		@Override
		public void saveCoinCounts(int total) {
			UserBean userBean = getCurrentUser();
			if (userBean == null) {
				return;
			}
			userBean.totalIntegral = total;
			// updataForDB keeps loginTime, so the user stays current, and it notifies UserDao's
			// observers of the new total.
			new UserDao(getContext()).updataForDB(userBean);
		}

		@Override
		public int getTotalCountsOfCoin() {
			UserBean userBean = getCurrentUser();
			// Only the stored value is read; no server call is made.
			return userBean == null ? 0 : userBean.totalIntegral;
		}

		@Override
		public CategoryGiftListResult getCategoryGiftList(int parentId, int page, int pageSize) {
			// The reply, null included, is returned unchanged.
			return AbstractCoinApi.getInstance().getCategoryGiftList(parentId, page, pageSize);
		}

		@Override
		public GiftListByCategoryResult getGiftListByCategory(int categoryId, int page, int pageSize) {
			GiftListByCategoryResult result = AbstractCoinApi.getInstance()
					.getGiftListByCategory(categoryId, page, pageSize);
			// A null reply becomes a result with resultCode 1 and no data, so callers can test
			// resultCode without a null check.
			if (result == null) {
				result = new GiftListByCategoryResult();
				result.resultCode = 1;
			}
			return result;
		}

		@Override
		public GiftListBySearchResult getGiftListBySearch(String key, int page, int pageSize) {
			if (pageSize <= 0) {
				// Example: a pageSize of 0 or -5 is replaced by DEFAULT_PAGESIZE before the
				// request.
				pageSize = DEFAULT_PAGESIZE;
			}
			return AbstractCoinApi.getInstance().getGiftListBySearch(key, page, pageSize);
		}

		@Override
		public GiftResult getGiftById(int giftId) {
			return AbstractCoinApi.getInstance().getGiftById(giftId);
		}
	}
}
