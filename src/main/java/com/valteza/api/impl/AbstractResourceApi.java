/*
 * Exposes one shared ResourceApi whose nested implementation turns each interface call into a
 * single HTTP GET to a fixed server action path. Each method fills an HttpHelper builder with
 * named query variables and names the result class the response is parsed into. getInstance
 * creates the implementation lazily, and the base constructor stores each new instance in the
 * shared static field. getResources is the only method that chains two requests: it copies the
 * category of the first item's detail onto every item of the page. Several queries add the user id
 * only when the id is not -1 and the type is 1.
 */
package com.valteza.api.impl;

import com.valteza.api.ResourceApi;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.resource.CategoryBean;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CommentResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.DownRecordListResult;
import com.valteza.api.bean.resource.DownloadPathListResult;
import com.valteza.api.bean.resource.DownloadPathResult;
import com.valteza.api.bean.resource.ResourceItemBean;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.comm.net.HttpHelper;

public abstract class AbstractResourceApi extends AbstractApi implements ResourceApi {

	/**
	 * Holds the instance getInstance hands out; it is written only by the constructor, never
	 * assigned directly by getInstance.
	 */
	private static ResourceApi clientApi = null;
	
	protected AbstractResourceApi() {
		// Every subclass constructor runs this, so constructing any further subclass instance
		// replaces the one getInstance returns.
		clientApi = this;
	}
	
	/**
	 * The object made by new is discarded here on purpose: its constructor has already stored
	 * itself in clientApi, which is then returned.
	 */
	public static ResourceApi getInstance() {
		if (clientApi == null) {
			new _ResourceApi();
		}
		return clientApi;
	}
	
	/**
	 * Each method is preceded by its own constants: the server action path, then the query
	 * variable names the server reads. The methods take request values only from these constants
	 * and their arguments, and resolve paths through getFullUrl.
	 */
	static class _ResourceApi extends AbstractResourceApi {
		
		public static final String URL_GETCATEGORYS = "/mlearning/RsSrvAction!getCategoryString.action"; 
		public static final String URL_GETCATEGORYS_USERID = "authUserData.id"; 
		public static final String URL_GETCATEGORYS_ID = "parentId";
		public static final String URL_GETCATEGORYS_TYPE = "queryInfo.sourceType"; 
		public static final String URL_GETCATEGORYS_PLATFORM = "queryInfo.courseWareType"; 

        /**
         * 获取二级分类
         *
         * @param parentId 一级分类主键
         * @return 返回二级分类列表
         */
        @Override
		public CategoryListResult getCategorys(int userId, int parentId, int type, int platform) {
			// The builder is kept in a variable rather than sent at once so the user id can be
			// added conditionally before the request goes out.
			HttpHelper.Builder builder = HttpHelper.getInstance()
					.build(getFullUrl(URL_GETCATEGORYS))
					.addVariable(URL_GETCATEGORYS_ID, parentId)
					.addVariable(URL_GETCATEGORYS_TYPE, type)
					.addVariable(URL_GETCATEGORYS_PLATFORM, platform);
			
			// Example: getCategorys(42, 7, 1, 2) sends parentId=7, queryInfo.sourceType=1,
			// queryInfo.courseWareType=2 and authUserData.id=42. With type 2, or with userId -1,
			// the user id is left out of the request.
			if(userId != -1 && 1 == type) {
				//传递个人中心自定义分类
				builder.addVariable(URL_GETCATEGORYS_USERID, userId);
			}
			
			// The parsed object is returned as is; getResources and getResource check such results
			// for null before reading them, so callers should do the same.
			return builder.get(CategoryListResult.class);
		}
		
		public static final String URL_GETRESOURCES = "/mlearning/RsSrvAction!getCoursewareByCurId.action";	//根据分类查询所有资源
		public static final String URL_GETRESOURCES_ID = "queryInfo.curriculaId";
		public static final String URL_GETRESOURCES_TYPE = "queryInfo.sourceType";
		public static final String URL_GETRESOURCES_PAGE = "Pager.currentPage";
		public static final String URL_GETRESOURCES_PAGESIZE = "Pager.pageSize";
		public static final String URL_GETCOURSEWARES_PLATFORM = "queryInfo.courseWareType";

