/*
 * Response to an exam submission, adding a counter value to the envelope.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.Result;

public class SubmitExamResult extends Result{
	private static final long serialVersionUID = 1L;
	
	public int counter;
}
