/*
 * Each Item is one reply, with its author's name and picture address, its text and createTime; id
 * identifies the reply.
 */
package com.valteza.api.bean.news;

import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.Time;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the replies to a news document.
 */
public class NewsReplyListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Item> data;

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String userName;
		public String userPic;
		public String content;
		public Time createTime;
	}
}
