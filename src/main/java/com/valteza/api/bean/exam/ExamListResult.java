/*
 * Each entry is an ExamItemBean, the same base type that record items extend.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.ListResult;

import java.util.List;

/**
 * One page of the exam papers of a category.
 */
public class ExamListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	public List<ExamItemBean> data;
}
