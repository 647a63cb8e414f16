/*
 * Holds one page of news documents. Each Data carries the title, content and createTime that go
 * with the document id.
 */
package com.valteza.api.bean.news;

import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.Time;

import java.io.Serializable;
import java.util.List;

public class TitleBarItemListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Data> data;

	/**
	 * One news document.
	 */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The document id.
		 */
		public int id;
		public String title;
		public String content;
		public Time createTime;
	}
}
