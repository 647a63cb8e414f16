/*
 * Handles exams for the app. Paper and category listings, attempt records, rankings and favourites
 * are forwarded to the ExamApi singleton with the current user's id. Answers are kept locally in
 * answer batches through ExamDao and are only sent when a batch is submitted. A batch is created
 * by getNewAnswerbatches and filled through the AnswerRecord from getAnswerRecord. It is then sent
 * by submitExam, either directly or through asyncSubmitExam, and autoSubmitExam retries batches
 * left pending. Callers get an instance only through newInstance, which returns the nested
 * _ExamService.
 */
package com.valteza.service.impl;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.valteza.api.ExamApi;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ExamRecordListResult;
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.api.bean.exam.ExamResultResult;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.api.bean.exam.SubmitExamResult;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.api.impl.AbstractExamApi;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.service.ExamService;
import com.valteza.service.bean.exam.AnswerBatchBean;
import com.valteza.service.bean.exam.AnswerRecord;
import com.valteza.service.dao.ExamDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Exam service. getAnswerRecord, submitExam and asyncSubmitExam take the id of a local answer
 * batch (see getNewAnswerbatches); deleteAnswerRecord takes the paper id.
 */
public abstract class AbstractExamService extends AbstractService implements ExamService {

	public AbstractExamService(Context context) {
		super(context);
	}

	/**
	 * This is the only implementation handed out, and each call builds a new service with its own
	 * ExamDao and Gson.
	 */
	public static AbstractExamService newInstance(Context context) {
		return new _ExamService(context);
	}

	/**
	 * Logs a user action through the user service. Any thread.
	 */
	public abstract void saveUserOperate(String type, String target);

	static class _ExamService extends AbstractExamService {

		/**
		 * Used by submitExam, including runs started by asyncSubmitExam threads, to turn
		 * SubmitJson into the request body.
		 */
		final Gson gson = new Gson();
		/**
		 * The local store of answer batches and their answers; every batch state change in this
		 * class goes through it.
		 */
		final ExamDao examDao;

		public _ExamService(Context context) {
			super(context);
			examDao = new ExamDao(context);
		}

		/**
		 * Fetched on every call rather than kept, so each request uses whatever
		 * AbstractExamApi.getInstance returns at that moment.
		 */
		private ExamApi api() {
			return AbstractExamApi.getInstance();
		}

		@Override
		public void saveUserOperate(String type, String target) {
			getUserService().saveUserOperate(type, target);
		}

		/**
		 * @param parentId the parent category (0 = root)
		 * @param type sent as queryInfo.sourceType
		 */
		@Override
		public CategoryListResult getCategorys(int parentId, int type) {
			return api().getCategorys(parentId, type, PLATFORM);
		}

		@Override
		public ExamListResult getExams(int categoryId, int page, int pageSize) {
			return api().getExams(categoryId, page, pageSize);
		}

		@Override
		public ExamResult getExam(int paperId, int paperNum) {
			return api().getExam(paperId, paperNum);
		}

		/**
		 * Sends the answers of the batch. Blocking; call off the UI thread.
		 * @return the server's reply (counter = the attempt number), or null when the batch does
		 *         not exist or the server could not be reached
		 */
		@Override
		public SubmitExamResult submitExam(int answerbatches) {
			AnswerBatchBean batch = examDao.queryBatch(answerbatches);
			if (batch == null) {
				return null;
			}
			// A batch stores the user who started it. A -1 there, meaning nobody was logged in
			// when the batch was created, falls back to whoever is logged in now, which may itself
			// be -1.
			int userId = batch.userId != -1 ? batch.userId : getUserId();
			SubmitJson submitJson = new SubmitJson();
			submitJson.userId = userId;
			submitJson.examinationPaperId = batch.paperId;
			submitJson.examinationPaperNum = batch.paperNum;
			submitJson.answerbatches = batch.id;
			// Answers are keyed by question id, and each one becomes one Answer entry in key
			// order. For example, {3:"A", 7:"B,C"} gives two entries, with topicManageId 3 and
			// then 7.
			SparseArray<String> answers = examDao.queryAnswers(batch.id);
			for (int i = 0; i < answers.size(); i++) {
				SubmitJson.Answer answer = new SubmitJson.Answer();
				answer.topicManageId = answers.keyAt(i);
				answer.answer = answers.valueAt(i);
				submitJson.data.add(answer);
			}
			SubmitExamResult result = api().submitExam(gson.toJson(submitJson), userId);
			// Only a reply with resultCode 0 marks the batch submitted and records the server's
			// attempt counter. On null or any other code the batch keeps its state, so a pending
			// batch stays pending for autoSubmitExam.
			if (result != null && result.resultCode == 0) {
				batch.state = AnswerBatchBean.STATE_SUBMITTED;
				batch.counter = result.counter;
				examDao.updateBatch(batch);
			}
			return result;
		}

