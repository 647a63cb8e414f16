/*
 * Wraps a single gift in the same type the gift lists use.
 */
package com.valteza.api.bean.coin;

import com.valteza.api.bean.Result;

/**
 * Reply to getGiftById.
 */
public class GiftResult extends Result {
	private static final long serialVersionUID = 1L;
	public GiftListByCategoryResult.Data data;
}