        /**
         * @param page 页码
         * @param pageSize 每页显示行数
         */
        @Override
		public ResourceListResult getResources(int categoryId, int type, int page, int pageSize) {
			// First request: one page of resources for the category, without a platform variable.
			ResourceListResult resourceList = HttpHelper.getInstance()
					.build(getFullUrl(URL_GETRESOURCES))
					.addVariable(URL_GETRESOURCES_ID, categoryId)
					.addVariable(URL_GETRESOURCES_TYPE, type)
					.addVariable(URL_GETRESOURCES_PAGE, page)
					.addVariable(URL_GETRESOURCES_PAGESIZE, pageSize)
					.get(ResourceListResult.class);
			// The detail request is made only when the first request returned resultCode 0 and a
			// non-empty list. Otherwise the first result, possibly null, is returned untouched.
			// The detail lookup uses the URL_GETRESOURCE constants declared further down and sends
			// no source type.
			if (resourceList != null && resourceList.resultCode == 0 && resourceList.data != null && resourceList.data.size() > 0) {
				// 用第一个资源的分类信息填充列表中所有资源
				ResourceListResult detailList = HttpHelper.getInstance()
						.build(getFullUrl(URL_GETRESOURCE))
						.addVariable(URL_GETRESOURCE_ID, resourceList.data.get(0).id) 
						.get(ResourceListResult.class);
				// If the detail request fails or comes back empty, the page is still returned, but
				// its items keep whatever eduData the first response gave them.
				if (detailList != null && detailList.resultCode == 0 && detailList.data != null && detailList.data.size() > 0) {
					// Only the first detail item's category is used, and it is the same object
					// assigned to every item. Example: for a page of ids 5, 6 and 7, only id 5 is
					// looked up, and all three items then share id 5's CategoryBean, so changing
					// it through one item changes it for all.
					CategoryBean categoryBean = detailList.data.get(0).eduData;
					for (ResourceItemBean item : resourceList.data) {
						item.eduData = categoryBean;
					}
				} else {
					// All three return paths hand back the same first-request object; only whether
					// eduData was overwritten differs.
					return resourceList;
				}
			} else {
				return resourceList;
			}
			return resourceList;
		}
		
		public static final String URL_GETRESOURCE = "/mlearning/RsSrvAction!getCoursewareById1.action";
		public static final String URL_GETRESOURCE_ID = "queryInfo.id";	
		public static final String URL_GETRESOURCE_TYPE = "queryInfo.sourceType";
		
		@Override
		public ResourceResult getResource(int resId, int type) {
			// The server answers this lookup with a list, so the response is parsed as
			// ResourceListResult and unwrapped below.
			ResourceListResult responce = HttpHelper.getInstance()
					.build(getFullUrl(URL_GETRESOURCE))
					.addVariable(URL_GETRESOURCE_ID, resId)
					.addVariable(URL_GETRESOURCE_TYPE, type)
					.get(ResourceListResult.class);
			// A null response becomes a null result instead of a ResourceResult.
			if (responce == null) {
				return null;
			}
			ResourceResult result = new ResourceResult();
			// The server's code is copied first and is overwritten below when the list is empty.
			result.resultCode = responce.resultCode;
			if (responce.data == null || responce.data.size() < 1) {
				// A missing or empty list is reported as code 1 even when the server said 0, so a
				// result code of 0 here means the list held at least one element.
				result.resultCode = 1;
			} else {
				// Only the first element is kept; any further elements are dropped.
				result.data = responce.data.get(0);
			}
			return result;
		}

		/**
		 * Constants for the choice listing; the user id is sent under queryInfo.createBy.id, not
		 * authUserData.id as in the category query.
		 */
		public static final String URL_CHOICE = "/mlearning/RsSrvAction!getCoursewareChoice.action";
		public static final String URL_CHOICE_USERID = "queryInfo.createBy.id";	
		public static final String URL_CHOICE_TYPE = "queryInfo.sourceType";
		public static final String URL_CHOICE_PLATFORM = "queryInfo.courseWareType";
		public static final String URL_CHOICE_PAGE = "Pager.currentPage";
		public static final String URL_CHOICE_PAGESIZE = "Pager.pageSize";

		@Override
		public ResourceListResult getChoiceResources(int userId, int type, int page, int pageSize) {
			HttpHelper.Builder builder = HttpHelper.getInstance()
					.build(getFullUrl(URL_CHOICE))
					.addVariable(URL_CHOICE_TYPE, type)
					.addVariable(URL_CHOICE_PAGE, page)
					.addVariable(URL_CHOICE_PAGESIZE, pageSize);
			
			// Same rule as in getCategorys: the creator id filter is added only for type 1 with a
			// user id other than -1.
			if(userId != -1 && 1 == type) {
				//传递个人中心自定义分类
				builder.addVariable(URL_CHOICE_USERID, userId);
			}
			
			return builder.get(ResourceListResult.class);
		}
		
