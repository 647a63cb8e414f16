/*
 * One page of comments. Each Item has the text, a numeric score, the commenter's name and picture,
 * and createTime.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.Time;

import java.io.Serializable;
import java.util.List;

public class CommentListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Item> data;

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		public String content;
		public int score;
		public String userName;
		public String userPic;
		public Time createTime;
	}
}
