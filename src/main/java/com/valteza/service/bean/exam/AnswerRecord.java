/*
 * Holds the answers of one attempt in memory by topic id, hands every change to the subclass's
 * putDB, and grades them: isRight compares answer codes as sets, and getAnswerProfile walks a
 * paper's topics to count results per topic type and add up the score.
 */
package com.valteza.service.bean.exam;

import android.util.SparseArray;

import com.valteza.api.bean.exam.ExamItemBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The answers of one attempt, by topic id. Subclasses decide in putDB whether a change is stored.
 */
public abstract class AnswerRecord {

	private final SparseArray<String> data;

	/**
	 * @param data topic id to answer; null means no answers
	 */
	public AnswerRecord(SparseArray<String> data) {
		// The array passed in is kept, not copied, so later puts also change the caller's array.
		this.data = data == null ? new SparseArray<String>() : data;
	}

	/**
	 * Called by put after the answer has changed in memory.
	 */
	public abstract void putDB(int questionId, String answer);

	/**
	 * @return the answer to the topic, or null when it is unanswered
	 */
	public String get(int topicId) {
		return data.get(topicId);
	}

	/**
	 * Sets the answer to the topic (null or blank clears it), then calls putDB.
	 */
	public void put(int topicId, String answer) {
		if (answer == null || answer.trim().length() == 0) {
			data.remove(topicId);
		} else {
			data.put(topicId, answer);
		}
		// Called with the answer as given, even null or blank, so putDB can tell a clear from a
		// set.
		putDB(topicId, answer);
	}

	/**
	 * True when answer holds the same codes as the topic's rightAnswers, in any order:
	 * "C,A" is right for "A,C". A missing answer is wrong.
	 */
	public static boolean isRight(ExamItemBean.Topic topic, String answer) {
		Set<String> answers = toSet(answer);
		Set<String> rightAnswers = toSet(topic.rightAnswers);
		// An answer or key with no codes is never right, so a topic without rightAnswers counts as
		// wrong for everyone.
		if (answers.isEmpty() || rightAnswers.isEmpty()) {
			return false;
		}
		return answers.equals(rightAnswers);
	}

	private static Set<String> toSet(String codes) {
		Set<String> set = new HashSet<String>();
		if (codes != null) {
			// Example: " A, C,,A" splits into " A", " C", "" and "A"; trimming and dropping
			// empties leaves {A, C}, so spaces and repeated codes do not matter.
			for (String code : codes.split(",")) {
				String c = code.trim();
				if (c.length() > 0) {
					set.add(c);
				}
			}
		}
		return set;
	}

	/**
	 * Counts the right and wrong answers per topic type of the paper and adds up the score of the
	 * right ones. An unanswered topic counts as wrong.
	 */
	public AnswerProfile getAnswerProfile(ExamItemBean exam) {
		AnswerProfile profile = new AnswerProfile();
		List<Integer> types = new ArrayList<Integer>();
		if (exam.data != null) {
			for (ExamItemBean.Topic topic : exam.data) {
				if (!types.contains(topic.topicType)) {
					types.add(topic.topicType);
				}
				if (isRight(topic, get(topic.id))) {
					// SparseIntArray.get gives 0 for a missing type, so the first hit for a type
					// stores 1.
					profile.rightCount.put(topic.topicType, profile.rightCount.get(topic.topicType) + 1);
					profile.results += topic.score;
				} else {
					profile.wrongCount.put(topic.topicType, profile.wrongCount.get(topic.topicType) + 1);
				}
			}
		}
		// Example: topics of types 1, 2, 1 give topicType {1, 2}; with no exam.data the array is
		// empty and results stays 0.
		profile.topicType = new int[types.size()];
		for (int i = 0; i < types.size(); i++) {
			profile.topicType[i] = types.get(i);
		}
		return profile;
	}
}
