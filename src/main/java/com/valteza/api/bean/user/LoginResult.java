/*
 * A flat login reply. userId is text, so it must be parsed before use as the int user id that
 * addIntegralByUser takes.
 */
package com.valteza.api.bean.user;

import com.valteza.api.bean.Result;

/**
 * Reply to login. resultString "success" means the name and password were accepted.
 */
public class LoginResult extends Result {
	private static final long serialVersionUID = 1L;
	public String resultString;
	/**
	 * Numeric user id, sent as text.
	 */
	public String userId;
	public int totalIntegral;
	public String sessionId;
	public String servicePhone;
}
