/*
 * Stores one chosen answer as an ORMLite row tied to its batch by batchId.
 */
package com.valteza.service.bean.exam;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The answer to one topic in one batch.
 */
@DatabaseTable(tableName = "AnswerBean")
public class AnswerBean {
	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * Indexed because every read, save and delete of answers filters on it.
	 */
	@DatabaseField(index = true)
	public int batchId;
	/**
	 * ExamDao.saveAnswer keeps one row per batchId and topicId.
	 */
	@DatabaseField
	public int topicId;
	/**
	 * The chosen codes, e.g. "A" or "A,C".
	 */
	@DatabaseField
	public String answer;
}
