/*
 * Keeps logged user actions in ORMLite: createForDB stamps and inserts them, queryForDB reads them
 * a page at a time in insertion order, and deleteForDB removes the given rows.
 */
package com.valteza.service.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.valteza.service.bean.user.UserBehaviorBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The logged user actions that are not uploaded yet.
 */
public class UserBehaviorDao extends BaseDao {

	public UserBehaviorDao(Context context) {
		super(context, UserBehaviorBean.class);
	}

	private Dao<UserBehaviorBean, Integer> getDao() throws SQLException {
		return getHelper().getDao(UserBehaviorBean.class);
	}

	/**
	 * Stores the action with the current time.
	 */
	public void createForDB(UserBehaviorBean userBehaviorBean) {
		// Overwrites any time the caller set.
		userBehaviorBean.time = System.currentTimeMillis();
		try {
			getDao().create(userBehaviorBean);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @param page 1-based
	 * @return the actions, oldest first; never null
	 */
	public List<UserBehaviorBean> queryForDB(int page, int pageSize) {
		try {
			return getDao().queryBuilder()
					.orderBy("id", true)
					.offset((long) (page - 1) * pageSize)
					.limit((long) pageSize)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<UserBehaviorBean>();
		} finally {
			releaseHelper();
		}
	}

	public void deleteForDB(Collection<UserBehaviorBean> userBehaviorBeans) {
		try {
			// Rows are matched by id, so the beans must be ones read from the table.
			getDao().delete(userBehaviorBeans);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			releaseHelper();
		}
	}
}
