/*
 * Holds one page of gift categories for getCategoryGiftList. Each Data's id and name become a
 * store group, and the id is the group id.
 */
package com.valteza.api.bean.coin;

import com.valteza.api.bean.ListResult;

import java.io.Serializable;
import java.util.List;

public class CategoryGiftListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Data> data;

	/**
	 * One gift category.
	 */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String name;
	}
}
