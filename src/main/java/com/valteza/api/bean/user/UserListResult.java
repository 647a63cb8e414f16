/*
 * One page of UserDataResult entries in the shared list-result form.
 */
package com.valteza.api.bean.user;

import com.valteza.api.bean.ListResult;

import java.util.List;

public class UserListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<UserDataResult> data;
}
