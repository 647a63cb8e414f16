/*
 * One page of search matches, reusing the gift type of the category lists.
 */
package com.valteza.api.bean.coin;

import com.valteza.api.bean.ListResult;

import java.util.List;

public class GiftListBySearchResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<GiftListByCategoryResult.Data> data;
}
