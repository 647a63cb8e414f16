package com.valteza.service.bean.exam;

import android.util.SparseIntArray;

/**
 * Counts of one answer record against a paper, built by AnswerRecord.getAnswerProfile.
 */
public class AnswerProfile {
	/**
	 * The topic types of the paper, each once, in order of first appearance.
	 */
	public int[] topicType;
	/**
	 * Right answers per topic type.
	 */
	public SparseIntArray rightCount = new SparseIntArray();
	/**
	 * Wrong or missing answers per topic type.
	 */
	public SparseIntArray wrongCount = new SparseIntArray();
	/**
	 * The score in points: the sum of the scores of the rightly answered topics.
	 */
	public int results;
}
