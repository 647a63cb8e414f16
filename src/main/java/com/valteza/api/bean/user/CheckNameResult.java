/*
 * Adds no fields; the reply is carried by the Result fields alone.
 */
package com.valteza.api.bean.user;

import com.valteza.api.bean.Result;

public class CheckNameResult extends Result {
	private static final long serialVersionUID = 1L;
}
