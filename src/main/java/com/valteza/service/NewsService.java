package com.valteza.service;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.news.NewsReplyListResult;

/**
 * News calls. Blocking; call them off the UI thread.
 */
public interface NewsService {
	/**
	 * Replies to a news document.
	 * @param documentId TitleBarItemListResult.Data.id
	 * @param userId the replying user (a negative id is refused by the server)
	 */
	Result replyNewsDocumentById(int documentId, int userId, String content);

	/**
	 * The replies to a news document.
	 * @param page 1-based
	 */
	NewsReplyListResult getNewsReplyList(int documentId, int page, int pageSize);
}
