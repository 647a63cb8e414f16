/*
 * Stores one user action with the app version and user as an ORMLite row until UserBehaviorDao
 * deletes it.
 */
package com.valteza.service.bean.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One logged user action, kept until it is uploaded.
 */
@DatabaseTable(tableName = "UserBehaviorBean")
public class UserBehaviorBean {
	/**
	 * Generated in insert order; UserBehaviorDao.queryForDB pages by it, oldest first.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String versionName;
	/**
	 * -1 when nobody was logged in.
	 */
	@DatabaseField
	public int userId;
	@DatabaseField
	public String behavior;
	@DatabaseField
	public String content;
	/**
	 * Set by UserBehaviorDao.createForDB, in milliseconds.
	 */
	@DatabaseField
	public long time;
}
