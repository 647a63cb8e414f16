/*
 * Declares the coin and gift calls and holds the shared instance that getInstance hands out,
 * creating the default _CoinApi on first use. _CoinApi builds each request with HttpHelper: the
 * action path goes through getFullUrl, the arguments are added as named variables, and the reply
 * is read into the matching result class. The category, category-gift and name-search calls take
 * page and pageSize, sent as pager.currentPage and pager.pageSize.
 */
package com.valteza.api.impl;

import com.valteza.api.bean.coin.AddCoinResult;
import com.valteza.api.bean.coin.CategoryGiftListResult;
import com.valteza.api.bean.coin.GiftListByCategoryResult;
import com.valteza.api.bean.coin.GiftListBySearchResult;
import com.valteza.api.bean.coin.GiftResult;
import com.valteza.comm.net.HttpHelper;

/**
 * Coin and gift calls. Each constructed instance replaces the one that getInstance returns.
 */
public abstract class AbstractCoinApi extends AbstractApi {
	private static AbstractCoinApi clientApi;

	protected AbstractCoinApi() {
		clientApi = this;
	}

	public static AbstractCoinApi getInstance() {
		// Creating _CoinApi is enough, because its constructor chain stores it in clientApi. The
		// value returned below is therefore not null after this branch.
		if (clientApi == null)
			new _CoinApi();
		return clientApi;
	}

	/**
	 * Adds the coins that value earns for integralType to the user.
	 * @param integralType "E-LEARNING", "E-BOOKS-READ" (value in minutes) or "ONLINE_TEST" (value = score)
	 */
	public abstract AddCoinResult addIntegralByUser(int userId, String integralType, int value);

	/**
	 * page and pageSize are passed straight through as the pager values.
	 */
	public abstract CategoryGiftListResult getCategoryGiftList(int parentId, int page, int pageSize);

	public abstract GiftListByCategoryResult getGiftListByCategory(int categoryId, int page, int pageSize);

	public abstract GiftListBySearchResult getGiftListBySearch(String key, int page, int pageSize);

	public abstract GiftResult getGiftById(int giftId);

	/**
	 * Default implementation. Each method calls one server action whose path and parameter names
	 * are the constants below.
	 */
	static class _CoinApi extends AbstractCoinApi {

		@Override
		public AddCoinResult addIntegralByUser(int userId, String integralType, int value) {
			// Only this call, which changes the user's coins, sets both cache and UseCache to
			// false; the four reads keep HttpHelper's defaults.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_ADDINTEGRAL))
					.addVariable(URL_ADDINTEGRAL_USERID, userId)
					.addVariable(URL_ADDINTEGRAL_TYPE, integralType)
					.addVariable(URL_ADDINTEGRAL_VALUE, value)
					.cache(false)
					.UseCache(false)
					.get(AddCoinResult.class);
		}

		@Override
		public CategoryGiftListResult getCategoryGiftList(int parentId, int page, int pageSize) {
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETGIFTCATEGORYS))
					.addVariable(URL_GETGIFTCATEGORYS_PARENTID, parentId)
					.addVariable(URL_GETGIFTCATEGORYS_PAGE, page)
					.addVariable(URL_GETGIFTCATEGORYS_PAGESIZE, pageSize)
					.get(CategoryGiftListResult.class);
		}

		@Override
		public GiftListByCategoryResult getGiftListByCategory(int categoryId, int page, int pageSize) {
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETGIFTS))
					.addVariable(URL_GETGIFTS_CATEGORYID, categoryId)
					.addVariable(URL_GETGIFTS_PAGE, page)
					.addVariable(URL_GETGIFTS_PAGESIZE, pageSize)
					.get(GiftListByCategoryResult.class);
		}

		@Override
		public GiftListBySearchResult getGiftListBySearch(String key, int page, int pageSize) {
			// The search text is sent as giftData.name, unchanged.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_SEARCHGIFTS))
					.addVariable(URL_SEARCHGIFTS_NAME, key)
					.addVariable(URL_SEARCHGIFTS_PAGE, page)
					.addVariable(URL_SEARCHGIFTS_PAGESIZE, pageSize)
					.get(GiftListBySearchResult.class);
		}

		@Override
		public GiftResult getGiftById(int giftId) {
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETGIFT))
					.addVariable(URL_GETGIFT_ID, giftId)
					.get(GiftResult.class);
		}

		/**
		 * Paths are relative and used only through getFullUrl; each parameter name is sent exactly
		 * as written.
		 */
		public static final String URL_ADDINTEGRAL = "/mlearning/RsSrvAction!addIntegralByUser.action";
		public static final String URL_ADDINTEGRAL_USERID = "authUserData.id";
		public static final String URL_ADDINTEGRAL_TYPE = "integralData.type";
		public static final String URL_ADDINTEGRAL_VALUE = "integralData.value";

		public static final String URL_GETGIFTCATEGORYS = "/mlearning/RsSrvAction!getGiftCategoryList.action";
		public static final String URL_GETGIFTCATEGORYS_PARENTID = "giftCategoryData.parentId";
		/**
		 * Each of the three paged calls repeats the same pager names in its own constants.
		 */
		public static final String URL_GETGIFTCATEGORYS_PAGE = "pager.currentPage";
		public static final String URL_GETGIFTCATEGORYS_PAGESIZE = "pager.pageSize";

		public static final String URL_GETGIFTS = "/mlearning/RsSrvAction!getGiftListByCategory.action";
		public static final String URL_GETGIFTS_CATEGORYID = "giftData.categoryId";
		public static final String URL_GETGIFTS_PAGE = "pager.currentPage";
		public static final String URL_GETGIFTS_PAGESIZE = "pager.pageSize";

		public static final String URL_SEARCHGIFTS = "/mlearning/RsSrvAction!getGiftListByName.action";
		public static final String URL_SEARCHGIFTS_NAME = "giftData.name";
		public static final String URL_SEARCHGIFTS_PAGE = "pager.currentPage";
		public static final String URL_SEARCHGIFTS_PAGESIZE = "pager.pageSize";

		public static final String URL_GETGIFT = "/mlearning/RsSrvAction!getGiftById.action";
		public static final String URL_GETGIFT_ID = "giftData.id";
	}
}
