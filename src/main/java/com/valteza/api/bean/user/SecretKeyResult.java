/*
 * A Result with a single secretKey string field.
 */
package com.valteza.api.bean.user;

import com.valteza.api.bean.Result;

/**
 * Reply to getSecretKey: the key that sendSmsValidation must send back.
 */
public class SecretKeyResult extends Result {
	private static final long serialVersionUID = 1L;
	public String secretKey;
}
