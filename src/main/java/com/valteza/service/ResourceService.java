/*
 * Declares the operations on learning resources: category and hot-category lookup, paged listing,
 * search, comments, download paths and records, collections and courseware watch history.
 * Downloads are started through download with a resource id, a path id, a remote URL and a file
 * name, and are then tracked as SyncTaskInfo records that can be looked up by task type or by
 * resource id. Callers get results as result beans from the api bean package, except for download,
 * which returns nothing, and the two task lookups, which return a List and a SparseArray.
 */
package com.valteza.service;

import android.util.SparseArray;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CommentResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.DownRecordListResult;
import com.valteza.api.bean.resource.DownloadPathListResult;
import com.valteza.api.bean.resource.DownloadPathResult;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.service.synctask.paramBean.ResourceDownloadParamBean;

import java.util.List;

/**
 * Paged methods take page and then size. getResource takes userId first; since all are
 * ints, the compiler cannot catch arguments passed in the wrong order.
 */
public interface ResourceService {
    //获取资源分类详细情况
    CategoryListResult getCategorys(int parentId, int type);

    //获取资源热门分类
    CategoryListResult getHotCategorys(int type, int count);

    /**
     * 根据categoryId获取资源列表
     */
    ResourceListResult getResources(int categoryId, int page, int size, int type);

    /**
     * 根据categoryId获取推荐资源列表
     */
    ResourceListResult getChoiceResources(int categoryId, int page, int size);

    /**
     * 根据categoryId获取新资源列表
     */
    ResourceListResult getSortResources(int categoryId, int page, int size);

    /**
     * 获取点击率资源列表
     */
    ResourceListResult getHotResources(int type, int count);

    /**
     * 根据资源id获取资源信息
     */
    ResourceResult getResource(int userId , int resourceId);

    /**
     * 搜索资源
     */
    ResourceListResult search(String name, int page, int size, int type);

    //获取资源评论列表
    CommentListResult getComments(int id, int page, int size);

    //匿名评论
    CommentResult anonymousComment(int id, String content, int grade);

    //评论资源
    CommentResult comment(int id, String content, int grade);

    /**
     * 获取下载路径
     */
    DownloadPathListResult getDownloadPaths(int resourceId);

    //获取下载路径实体
    DownloadPathResult getDownloadPath(int resourceId);

    //获取下载记录
    DownRecordListResult getDownRecord(int type,int page, int size);

    //记录下载次数
    Result recordDown(int id);

    /**
     * 下载资源
     */
    void download(int resourceId, int pathId, String remoteURL, String saveFileName);

    /**
     * Takes the same SyncTaskInfo type that getSyncTaskInfoByType and getSyncTaskInfo return, so a
     * task found by either lookup can be turned into its ResourceDownloadParamBean, the parameter
     * bean of a resource download.
     */
    ResourceDownloadParamBean getResParamBean(SyncTaskInfo syncTaskInfo);

    /**
     * 根据任务类型查询任务信息列表
     * @param type 任务类型
     */
    List<SyncTaskInfo> getSyncTaskInfoByType(int type);

    /**
     * 获取同步任务信息
     */
    SparseArray<SyncTaskInfo> getSyncTaskInfo(int... resourceIds);

    //获取用户收藏资源列表
    ResourceListResult getCollects(int pageIndex, int pageSize, int resType);

    //收藏资源
    Result collect(int resId);

    //取消收藏资源
    Result cancelCollect(int resId);

    //获取课件观看历史
    CoursewareWatchHistoryResult getWatchHistory(int userId, int resId, int duration);
}
