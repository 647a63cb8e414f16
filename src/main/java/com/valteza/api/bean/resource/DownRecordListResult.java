/*
 * The two-level list that CoursewareHistoryAdapter shows: each Data becomes a group, and each
 * Resource in its list a child row.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.ListResult;

import java.io.Serializable;
import java.util.List;

/**
 * The user's downloaded coursewares, grouped by category.
 */
public class DownRecordListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Data> data;

	/**
	 * One category group.
	 */
	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String name;
		/**
		 * May be null; the adapter then counts zero rows for the group.
		 */
		public List<Resource> list;
	}

	/**
	 * One downloaded courseware.
	 */
	public static class Resource implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The key into the download task map and the id checked for deletion.
		 */
		public int id;
		public String fileName;
	}
}
