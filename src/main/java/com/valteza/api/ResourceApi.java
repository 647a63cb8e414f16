package com.valteza.api;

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

/**
 * 资源类接口
 *
 */
public interface ResourceApi {
    /**
     * 获取精选课程列表
     * @param userId
     * @param type
     * @param page
     * @param pageSize
     * @return
     */
    public ResourceListResult getChoiceResources(int userId, int type, int page, int pageSize);

    /**
     * 获取分类资源
     * @param categoryId
     * @param type
     * @param page
     * @param pageSize
     * @return
     */
    public ResourceListResult getResources(int categoryId, int type, int page, int pageSize);
    
    /**
     * 获取分类下的推荐资源
     * @param userId
     * @param type
     * @param page
     * @param pageSize
     * @return
     */
    public ResourceListResult getSortResources(int userId, int type, int page, int pageSize);
    
    public ResourceResult getResource(int resourceId, int type);
    
    public CommentListResult getComments(int resourceId, int page, int pageSize);
    
    /**
     * resourceId comes before the text content and score. anonymousComment below takes no
     * userId.
     */
    public CommentResult comment(int resourceId, int userId, String content, int score);
    public CommentResult anonymousComment(int resourceId, String content, int score);

    public ResourceListResult getHotResources(int type, int count, int platform);

    public ResourceListResult getCollects(int userId, int type, int page, int pageSize);

    /**
     * type comes before the paging pair and platform after it. All are ints, so misordered
     * arguments still compile.
     */
    public ResourceListResult search(int userId, String key, int type, int page, int pageSize, int platform);

    public Result collect(int resourceId, int userId);
    public Result cancelCollect(int resourceId, int userId);
    
    public CoursewareWatchHistoryResult getWatchHistory(int userId, int page, int pageSize);
    
    public CategoryListResult getCategorys(int userId, int parentId, int type, int platform);

    public CategoryListResult getHotCategorys(int type, int count, int platform);
    
    public Result recordDown(int resourceId, int userId);
    
    public DownRecordListResult getDownRecord(int userId, int type, int page, int pageSize);

    public DownloadPathListResult getDownloadPaths(int categoryId, int userId);

    public DownloadPathResult getDownloadPath(int resourceId, int userId);
}
