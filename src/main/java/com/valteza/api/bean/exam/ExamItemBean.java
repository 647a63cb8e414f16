/*
 * Describes one exam paper: its identity, scoring thresholds, a favourite flag that defaults to
 * false, its question list and the category it belongs to. Each question nests its answer options,
 * and the whole tree is Serializable so a paper can be passed or stored as one object.
 */
package com.valteza.api.bean.exam;

import com.valteza.api.bean.resource.CategoryBean;

import java.io.Serializable;
import java.util.List;

public class ExamItemBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public int answerTime;
	/**
	 * 试卷Id
	 */
	public int id;
	/**
	 * 试卷序号
	 */
	public int examinationPaperNum;
	/**
	 * 及格分数
	 */
	public int passMark;
	/**
	 * 试卷名称；
	 */
	public String name;
	/**
	 * 该试卷的总分；
	 */
	public int totalPoints;
	public int examinationPaperId;
	/**
	 * 收藏
	 */
	public boolean collect=false;
	/**
	 * Questions of this paper in list order; null until assigned.
	 */
	public List<Topic> data;
	
	public CategoryBean eduData;
	/**
	 * 试题类
	 */
	public static class Topic implements Serializable{
		private static final long serialVersionUID = 1L;
		public int id;
		public int qid;
		/**
		 * 试题难度
		 */
		public int topicDifficulty;
		/**
		 * 试题内容；
		 */
		public String content;
		/**
		 * 教材Id
		 */
		public int eduCurriculaId;
		/**
		 * 试题类型；
		 */
		public int topicType;
		/**
		 * 答案；
		 */
		public List<Answer> answerList;
		/**
		 * 正确答案
		 */
		public String rightAnswers;
		/**
		 * 分值
		 */
		public int score;
		
		/**
		 * 答案类
		 *
		 */
		public static class Answer implements Serializable{
			private static final long serialVersionUID = 1L;
			/**
			 * 答案码
			 */
			public String answerCode;
			/**
			 * 答案内容；
			 */
			public String answerContent;
			/**
			 * 编号
			 */
			public int id;
		}
	}
}
