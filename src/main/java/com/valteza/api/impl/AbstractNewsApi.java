/*
 * Sends news reply calls to the server as blocking HTTP GETs through HttpHelper and returns the
 * parsed replies. getInstance creates the default _NewsApi on first use, and the constructor,
 * which every subclass runs, writes the new object into the static field. Each method builds a
 * fresh request from a path constant and parameter-name constants and turns off both caching
 * switches. Each returns null whenever HttpHelper fails.
 */
package com.valteza.api.impl;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.news.NewsReplyListResult;
import com.valteza.comm.net.HttpHelper;

/**
 * News calls. Each constructed instance replaces the one that getInstance returns.
 */
public abstract class AbstractNewsApi extends AbstractApi {
	/**
	 * Set only by the constructor; null until the first instance exists.
	 */
	private static AbstractNewsApi clientApi;

	protected AbstractNewsApi() {
		clientApi = this;
	}

	public static AbstractNewsApi getInstance() {
		// The new object is not kept here, because its constructor already assigned clientApi.
		if (clientApi == null)
			new _NewsApi();
		return clientApi;
	}

	public abstract Result replyNewsDocument(int documentId, int userId, String content);

	public abstract NewsReplyListResult getNewsReplyList(int documentId, int page, int pageSize);

	/**
	 * Default implementation. Each method calls one server action whose path and parameter names
	 * are the constants below.
	 */
	static class _NewsApi extends AbstractNewsApi {

		@Override
		public Result replyNewsDocument(int documentId, int userId, String content) {
			// documentId and userId are boxed ints, so they are always sent, since addVariable
			// drops only null values; a null content leaves replyData.content out of the query.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_REPLYNEWS))
					.addVariable(URL_REPLYNEWS_DOCUMENTID, documentId)
					.addVariable(URL_REPLYNEWS_USERID, userId)
					.addVariable(URL_REPLYNEWS_CONTENT, content)
					.cache(false)
					.UseCache(false)
					.get(Result.class);
		}

		@Override
		public NewsReplyListResult getNewsReplyList(int documentId, int page, int pageSize) {
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETNEWSREPLYS))
					.addVariable(URL_GETNEWSREPLYS_DOCUMENTID, documentId)
					.addVariable(URL_GETNEWSREPLYS_PAGE, page)
					.addVariable(URL_GETNEWSREPLYS_PAGESIZE, pageSize)
					.cache(false)
					.UseCache(false)
					.get(NewsReplyListResult.class);
		}

		public static final String URL_REPLYNEWS = "/mlearning/RsSrvAction!replyNewsDocument.action";
		public static final String URL_REPLYNEWS_DOCUMENTID = "replyData.documentId";
		public static final String URL_REPLYNEWS_USERID = "replyData.userId";
		public static final String URL_REPLYNEWS_CONTENT = "replyData.content";

		public static final String URL_GETNEWSREPLYS = "/mlearning/RsSrvAction!getNewsReplyList.action";
		public static final String URL_GETNEWSREPLYS_DOCUMENTID = "replyData.documentId";
		public static final String URL_GETNEWSREPLYS_PAGE = "pager.currentPage";
		public static final String URL_GETNEWSREPLYS_PAGESIZE = "pager.pageSize";
	}
}
