/*
 * Two plain string fields on top of Result, with no logic of their own.
 */
package com.valteza.api.bean.app;

import com.valteza.api.bean.Result;

/**
 * The newest app version the server offers, with the address of its apk.
 */
public class AppVersionResult extends Result {
	private static final long serialVersionUID = 1L;
	public String versionName;
	public String url;
}
