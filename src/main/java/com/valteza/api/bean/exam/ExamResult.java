/*
 * Response envelope wrapping a single exam paper in its info field.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.Result;

public class ExamResult extends Result{
	private static final long serialVersionUID = 1L;
	
	public ExamItemBean info;
}