		/**
		 * Constants for the sorted listing; the variable names match the choice listing, only the
		 * action path differs.
		 */
		public static final String URL_SORT = "/mlearning/RsSrvAction!getCoursewareSort.action";
		public static final String URL_SORT_UDERID = "queryInfo.createBy.id";	
		public static final String URL_SORT_TYPE = "queryInfo.sourceType";
		public static final String URL_SORT_PLATFORM = "queryInfo.courseWareType";
		public static final String URL_SORT_PAGE = "Pager.currentPage";
		public static final String URL_SORT_PAGESIZE = "Pager.pageSize";

		@Override
		public ResourceListResult getSortResources(int userId, int type, int page, int pageSize) {
			HttpHelper.Builder builder= HttpHelper.getInstance()
					.build(getFullUrl(URL_SORT))
					.addVariable(URL_SORT_TYPE, type)
					.addVariable(URL_SORT_PAGE, page)
					.addVariable(URL_SORT_PAGESIZE, pageSize);
			
			// With type 1 and a real user id the sorted list is narrowed to that creator;
			// otherwise no user variable is sent.
			if(userId != -1 && 1 == type) {
				builder.addVariable(URL_SORT_UDERID, userId);
			}
			
			return builder.get(ResourceListResult.class);
		}
		
		
		/**
		 * Hot categories use the info. prefix rather than queryInfo., and a plain count variable
		 * instead of Pager paging.
		 */
		public static final String URL_GETHOTCATEGORYS = "/mlearning/RsSrvAction!getHotEduCurricula.action";
		public static final String URL_GETHOTCATEGORYS_TYPE = "info.sourceType";
		public static final String URL_GETHOTCATEGORYS_COUNT = "count";
		public static final String URL_GETHOTCATEGORYS_PLATFORM = "info.courseWareType";
		
		@Override
		public CategoryListResult getHotCategorys(int type, int count, int platform) {
			// Sent unconditionally with all three values; no user filter applies to hot
			// categories.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETHOTCATEGORYS))
					.addVariable(URL_GETHOTCATEGORYS_TYPE, type)
					.addVariable(URL_GETHOTCATEGORYS_COUNT, count)
					.addVariable(URL_GETHOTCATEGORYS_PLATFORM, platform)
					.get(CategoryListResult.class);
		}

		/**
		 * Same variable names as the hot category query; only the action path and result type
		 * differ.
		 */
		public static final String URL_GETHOTRESOURCES = "/mlearning/RsSrvAction!getHotWare.action";
		public static final String URL_GETHOTRESOURCES_TYPE = "info.sourceType";
		public static final String URL_GETHOTRESOURCES_COUNT = "count";
		public static final String URL_GETHOTRESOURCES_PLATFORM = "info.courseWareType";
		
