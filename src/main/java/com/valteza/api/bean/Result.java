/*
 * Serializable base response envelope carrying a numeric status code and its message text.
 */
package com.valteza.api.bean;

import java.io.Serializable;

public class Result implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 功能说明：错误码定义;
	 */
	public int resultCode;
	
	/**
	 * 功能说明： 错误描述，说明错误的具体信息;
	 */
	public String msg;
}
