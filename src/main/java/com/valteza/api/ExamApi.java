/*
 * Declares the exam operations: paged exam lists by category, a user's collected papers, error
 * topics and records, collecting papers, submitting answers as a JSON string, rank and result
 * lookups, and deleting records. A paper is named by paperId plus paperNum, and a single attempt
 * also by counter.
 */
package com.valteza.api;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ExamRecordListResult;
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
     * @param categoryId
     * @param page
     * @param pageSize
     * @return
     */
	public ExamListResult getExams(int categoryId, int page, int pageSize);
    /**
     * userId comes first here, while getErrorTopic below puts it after the paging pair.
     */
    public ExamRecordListResult getCollects(int userId, int page, int pageSize);
    /**
     * Every parameter is an int, so passing userId in the page slot compiles without error.
     */
    public ExamRecordListResult getErrorTopic(int page, int pageSize, int userId);
    /**
     * Overloaded by getExamRecord(paperId, paperNum, counter, userId), which returns
     * ExamRecordResult. A call with three ints picks this paged list.
     */
    public ExamRecordListResult getExamRecord(int page, int pageSize, int userId);
    /**
     * Later calls add counter and userId to this pair to name one attempt.
     */
    public ExamResult getExam(int paperId, int paperNum);
  //收藏
    public Result collect(int paperId, int paperNum,int userId);
    /**
     * Takes the same three arguments as collect.
     */
    public Result cancelCollect(int paperId, int paperNum,int userId);

    //考试分类列表
    public CategoryListResult getCategorys(int parentId, int type, int platform);
    //交卷
    public SubmitExamResult submitExam(String jsonStr, int userId);

    //结果排名
    public ResultRankListResult getExamDenseRank(int paperId,int paperNum,int counter,boolean isFirstSubmit,int userId,int page,int pageSize);

    //获得试卷记录
    public ExamRecordResult getExamRecord(int paperId,int paperNum,int counter,int userId);
    
    //获得考试结果
    public ExamResultResult getExamResult(int paperId,int paperNum,int counter,int userId);
    
    //删除试卷记录
    public Result deleteExamRecord(int paperId,int paperNum,int counter,int userId);
}
