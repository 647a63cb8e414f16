/*
 * Paged ranking response listing users' results on one exam paper, each entry with a score
 * percent, a dense rank and the user's name and picture.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.ListResult;

import java.io.Serializable;
import java.util.List;

public class ResultRankListResult extends ListResult {
	private static final long serialVersionUID = 1L;
	/**
	 * Page number sent by the server; getExamDenseRank fills startPage, endPage and totalPage from
	 * it and from dataCount.
	 */
	public int currentPage;
	// 开始页
	public int startPage;
	// 结束页
	public int endPage;
	// 一共多少页
	public int totalPage;
	public List<ResultRank> data;

	public static class ResultRank implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * 试卷编号
		 */
		public int examinationPaperId;
		/**
		 * 版本编号
		 */
		public int examinationPaperNum;
		/**
		 * 用户Id
		 */
		public int userId;
		/**
		 * 得分比率
		 */
		public int scorePercent;
		/**
		 * 密集排名
		 */
		public int denseRank;
		public String userName;
		public String userPic;
	}
}