		/**
		 * Marks the batch as waiting and submits it on a new thread; returns at once. A batch
		 * that still fails stays waiting for autoSubmitExam.
		 */
		@Override
		public void asyncSubmitExam(final int answerbatches) {
			AnswerBatchBean batch = examDao.queryBatch(answerbatches);
			if (batch == null) {
				return;
			}
			// A batch that is already submitted keeps that state, so autoSubmitExam does not pick
			// it up again. Any other batch is saved as pending before the thread starts, so a
			// failure leaves it to be retried.
			if (batch.state != AnswerBatchBean.STATE_SUBMITTED) {
				batch.state = AnswerBatchBean.STATE_PENDING;
				examDao.updateBatch(batch);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The reply is dropped here; success shows only in the batch's state in the
					// database.
					submitExam(answerbatches);
				}
			}).start();
		}

		/**
		 * Submits every waiting batch. Blocking; call off the UI thread.
		 */
		@Override
		public void autoSubmitExam() {
			// Batches are sent one after another on the calling thread, and each one that fails
			// stays pending for the next call.
			for (AnswerBatchBean batch : examDao.queryBatchesByState(AnswerBatchBean.STATE_PENDING)) {
				submitExam(batch.id);
			}
		}

		/**
		 * @return the answers of the batch, stored as they are put; null when the batch does not
		 *         exist
		 */
		@Override
		public AnswerRecord getAnswerRecord(final int answerbatches) {
			if (examDao.queryBatch(answerbatches) == null) {
				return null;
			}
			// The record starts with the answers stored now, and every answer put into it is
			// written at once to this batch through putDB.
			return new AnswerRecord(examDao.queryAnswers(answerbatches)) {
				@Override
				public void putDB(int questionId, String answer) {
					examDao.saveAnswer(answerbatches, questionId, answer);
				}
			};
		}

		/**
		 * The user's attempts, newest first.
		 */
		@Override
		public ExamRecordListResult getExamRecord(int page, int pageSize) {
			return api().getExamRecord(page, pageSize, getUserId());
		}

		/**
		 * The answers of one attempt (counter &lt;= 0 = the latest).
		 */
		@Override
		public ExamRecordResult getExamRecord(int paperId, int paperNum, int counter) {
			return api().getExamRecord(paperId, paperNum, counter, getUserId());
		}

		@Override
		public ExamResultResult getExamResult(int paperId, int paperNum, int counter) {
			return api().getExamResult(paperId, paperNum, counter, getUserId());
		}

		/**
		 * The ranking of the first attempts at the paper.
		 * @param counter the user's attempt, -1 to leave it out
		 * @param page 1-based, -1 for the page that holds the user
		 * @param pageSize &lt;= 0 means 10
		 */
		@Override
		public ResultRankListResult getExamDenseRank(int paperId, int paperNum, int counter,
				int page, int pageSize) {
			// For example, a pageSize of 0 or -5 becomes 10 before the request.
			if (pageSize <= 0) {
				pageSize = DEFAULT_PAGESIZE;
			}
			// The boolean argument is always true from this service.
			return api().getExamDenseRank(paperId, paperNum, counter, true, getUserId(), page, pageSize);
		}

		/**
		 * Deletes the local batches of the paper and their answers.
		 * @return true when there were any
		 */
		@Override
		public boolean deleteAnswerRecord(int paperId) {
			boolean deleted = false;
			// The |= keeps the result true once any deletion succeeded, while still deleting every
			// later batch; a paper with no batches returns false.
			for (AnswerBatchBean batch : examDao.queryBatches(paperId)) {
				deleted |= examDao.deleteBatch(batch.id);
			}
			return deleted;
		}

		@Override
		public Result deleteExamRecord(int paperId, int paperNum, int counter) {
			return api().deleteExamRecord(paperId, paperNum, counter, getUserId());
		}

		@Override
		public ExamRecordListResult getErrorTopic(int page, int pageSize) {
			return api().getErrorTopic(page, pageSize, getUserId());
		}

		@Override
		public ExamRecordListResult getCollects(int page, int pageSize) {
			return api().getCollects(getUserId(), page, pageSize);
		}

		@Override
		public Result collect(int paperId, int paperNum) {
			return api().collect(paperId, paperNum, getUserId());
		}

		@Override
		public Result cancelCollect(int paperId, int paperNum) {
			return api().cancelCollect(paperId, paperNum, getUserId());
		}

		/**
		 * The stored sync tasks of the types (TaskInfo.TYPE_*), keyed by their _id.
		 */
		@Override
		public SparseArray<SyncTaskInfo> getSyncTaskInfo(int... types) {
			// Tasks of all requested types go into one map keyed by _id, so a type repeated in
			// types adds its tasks only once.
			SparseArray<SyncTaskInfo> result = new SparseArray<SyncTaskInfo>();
			for (int type : types) {
				for (SyncTaskInfo info : querySyncTaskInfos(type)) {
					result.put(info._id, info);
				}
			}
			return result;
		}

		/**
		 * @return the ids of the local batches of the paper, newest first
		 */
		@Override
		public int[] getAllAnswerbatches(int paperId, int paperNum) {
			List<AnswerBatchBean> batches = examDao.queryBatches(paperId, paperNum);
			// A paper with no local batches gives an empty array, not null.
			int[] ids = new int[batches.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = batches.get(i).id;
			}
			return ids;
		}

		/**
		 * Starts a local batch for the paper for the current user.
		 * @return its id (-1 only if the database refused it)
		 */
		@Override
		public int getNewAnswerbatches(int paperId, int paperNum) {
			AnswerBatchBean batch = examDao.createBatch(paperId, paperNum, getUserId());
			// A null from createBatch becomes -1. Callers should check for it, because
			// getAnswerRecord and submitExam return null for an unknown batch.
			return batch == null ? -1 : batch.id;
		}

		/**
		 * The jsonStr of submitExamRecording.
		 */
		static class SubmitJson {
			/**
			 * The field names are the JSON keys Gson writes, so renaming a field changes the
			 * request body.
			 */
			int userId;
			int examinationPaperId;
			int examinationPaperNum;
			int answerbatches;
			List<Answer> data = new ArrayList<Answer>();

			/**
			 * One answered question, where topicManageId holds the question id taken from the
			 * batch's answers.
			 */
			static class Answer {
				int topicManageId;
				String answer;
			}
		}
	}
}
