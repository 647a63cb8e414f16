/*
 * Extends the shared result envelope with paging totals for list responses.
 */
package com.valteza.api.bean;

public class ListResult extends Result {
	private static final long serialVersionUID = 1L;
	/**
	 * 总页码
	 */
	public int pageCount;
	/**
	 * 总条数
	 */
	public int dataCount;
	/**
	 * 当前页码
	 */
	public int pagerCount;
}
