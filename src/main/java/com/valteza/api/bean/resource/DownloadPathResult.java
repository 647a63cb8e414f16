/*
 * A Result with a single url field and no logic.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.Result;

public class DownloadPathResult extends Result {
	private static final long serialVersionUID = 1L;
	/**
	 * The absolute address of the file.
	 */
	public String url;
}
