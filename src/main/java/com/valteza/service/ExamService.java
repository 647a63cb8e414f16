package com.valteza.service;

import android.util.SparseArray;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ExamRecordListResult;
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.api.bean.exam.ExamResultResult;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.api.bean.exam.SubmitExamResult;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.service.bean.exam.AnswerRecord;

/**
 * Paged methods take a page index and then a page size. Many methods take several ints in a row,
 * so the compiler cannot catch arguments passed in the wrong order.
 */
public interface ExamService {
    /**
     * 获取考试分类
     * @param parentId
     * @param type
     * @return
     */
    CategoryListResult getCategorys(int parentId, int type);

    /**
     * 获取考试列表
     * @param categoryId
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ExamListResult getExams(int categoryId, int pageIndex, int pageSize);

    /**
     * 获取考试试卷单
     * @param paperId
     * @param paperNum
     * @return
     */
    ExamResult getExam(int paperId, int paperNum);

    /**
     * 提交考试
     * @param answerbatches
     * @return
     */
    SubmitExamResult submitExam(int answerbatches);

    /**
     * 异步提交考试
     * @param answerbatches
     */
    void asyncSubmitExam(int answerbatches);

    /**
     * 批量自动交卷
     */
    void autoSubmitExam();

    /**
     * 获取本地答题记录
     * @param answerbatches
     * @return
     */
    AnswerRecord getAnswerRecord(int answerbatches);

    /**
     * 获取考试记录list
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ExamRecordListResult getExamRecord(int pageIndex, int pageSize);

    /**
     * 获取考试记录list
     * @param paperId
     * @param paperNum
     * @param counter
     * @return
     */
    ExamRecordResult getExamRecord(int paperId, int paperNum, int counter);

    /**
     * 获取考试结果
     * @param paperId
     * @param paperNum
     * @param counter
     * @return
     */
    ExamResultResult getExamResult(int paperId, int paperNum, int counter);

    /**
     * 获取考试密度排名
     * @param paperId
     * @param paperNum
     * @param counter
     * @return
     */
    ResultRankListResult getExamDenseRank(int paperId, int paperNum, int counter, int page, int pageSize);

    /**
     * Keyed by paper id, unlike getAnswerRecord, which takes an answer batch id.
     */
    boolean deleteAnswerRecord(int paperId);

    Result deleteExamRecord(int paperId, int paperNum, int counter);

    ExamRecordListResult getErrorTopic(int pageIndex, int pageSize);

    ExamRecordListResult getCollects(int pageIndex, int pageSize);

    /**
     * 收藏考试题目
     * @param paperId
     * @param paperNum
     * @return
     */
    Result collect(int paperId, int paperNum);

    /**
     * 取消收藏考试题目
     * @param paperId
     * @param paperNum
     * @return
     */
    Result cancelCollect(int paperId, int paperNum);

    /**
     * Varargs: callers pass any number of task types, and results come back in a SparseArray keyed
     * by int.
     */
    SparseArray<SyncTaskInfo> getSyncTaskInfo(int... types);

    /**
     * Takes paperId first and then paperNum, as getExam(paperId, paperNum) does; swapping them
     * still compiles.
     */
    int[] getAllAnswerbatches(int paperId,int paperNum);
    /**
     * Same argument order as getAllAnswerbatches: paperId, then paperNum.
     */
    int getNewAnswerbatches(int paperId ,int paperNum);
}
