/*
 * Pairs one category with its gift list. ExchageStoreAdapter shows giftCategorys as a group and
 * giftBeans as its rows, so giftBeans must not be null.
 */
package com.valteza.api.bean.coin;

import java.io.Serializable;
import java.util.List;

/**
 * A gift category with its gifts, built on the device for the gift store.
 */
public class GiftByCategoryBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public CategoryGiftListResult.Data giftCategorys;
	public List<GiftListByCategoryResult.Data> giftBeans;
}
