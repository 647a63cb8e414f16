/*
 * Carries the integer outcome of addIntegralByUser on top of the shared Result fields.
 */
package com.valteza.api.bean.coin;

import com.valteza.api.bean.Result;

public class AddCoinResult extends Result {
	private static final long serialVersionUID = 1L;
	/**
	 * The coins just added; 0 when the activity earned none.
	 */
	public int addIntegral;
}
