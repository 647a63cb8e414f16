/*
 * Each Item links to a topic by topicManageId and holds both the user's answer and rightAnswers as
 * strings. The two counts sit beside the list rather than inside it.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.Result;

import java.io.Serializable;
import java.util.List;

/**
 * The answers of one attempt, one item per topic. totalNum and failureNum are counted by
 * AbstractExamApi.getExamRecord.
 */
public class ExamRecordResult extends Result {
	private static final long serialVersionUID = 1L;
	public List<Item> data;
	public int totalNum;
	public int failureNum;

	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The topic id (ExamItemBean.Topic.id).
		 */
		public int topicManageId;
		/**
		 * The user's answer, null when unanswered.
		 */
		public String answer;
		public String rightAnswers;
	}
}
