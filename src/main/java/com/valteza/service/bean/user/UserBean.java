/*
 * Stores one user of this device as an ORMLite row keyed by the server's userId, with the session,
 * profile fields and coin total the services read back.
 */
package com.valteza.service.bean.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A user who has logged in on this device. The newest loginTime is the current user.
 */
@DatabaseTable(tableName = "UserBean")
public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not generated: createOrUpdate with the same userId replaces that user's row, so each user
	 * has at most one row.
	 */
	@DatabaseField(id = true)
	public int userId;
	@DatabaseField
	public String userName;
	@DatabaseField
	public String passWord;
	/**
	 * The user's coins.
	 */
	@DatabaseField
	public int totalIntegral;
	@DatabaseField
	public String sessionId;
	@DatabaseField
	public String servicePhone;
	@DatabaseField
	public String picUrl;
	/**
	 * The nickname.
	 */
	@DatabaseField
	public String name;
	@DatabaseField
	public int userType;
	/**
	 * 1 male, 2 female.
	 */
	@DatabaseField
	public int sex;
	@DatabaseField
	public String unit;
	/**
	 * Set by UserDao.saveForDB; orders the history of users.
	 */
	@DatabaseField
	public long loginTime;
}
