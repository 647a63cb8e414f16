/*
 * Each item is an ExamItemBean extended with the attempt's counter, score and createTime, so
 * record lists carry every paper field as well.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.Time;

import java.util.List;

/**
 * One page of papers with an attempt of the user: history, wrong topics and collects.
 */
public class ExamRecordListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<Item> data;

	public static class Item extends ExamItemBean {
		private static final long serialVersionUID = 1L;
		/**
		 * The attempt number of the user on this paper.
		 */
		public int counter;
		public int score;
		public Time createTime;
	}
}
