/*
 * Handles news comments: newInstance hands out _NewsService, which forwards replies and reply
 * listings unchanged to the AbstractNewsApi singleton. Unlike the other services, it never looks
 * up the current user, so replyNewsDocumentById sends the userId the caller passes.
 */
package com.valteza.service.impl;

import android.content.Context;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.news.NewsReplyListResult;
import com.valteza.api.impl.AbstractNewsApi;
import com.valteza.service.NewsService;

public abstract class AbstractNewsService extends AbstractService implements NewsService {

	public AbstractNewsService(Context context) {
		super(context);
	}

	public static AbstractNewsService newInstance(Context context) {
		return new _NewsService(context);
	}

	static class _NewsService extends AbstractNewsService {

		public _NewsService(Context context) {
			super(context);
		}

		@Override
		public Result replyNewsDocumentById(int documentId, int userId, String content) {
			// The API's reply is returned as it is, with no resultCode check here.
			return AbstractNewsApi.getInstance().replyNewsDocument(documentId, userId, content);
		}

		@Override
		public NewsReplyListResult getNewsReplyList(int documentId, int page, int pageSize) {
			return AbstractNewsApi.getInstance().getNewsReplyList(documentId, page, pageSize);
		}
	}
}
