/*
 * Adds only resultString to Result; success is tested on that string.
 */
package com.valteza.api.bean.user;

import com.valteza.api.bean.Result;

/**
 * Reply to register. resultString "success" means the user was created.
 */
public class SignUpResult extends Result {
	private static final long serialVersionUID = 1L;
	public String resultString;
}
