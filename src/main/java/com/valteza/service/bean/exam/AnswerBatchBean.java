/*
 * Stores one attempt at a paper as an ORMLite row whose state holds one of the three STATE_
 * values.
 */
package com.valteza.service.bean.exam;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One attempt at a paper on this device. Its id is the "answerbatches" value the exam screens
 * pass around.
 */
@DatabaseTable(tableName = "AnswerBatchBean")
public class AnswerBatchBean {
	public static final int STATE_NEW = 0;
	/**
	 * Waiting to be submitted (asyncSubmitExam, autoSubmitExam).
	 */
	public static final int STATE_PENDING = 1;
	public static final int STATE_SUBMITTED = 2;

	/**
	 * Filled in by ORMLite on insert; AnswerBean.batchId points to it.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public int paperId;
	/**
	 * paperId and paperNum together pick a paper's batches in ExamDao.queryBatches.
	 */
	@DatabaseField
	public int paperNum;
	/**
	 * -1 when nobody was logged in at the start.
	 */
	@DatabaseField
	public int userId;
	/**
	 * One of the STATE_ constants; ExamDao.queryBatchesByState selects by it.
	 */
	@DatabaseField
	public int state;
	/**
	 * The server's attempt number; -1 until the submit is accepted.
	 */
	@DatabaseField
	public int counter = -1;
}
