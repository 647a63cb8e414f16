/*
 * Wraps a single ResourceItemBean in data.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.Result;

public class ResourceResult extends Result {
	private static final long serialVersionUID = 1L;
	public ResourceItemBean data;
}
