/*
 * Keeps the device's users in ORMLite and tells observers of getUri() after each write; the
 * current user is the row with the largest loginTime, which queryForDB with page 1 returns first.
 */
package com.valteza.service.dao;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.valteza.service.bean.user.UserBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The users who have logged in on this device. Every write notifies getUri(), which the login
 * observers of AbstractUserService watch.
 */
public class UserDao extends BaseDao {

	public UserDao(Context context) {
		super(context, UserBean.class);
	}

	private Dao<UserBean, Integer> getDao() throws SQLException {
		return getHelper().getDao(UserBean.class);
	}

	public Uri getUri() {
		// Used only as a key for change notifications; no query goes through it here.
		return Uri.parse("content://" + context.getPackageName() + ".db/UserBean");
	}

	private void notifyChange() {
		// A null observer leaves no registered observer out of the notification.
		context.getContentResolver().notifyChange(getUri(), null);
	}

	/**
	 * @param page 1-based
	 * @return the users, latest login first; never null
	 */
	public List<UserBean> queryForDB(int page, int pageSize) {
		try {
			// Example: page 1 with pageSize 1 gives just the current user.
			return getDao().queryBuilder()
					.orderBy("loginTime", false)
					.offset((long) (page - 1) * pageSize)
					.limit((long) pageSize)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<UserBean>();
		} finally {
			releaseHelper();
		}
	}

	/**
	 * @return the users with where.userId; never null
	 */
	public List<UserBean> queryForDB(UserBean where) {
		try {
			// userId is the id column, so the list holds at most one user.
			return getDao().queryBuilder().where().eq("userId", where.userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<UserBean>();
		} finally {
			releaseHelper();
		}
	}

	/**
	 * Stores the user as the latest login.
	 */
	public void saveForDB(UserBean userBean) {
		// Taking the current time makes this user sort first in queryForDB.
		userBean.loginTime = System.currentTimeMillis();
		createOrUpdate(userBean);
	}

	/**
	 * Stores changed user fields; the login order stays.
	 */
	public void updataForDB(UserBean userBean) {
		// loginTime is written as it stands in the bean, so a bean read from the table keeps its
		// place in the order.
		createOrUpdate(userBean);
	}

	private void createOrUpdate(UserBean userBean) {
		try {
			getDao().createOrUpdate(userBean);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			releaseHelper();
		}
		// Notifies even when the write failed, after the helper is given back.
		notifyChange();
	}

	public void deleteForDB(Collection<UserBean> userBeans) {
		try {
			getDao().delete(userBeans);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			releaseHelper();
		}
		notifyChange();
	}
}
