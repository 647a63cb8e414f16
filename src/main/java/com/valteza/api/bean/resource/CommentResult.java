/*
 * Adds no fields; only the inherited Result fields carry the reply.
 */
package com.valteza.api.bean.resource;

import com.valteza.api.bean.Result;

public class CommentResult extends Result {
	private static final long serialVersionUID = 1L;
}
