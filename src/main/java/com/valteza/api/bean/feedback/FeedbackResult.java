/*
 * Each Item pairs the user's content with an optional reply and a createTime; id identifies the
 * feedback entry.
 */
package com.valteza.api.bean.feedback;

import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.Time;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the user's feedback with the replies.
 */
public class FeedbackResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Item> data;

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String content;
		/**
		 * The service's reply; null while there is none.
		 */
		public String reply;
		public Time createTime;
	}
}
