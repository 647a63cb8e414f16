/*
 * One page of ResourceItemBean entries in the shared list-result form.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.ListResult;

import java.util.List;

public class ResourceListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<ResourceItemBean> data;
}
