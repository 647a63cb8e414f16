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
     * @param pageSize
     * @param pageIndex
     * @param type
     * @return
     */
    public ResourceListResult getChoiceResources(int userId, int pageSize, int pageIndex, int type);

    /**
     * 获取分类资源
     * @param userId
     * @param typeId
     * @param pageSize
     * @param pageIndex
     * @return
     */
    public ResourceListResult getResources(int userId, int typeId, int pageSize, int pageIndex);
    
    /**
     * 获取分类下的推荐资源
     * @param userId
     * @param typeId
     * @param pageSize
     * @param pageIndex
     * @return
     */
    public ResourceListResult getSortResources(int userId, int typeId, int pageSize, int pageIndex);
    
    public ResourceResult getResource(int userId, int resourceId);
    
    /**
     * The third argument is a commentId, not paging. This method has no pageSize or pageIndex.
     */
    public CommentListResult getComments(int userId, int resourceId, int commentId);
    
    /**
     * resourceId comes before the text content and tag. anonymousComment below takes no
     * resourceId.
     */
    public CommentResult comment(int userId, int resourceId, String content, int tag);
    public CommentResult anonymousComment(int userId, String content, int tag);

    public ResourceListResult getHotResources(int userId, int pageSize, int pageIndex);

    public ResourceListResult getCollects(int userId, int pageSize, int pageIndex, int resourceType);

    /**
     * type comes before the paging pair and resourceType after it. All are ints, so misordered
     * arguments still compile.
     */
    public ResourceListResult search(int userId, String condition, int type, int pageSize, int pageIndex, int resourceType);

    /**
     * Keyed by categoryId, not resourceId. cancelCollect takes the same pair.
     */
    public Result collect(int userId, int categoryId);
    public Result cancelCollect(int userId, int categoryId);
    
    public CoursewareWatchHistoryResult getWatchHistory(int userId, int pageSize, int pageIndex);
    
    /**
     * type precedes pageSize and pageIndex here, whereas getChoiceResources puts its type last.
     */
    public CategoryListResult getCategorys(int userId, int type, int pageSize, int pageIndex);

    public CategoryListResult getHotCategorys(int userId, int pageSize, int pageIndex);
    
    public Result recordDown(int userId, int resourceId);
    
    public DownRecordListResult getDownRecord(int userId, int pageSize, int pageIndex, int resourceId);

    public DownloadPathListResult getDownloadPaths(int userId, int resourceId);

    public DownloadPathResult getDownloadPath(int userId, int pathId);
}
