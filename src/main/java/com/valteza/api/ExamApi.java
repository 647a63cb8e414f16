package com.valteza.api;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ExamListResult2;
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.api.bean.exam.ExamResultResult;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.api.bean.exam.SubmitExamResult;
import com.valteza.api.bean.resource.CategoryListResult;

/**
 * 考试相关接口
 *
 */
public interface ExamApi {
	
    /**
     * 获取考试列表
     * @param userId
     * @param pageSize
     * @param pageIndex
     * @return
     */
	public ExamListResult getExams(int userId, int pageSize, int pageIndex);
    /**
     * Takes pageSize before pageIndex, unlike getExamDenseRank. Every argument is an int, so a
     * swapped pair still compiles.
     */
    public ExamListResult2 getCollects(int userId, int pageSize, int pageIndex);
    public ExamListResult2 getErrorTopic(int userId, int pageSize, int pageIndex);
    /**
     * Overloaded by getExamRecord(userId, siteId, classId, examId), which returns
     * ExamRecordResult. A call with three ints picks this paged list.
     */
    public ExamListResult2 getExamRecord(int userId, int pageSize, int pageIndex);
    /**
     * Takes no siteId, unlike the methods declared after collect.
     */
    public ExamResult getExam(int userId, int examId);
  //收藏
    public Result collect(int userId, int type,int siteId);
    public Result cancelCollect(int userId, int type,int siteId);

    //考试分类列表
    public CategoryListResult getCategorys(int userId, int type, int siteId);
    //交卷
    public SubmitExamResult submitExam(String data, int siteId);

    //结果排名
    public ResultRankListResult getExamDenseRank(int userId,int siteId,int examId,boolean isTest,int type,int pageIndex,int pageSize);

    //获得试卷记录
    public ExamRecordResult getExamRecord(int userId,int siteId,int classId,int examId);
    
    //获得考试结果
    public ExamResultResult getExamResult(int userId,int siteId,int classId,int examId);
    
    //删除试卷记录
    public Result deleteExamRecord(int userId,int siteId,int classId,int examId);
}
