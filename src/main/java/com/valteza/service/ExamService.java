package com.valteza.service;

import android.util.SparseArray;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ExamListResult2;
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
     * @param pageIndex
     * @param pageSize
     * @return
     */
    CategoryListResult getCategorys(int pageIndex, int pageSize);

    /**
     * 获取考试列表
     * @param examId
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ExamListResult getExams(int examId, int pageIndex, int pageSize);

    /**
     * 获取考试试卷单
     * @param examId
     * @param paperId
     * @return
     */
    ExamResult getExam(int examId, int paperId);

    /**
     * 提交考试
     * @param paperId
     * @return
     */
    SubmitExamResult submitExam(int paperId);

    /**
     * 异步提交考试
     * @param paperId
     */
    void asyncSubmitExam(int paperId);

    /**
     * 批量自动交卷
     */
    void autoSubmitExam();

    /**
     * 获取本地答题记录
     * @param paperId
     * @return
     */
    AnswerRecord getAnswerRecord(int paperId);

    /**
     * 获取考试记录list
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ExamListResult2 getExamRecord(int pageIndex, int pageSize);

    /**
     * 获取考试记录list
     * @param examId
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ExamRecordResult getExamRecord(int examId, int pageIndex, int pageSize);

    /**
     * 获取考试结果
     * @param examId
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ExamResultResult getExamResult(int examId, int pageIndex, int pageSize);

    /**
     * 获取考试密度排名
     * @param examId
     * @param pageIndex
     * @param pageSize
     * @return
     */
    ResultRankListResult getExamDenseRank(int examId, int pageIndex, int pageSize, int minute, int second);

    /**
     * Keyed by exam id, unlike getAnswerRecord, which takes a paper id.
     */
    boolean deleteAnswerRecord(int examId);

    Result deleteExamRecord(int id, int pageIndex, int pageSize);

    ExamListResult2 getErrorTopic(int pageIndex, int pageSize);

    ExamListResult2 getCollects(int pageIndex, int pageSize);

    /**
     * 收藏考试题目
     * @param examId
     * @param topicId
     * @return
     */
    Result collect(int examId, int topicId);

    /**
     * 取消收藏考试题目
     * @param examId
     * @param topicId
     * @return
     */
    Result cancelCollect(int examId, int topicId);

    /**
     * Varargs: callers pass any number of task types, and results come back in a SparseArray keyed
     * by int.
     */
    SparseArray<SyncTaskInfo> getSyncTaskInfo(int... types);

    /**
     * Takes paperId first and then examId, the reverse of getExam(examId, paperId); swapping them
     * still compiles.
     */
    int[] getAllAnswerbatches(int paperId,int examId);
    /**
     * Same argument order as getAllAnswerbatches: paperId, then examId.
     */
    int getNewAnswerbatches(int paperId ,int examId);
}
