/*
 * Reads and writes answer batches and their answers with ORMLite; every public method takes the
 * helper through getBatchDao, getAnswerDao or getHelper and gives it back once in finally, and
 * failures are printed and turned into null, false or an empty result instead of thrown.
 */
package com.valteza.service.dao;

import android.content.Context;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.valteza.comm.db.MySQLiteOpenHelper;
import com.valteza.service.bean.exam.AnswerBatchBean;
import com.valteza.service.bean.exam.AnswerBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The local answer batches (attempts) and their answers.
 */
public class ExamDao extends BaseDao {

	public ExamDao(Context context) {
		super(context, AnswerBatchBean.class, AnswerBean.class);
	}

	/**
	 * Each call takes one helper use, so each method calls one of these once to match its single
	 * releaseHelper.
	 */
	private Dao<AnswerBatchBean, Integer> getBatchDao() throws SQLException {
		return getHelper().getDao(AnswerBatchBean.class);
	}

	private Dao<AnswerBean, Integer> getAnswerDao() throws SQLException {
		return getHelper().getDao(AnswerBean.class);
	}

	/**
	 * Inserts a new batch (state NEW, counter -1).
	 * @return the stored batch with its id, or null when it could not be stored
	 */
	public AnswerBatchBean createBatch(int paperId, int paperNum, int userId) {
		AnswerBatchBean batch = new AnswerBatchBean();
		batch.paperId = paperId;
		batch.paperNum = paperNum;
		batch.userId = userId;
		batch.state = AnswerBatchBean.STATE_NEW;
		batch.counter = -1;
		try {
			// ORMLite writes the generated id into batch, which is why the same object is
			// returned.
			getBatchDao().create(batch);
			return batch;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @return the batch, or null when there is none with this id
	 */
	public AnswerBatchBean queryBatch(int id) {
		try {
			return getBatchDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @return the batches of the paper, newest first; never null
	 */
	public List<AnswerBatchBean> queryBatches(int paperId, int paperNum) {
		try {
			// Ids grow with each insert, so descending id puts the newest attempt first.
			return getBatchDao().queryBuilder()
					.orderBy("id", false)
					.where().eq("paperId", paperId).and().eq("paperNum", paperNum)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<AnswerBatchBean>();
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @return the batches of the paper, whatever its number; never null
	 */
	public List<AnswerBatchBean> queryBatches(int paperId) {
		try {
			// No ordering is asked for here, so the order is whatever the database returns.
			return getBatchDao().queryForEq("paperId", paperId);
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<AnswerBatchBean>();
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @return the batches in the state, oldest first; never null
	 */
	public List<AnswerBatchBean> queryBatchesByState(int state) {
		try {
			// Ascending id lists the batches in the order they were created.
			return getBatchDao().queryBuilder()
					.orderBy("id", true)
					.where().eq("state", state)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<AnswerBatchBean>();
		} finally {
			releaseHelper();
		}
	}

	public void updateBatch(AnswerBatchBean batch) {
		try {
			getBatchDao().update(batch);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			releaseHelper();
		}
	}

	/**
	 * Deletes the batch and its answers.
	 * @return true when the batch existed
	 */
	public boolean deleteBatch(int id) {
		// One helper use covers both DAOs here, matching the single release in finally.
		MySQLiteOpenHelper helper = getHelper();
		try {
			Dao<AnswerBean, Integer> answerDao = helper.getDao(AnswerBean.class);
			DeleteBuilder<AnswerBean, Integer> deleteBuilder = answerDao.deleteBuilder();
			// Answers go first, then the batch; if the first delete throws, the batch row stays
			// and false is returned.
			deleteBuilder.where().eq("batchId", id);
			deleteBuilder.delete();
			Dao<AnswerBatchBean, Integer> batchDao = helper.getDao(AnswerBatchBean.class);
			return batchDao.deleteById(id) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @return topic id to answer for the batch; never null
	 */
	public SparseArray<String> queryAnswers(int batchId) {
		SparseArray<String> answers = new SparseArray<String>();
		try {
			for (AnswerBean bean : getAnswerDao().queryBuilder().where().eq("batchId", batchId).query()) {
				// If a topic has more than one row, the one read last wins.
				answers.put(bean.topicId, bean.answer);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			releaseHelper();
		}
		return answers;
	}

	/**
	 * Stores the answer to the topic in the batch, replacing any earlier one. A null or blank
	 * answer deletes it.
	 */
	public void saveAnswer(int batchId, int topicId, String answer) {
		// Locks on the class, so saves from any ExamDao instance in this process run one at a time
		// and cannot both see no row and insert two for the same topic.
		synchronized (ExamDao.class) {
			try {
				Dao<AnswerBean, Integer> answerDao = getAnswerDao();
				List<AnswerBean> beans = answerDao.queryBuilder()
						.where().eq("batchId", batchId).and().eq("topicId", topicId)
						.query();
				// A blank answer deletes every row of the topic, in step with AnswerRecord.put,
				// which drops blank answers from memory.
				if (answer == null || answer.trim().length() == 0) {
					if (!beans.isEmpty()) {
						answerDao.delete(beans);
					}
					return;
				}
				AnswerBean bean;
				if (beans.isEmpty()) {
					bean = new AnswerBean();
					bean.batchId = batchId;
					bean.topicId = topicId;
				} else {
					// Only the first row found is updated; createOrUpdate then inserts the new
					// bean or updates the found one.
					bean = beans.get(0);
				}
				bean.answer = answer;
				answerDao.createOrUpdate(bean);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				releaseHelper();
			}
		}
	}
}
