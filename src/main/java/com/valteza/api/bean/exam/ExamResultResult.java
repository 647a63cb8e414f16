/*
 * A flat summary of one attempt: counter, score, scorePercent and createTime, with no list.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.Time;

/**
 * Summary of one attempt.
 */
public class ExamResultResult extends Result {
	private static final long serialVersionUID = 1L;
	public int counter;
	public int score;
	public int scorePercent;
	public Time createTime;
}