		@Override
		public ResourceListResult getHotResources(int type, int count, int platform) {
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETHOTRESOURCES))
					.addVariable(URL_GETHOTRESOURCES_TYPE, type)
					.addVariable(URL_GETHOTRESOURCES_COUNT, count)
					.addVariable(URL_GETHOTRESOURCES_PLATFORM, platform)
					.get(ResourceListResult.class);
		}

		public static final String URL_SEARCH = "/mlearning/RsSrvAction!getCoursewareByName.action";
		public static final String URL_SEARCH_USERID = "queryInfo.createBy.id";	
		public static final String URL_SEARCH_KEY = "queryInfo.name";
		public static final String URL_SEARCH_TYPE = "queryInfo.sourceType";
		public static final String URL_SEARCH_PLATFORM = "queryInfo.courseWareType";
		public static final String URL_SEARCH_PAGE = "Pager.currentPage";
		public static final String URL_SEARCH_PAGESIZE = "Pager.pageSize";
		
		@Override
		public ResourceListResult search(int userId, String key, int type, int page, int pageSize, int platform) {
			
			// The key is passed to the builder as given and matched by the server against
			// queryInfo.name, together with paging and platform.
			HttpHelper.Builder builder = HttpHelper.getInstance()
					.build(getFullUrl(URL_SEARCH))
					.addVariable(URL_SEARCH_KEY, key)
					.addVariable(URL_SEARCH_TYPE, type)
					.addVariable(URL_SEARCH_PAGE, page)
					.addVariable(URL_SEARCH_PAGESIZE, pageSize)
					.addVariable(URL_SEARCH_PLATFORM, platform);
			
			// The creator filter follows the same type 1 and not -1 rule as the other list
			// queries.
			if(userId != -1 && 1 == type) {
				//传递个人中心自定义分类
				builder.addVariable(URL_SEARCH_USERID, userId);
			}
			
			return builder.get(ResourceListResult.class);
		}
		

		public static final String URL_GETDOWNLOADPATH = "/mlearning/RsSrvAction!getDownloadPath.action";
		public static final String URL_GETDOWNLOADPATH_ID = "queryInfo.id";
		public static final String URL_GETDOWNLOADPATH_USERID = "authUserData.id";
		
		@Override
		public DownloadPathResult getDownloadPath(int resId, int userId) {
			// Both the resource id and the user id are always sent, with no -1 check.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETDOWNLOADPATH))
					.addVariable(URL_GETDOWNLOADPATH_ID, resId)
					.addVariable(URL_GETDOWNLOADPATH_USERID, userId)
					.get(DownloadPathResult.class);
		}
		
		public static final String URL_GETDOWNLOADPATHS = "/mlearning/RsSrvAction!getDownloadPathByEduId.action";
		public static final String URL_GETDOWNLOADPATHS_ID = "id";
		
		@Override
		public DownloadPathListResult getDownloadPaths(int categoryId, int userId) {
			// Only the category id is sent, under the bare variable name id.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETDOWNLOADPATHS))
					.addVariable(URL_GETDOWNLOADPATHS_ID, categoryId)
					.get(DownloadPathListResult.class);
		}


		public static final String URL_RECORDDOWN = "/mlearning/RsSrvAction!getRecordDown.action";
		public static final String URL_RECORDDOWN_ID = "queryInfo.id";
		public static final String URL_RECORDDOWN_USERID = "authUserData.id";
		
		@Override
		public Result recordDown(int resId, int userId) {
			// Sends the resource id and the user id and returns only the generic Result status.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_RECORDDOWN))
					.addVariable(URL_RECORDDOWN_ID, resId)
					.addVariable(URL_RECORDDOWN_USERID, userId)
					.get(Result.class);
		}

		/**
		 * This action reads unprefixed currentPage and pageSize, not the Pager.* names used by the
		 * other paged queries, so the constants must not be unified.
		 */
		public static final String URL_GETDOWNRECORD = "/mlearning/RsSrvAction!getCourseHistoryByUserId.action";
	    public static final String URL_GETDOWNRECORD_USERID = "authUserData.id";
	    public static final String URL_GETDOWNRECORD_TYPE = "type";
	    public static final String URL_GETDOWNRECORD_PAGE = "currentPage";
	    public static final String URL_GETDOWNRECORD_PAGESIZE = "pageSize";
	    
		@Override
		public DownRecordListResult getDownRecord(int userId, int type, int page, int pageSize) {
			// The user id and type are sent unconditionally; the type here is not subject to the
			// type 1 rule.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETDOWNRECORD))
					.addVariable(URL_GETDOWNRECORD_USERID, userId)
					.addVariable(URL_GETDOWNRECORD_TYPE, type)
					.addVariable(URL_GETDOWNRECORD_PAGE, page)
					.addVariable(URL_GETDOWNRECORD_PAGESIZE, pageSize)
					.get(DownRecordListResult.class);
		}

		public static final String URL_COLLECT = "/mlearning/RsSrvAction!saveAuthUserLove.action";
		public static final String URL_COLLECT_USERID = "authUserData.id";
		public static final String URL_COLLECT_ID = "queryInfo.id";
		
		@Override
		public Result collect(int resId, int userId) {
			// Uses the same variable names as cancelCollect below; the two differ only in action
			// path.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_COLLECT))
					.addVariable(URL_COLLECT_ID, resId)
					.addVariable(URL_COLLECT_USERID, userId)
					.get(Result.class);
		}

		public static final String URL_CANCELCOLLECT = "/mlearning/RsSrvAction!delUserLove.action";
		public static final String URL_CANCELCOLLECT_USERID = "authUserData.id";
		public static final String URL_CANCELCOLLECT_ID = "queryInfo.id";
		@Override
		public Result cancelCollect(int resId, int userId) {
			// Undoes collect for the same resource and user pair.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_CANCELCOLLECT))
					.addVariable( URL_CANCELCOLLECT_ID, resId)
					.addVariable(URL_CANCELCOLLECT_USERID, userId)
					.get(Result.class);
		}

		public static final String URL_GETCOLLECTS = "/mlearning/RsSrvAction!getCoursewareByUserId.action";
		public static final String URL_GETCOLLECTS_USERID = "queryInfo.authUserId";
		public static final String URL_GETCOLLECTS_TYPE = "queryInfo.sourceType";
		public static final String URL_GETCOLLECTS_PAGE = "Pager.currentPage";
		public static final String URL_GETCOLLECTS_PAGESIZE = "Pager.pageSize";

		@Override
		public ResourceListResult getCollects(int userId, int type, int page, int pageSize) {
			// The user id goes under queryInfo.authUserId and is always sent.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETCOLLECTS))
					.addVariable(URL_GETCOLLECTS_USERID, userId)
					.addVariable(URL_GETCOLLECTS_TYPE, type)
					.addVariable(URL_GETCOLLECTS_PAGE, page)
					.addVariable(URL_GETCOLLECTS_PAGESIZE, pageSize)
					.get(ResourceListResult.class);
		}

	    public static final String URL_COMMENT = "/mlearning/RsSrvAction!saveUserEvaluationInfo.action";
	    public static final String URL_COMMENT_USERID = "evaInfo.appraiser.id";
	    public static final String URL_COMMENT_ID = "evaInfo.coursewareId";
	    public static final String URL_COMMENT_CONTENT = "evaInfo.content";
	    public static final String URL_COMMENT_SCORE = "evaInfo.score";

		@Override
		public CommentResult comment(int resId, int userId, String content, int score) {
			// All four values travel as query variables of a GET, including the free-text content.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_COMMENT))
					.addVariable(URL_COMMENT_ID, resId)
					.addVariable(URL_COMMENT_USERID, userId)
					.addVariable(URL_COMMENT_CONTENT, content)
					.addVariable(URL_COMMENT_SCORE, score)
					.get(CommentResult.class);
		}
		
		
	    @Override
	    public CommentResult anonymousComment(int resId, String content, int score) {
	        // Hits the same action as comment but omits evaInfo.appraiser.id, which is the only
	        // difference between the two calls.
	        return HttpHelper.getInstance()
	                .build(getFullUrl(URL_COMMENT))
	                .addVariable(URL_COMMENT_ID, resId)
	                .addVariable(URL_COMMENT_CONTENT, content)
	                .addVariable(URL_COMMENT_SCORE, score)
	                .get(CommentResult.class);
	    }

		public static final String URL_GETCOMMENTS = "/mlearning/RsSrvAction!getUserEvaluationInfo.action";
		public static final String URL_GETCOMMENTS_ID = "evaInfo.coursewareId";
		public static final String URL_GETCOMMENTS_PAGE = "Pager.currentPage";
		public static final String URL_GETCOMMENTS_PAGESIZE = "Pager.pageSize";

		@Override
		public CommentListResult getComments(int resId, int page, int pageSize) {
			// One paged request for the comments on a resource, keyed by evaInfo.coursewareId.
			return HttpHelper.getInstance().build(getFullUrl(URL_GETCOMMENTS)).addVariable(URL_GETCOMMENTS_ID, resId).addVariable(URL_GETCOMMENTS_PAGE, page).addVariable(URL_GETCOMMENTS_PAGESIZE, pageSize).get(CommentListResult.class);
		}

		public static final String URL_GETWHATCHHISTORY = "/mlearning/RsSrvAction!getCoursewareWatch.action";
		/**
		 * The user id is sent under the bare name id, so this constant holds a user id, not a
		 * resource id.
		 */
		public static final String URL_GETWHATCHHISTORY_ID = "id";
		public static final String URL_GETWHATCHHISTORY_PAGE = "Pager.currentPage";
		public static final String URL_GETWHATCHHISTORY_PAGESIZE = "Pager.pageSize";

	    @Override
	    public CoursewareWatchHistoryResult getWatchHistory(int userId, int page, int pageSize) {
	        // Paged with the Pager.* names like most list queries here.
	        return HttpHelper.getInstance().build(getFullUrl(URL_GETWHATCHHISTORY))
	                .addVariable(URL_GETWHATCHHISTORY_ID, userId)
	                .addVariable(URL_GETWHATCHHISTORY_PAGE, page)
	                .addVariable(URL_GETWHATCHHISTORY_PAGESIZE, pageSize)
	                .get(CoursewareWatchHistoryResult.class);
	    }

	}

}
