/*
 * Gives every DAO subclass a reference-counted MySQLiteOpenHelper and makes sure the tables the
 * subclass names exist in it, tracking per table class which helper instance already has them.
 */
package com.valteza.service.dao;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.valteza.comm.db.MySQLiteOpenHelper;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the DAOs. Each call takes the shared MySQLiteOpenHelper with getHelper() and gives it
 * back with releaseHelper(), so the helper is closed when nobody uses it and a later call opens
 * the database of the current application. MySQLiteOpenHelper.onCreate creates no tables, so
 * getHelper() creates this DAO's tables in every helper it hands out that has not got them yet.
 */
abstract class BaseDao {

	/**
	 * Table class to the helper its table was last created in.
	 */
	private static final Map<Class<?>, WeakReference<MySQLiteOpenHelper>> TABLES = new HashMap<Class<?>, WeakReference<MySQLiteOpenHelper>>();

	final Context context;
	/**
	 * The table classes passed by the subclass; checked on every getHelper call.
	 */
	private final Class<?>[] tables;

	BaseDao(Context context, Class<?>... tables) {
		this.context = context;
		this.tables = tables;
		// This first take and release creates the tables at construction, before any query runs.
		getHelper();
		releaseHelper();
	}

	/**
	 * The shared helper, with this DAO's tables; pair every call with releaseHelper().
	 */
	MySQLiteOpenHelper getHelper() {
		MySQLiteOpenHelper helper = OpenHelperManager.getHelper(context, MySQLiteOpenHelper.class);
		synchronized (TABLES) {
			for (Class<?> table : tables) {
				WeakReference<MySQLiteOpenHelper> created = TABLES.get(table);
				// Compared by identity: when the helper is closed and reopened a new instance
				// appears, the entry no longer matches and the table is checked again; a collected
				// weak reference also gives null here.
				if (created == null || created.get() != helper) {
					try {
						TableUtils.createTableIfNotExists(helper.getConnectionSource(), table);
						TABLES.put(table, new WeakReference<MySQLiteOpenHelper>(helper));
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return helper;
	}

	/**
	 * Static and without arguments, so it gives back one use of the shared helper, not one tied to
	 * this DAO.
	 */
	static void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}
}
