/*
 * Implements the exam client against the server's action endpoints: categories, paper lists and
 * details, submission, results, history, wrong-question lists, favourites and dense ranking. A
 * single nested subclass does the work; getInstance creates it lazily, and the inherited
 * constructor registers it as the shared instance. Every call but submitExam goes through
 * HttpHelper's builder with a full URL from getFullUrl, named request variables and the bean class
 * to decode into, while submitExam posts a form itself with Apache HttpClient and Gson. The paths
 * are relative, so AbstractApi.setHost must run before the first call.
 */
package com.valteza.api.impl;

import com.google.gson.Gson;
import com.valteza.api.ExamApi;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.api.bean.exam.ExamRecordListResult;
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.api.bean.exam.ExamResultResult;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.api.bean.exam.SubmitExamResult;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.comm.net.HttpHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class AbstractExamApi extends AbstractApi implements ExamApi {
	/**
	 * Holds the most recently constructed instance, since each constructor run overwrites it;
	 * getInstance returns whatever is here.
	 */
	private static ExamApi clientApi;

	protected AbstractExamApi() {
		clientApi = this;
	}

	/**
	 * On the first call builds the default implementation; the result of new is discarded because
	 * the constructor has already stored it in clientApi, which is then returned. Later calls
	 * return the stored instance without building another.
	 */
	public static ExamApi getInstance() {
		if (clientApi == null)
			new _ExamApi();
		return clientApi;
	}

	/**
	 * Each method maps its arguments onto the request variable names declared at the bottom of
	 * this class and names the type the response is decoded into.
	 */
	static class _ExamApi extends AbstractExamApi {

		@Override
		public CategoryListResult getCategorys(int parentId, int type,
				int platform) {
			// parentId, type and platform are sent as the three category query variables; no
			// validation happens here.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETCATEGORYS))
					.addVariable(URL_GETCATEGORYS_ID, parentId)
					.addVariable(URL_GETCATEGORYS_TYPE, type)
					.addVariable(URL_GETCATEGORYS_PLATFORM, platform)
					.get(CategoryListResult.class);
		}

		@Override
		public ExamListResult getExams(int categoryId, int page, int pageSize) {
			// Paged paper list for one category; page and pageSize pass straight through
			// unchecked.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETEXAMS))
					.addVariable(URL_GETEXAMS_ID, categoryId)
					.addVariable(URL_GETEXAMS_PAGE, page)
					.addVariable(URL_GETEXAMS_PAGESIZE, pageSize)
					.get(ExamListResult.class);
		}

		@Override
		public ExamResult getExam(int paperId, int paperNum) {
			// A paper is addressed by its id together with its number, the same pair every
			// per-paper call in this class sends.
			return HttpHelper.getInstance().build(getFullUrl(URL_GETEXAM))
					.addVariable(URL_GETEXAM_PAPERID, paperId)
					.addVariable(URL_GETEXAM_PAPERNUM, paperNum)
					.get(ExamResult.class);
		}

		@Override
		public SubmitExamResult submitExam(String jsonStr, int userId) {
			 // Stays null unless a 200 response is decoded; encoding, protocol and I/O failures
			 // are printed and swallowed, so callers must treat null as failure.
			 SubmitExamResult result = null;
			 try
			 {
				 List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				 // The answers travel as one already serialised JSON string beside the user id,
				 // and both are URL-encoded as UTF-8 form fields.
				 pairs.add(new BasicNameValuePair(URL_SUBMITEXAM_JSON, jsonStr));
				 pairs.add(new BasicNameValuePair(URL_SUBMITEXAM_USERID, String.valueOf(userId)));
				 UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
				 HttpPost httpPost = new HttpPost(getFullUrl(URL_SUBMITEXAM));
				 httpPost.setEntity(formEntity);
				 // A fresh DefaultHttpClient is built for each submission, so this path bypasses
				 // HttpHelper and its cache settings entirely.
				 HttpClient httpClient = new DefaultHttpClient();
				 HttpResponse httpResponse = httpClient.execute(httpPost);
				 // Only an exact 200 is decoded; any other status, including other 2xx codes,
				 // leaves result null with no error reported.
				 if (httpResponse.getStatusLine().getStatusCode() == 200)
				 {
					 String strResult = EntityUtils.toString(httpResponse.getEntity());
					 // Malformed JSON makes Gson throw its unchecked JsonSyntaxException, which
					 // none of the catch blocks below handle, so it reaches the caller.
					 result = new Gson().fromJson(strResult, SubmitExamResult.class);
				 }
			} catch (UnsupportedEncodingException e)
			{
				// All three catches end the same way: the stack trace is printed and the method
				// returns result, which is still null at that point.
				e.printStackTrace();
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public ExamResultResult getExamResult(int paperId, int paperNum,
				int counter, int userId) {
			// Addressed by user, paper id, paper number and counter, the same four keys
			// deleteExamRecord and the detail overload of getExamRecord send.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETEXAM_RESULT))
					.addVariable(URL_GETEXAM_RESULT_USERID, userId)
					.addVariable(URL_GETEXAM_RESULT_PAPERID, paperId)
					.addVariable(URL_GETEXAM_RESULT_PAPERNUM, paperNum)
					.addVariable(URL_GETEXAM_RESULT_COUNTER, counter)
					.get(ExamResultResult.class);
		}

		@Override
		public ExamRecordListResult getExamRecord(int page, int pageSize, int userId) {
			// This three-argument overload returns the paged history, while the four-argument one
			// below returns one record's details; its page, pageSize, userId order differs from
			// getCollects.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETRECORD))
					.addVariable(URL_GETRECORD_USERID, userId)
					.addVariable(URL_GETRECORD_PAGE, page)
					.addVariable(URL_GETRECORD_PAGESIZE, pageSize)
					.get(ExamRecordListResult.class);
		}

		@Override
		public Result deleteExamRecord(int paperId, int paperNum, int counter,
				int userId) {
			// Deletion uses the same builder get as the reads and returns only the base envelope,
			// so success can only be judged from resultCode.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_DELETERECORD))
					.addVariable(URL_DELETERECORD_USERID, userId)
					.addVariable(URL_DELETERECORD_PAPERID, paperId)
					.addVariable(URL_DELETERECORD_PAPERNUM, paperNum)
					.addVariable(URL_DELETERECORD_COUNTER, counter)
					.get(Result.class);
		}

		@Override
		public ExamRecordResult getExamRecord(int paperId, int paperNum,
				int counter, int userId) {
			ExamRecordResult examRecordResult = HttpHelper.getInstance()
					.build(getFullUrl(URL_GETRECORD_DETAILS))
					.addVariable(URL_GETRECORD_DETAILS_USERID, userId)
					.addVariable(URL_GETRECORD_DETAILS_PAPERID, paperId)
					.addVariable(URL_GETRECORD_DETAILS_PAPERNUM, paperNum)
					.addVariable(URL_GETRECORD_DETAILS_COUNTER, counter)
					.get(ExamRecordResult.class);
			// Counts are derived client-side only when the response exists, has resultCode 0 and
			// carries a data list; otherwise totalNum and failureNum keep their decoded values.
			if (examRecordResult != null && examRecordResult.resultCode == 0
					&& examRecordResult.data != null) {
				examRecordResult.totalNum = examRecordResult.data.size();
				// Reset before counting so any value already decoded into failureNum is not added
				// to.
				examRecordResult.failureNum = 0;
				for (ExamRecordResult.Item item : examRecordResult.data) {
					// An item counts as wrong when its answer is null or not exactly equal to
					// rightAnswers, case and order included; three items with answers A, null and
					// "AB" against rightAnswers A, B and "BA" give totalNum 3 and failureNum 2.
					if (item.answer == null
							|| !item.answer.equals(item.rightAnswers)) {
						examRecordResult.failureNum++;
					}
				}
			}
			return examRecordResult;
		}

		@Override
		public ExamRecordListResult getErrorTopic(int page, int pageSize, int userId) {
			// Decodes into the same ExamRecordListResult type as the history list and favourites,
			// with the same page, pageSize, userId order as the history call.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETERROR))
					.addVariable(URL_GETERROR_USERID, userId)
					.addVariable(URL_GETERROR_PAGE, page)
					.addVariable(URL_GETERROR_PAGESIZE, pageSize)
					.get(ExamRecordListResult.class);
		}

		@Override
		public Result collect(int paperId, int paperNum, int userId) {
			// cache(false) and UseCache(false) are set only here and in cancelCollect; every other
			// builder call in this class leaves those settings untouched.
			return HttpHelper
					.getInstance()
					.build(getFullUrl(URL_COLLECT))
					.addVariable(URL_COLLECT_USERID, userId)
					.addVariable(URL_COLLECT_PAPERID, paperId)
					.addVariable(URL_COLLECT_PAPERNUM, paperNum)
					.cache(false)
					.UseCache(false)
					.get(Result.class);
		}

		@Override
		public Result cancelCollect(int paperId, int paperNum, int userId) {
			return HttpHelper
					.getInstance()
					.build(getFullUrl(URL_CANCELCOLLECT))
					.addVariable(URL_CANCELCOLLECT_USERID, userId)
					.addVariable(URL_CANCELCOLLECT_PAPERID, paperId)
					.addVariable(URL_CANCELCOLLECT_PAPERNUM, paperNum)
					.cache(false)
					.UseCache(false)
					.get(Result.class);
		}

		@Override
		public ExamRecordListResult getCollects(int userId, int page, int pageSize) {
			// Favourite papers come back as a paged ExamRecordListResult; userId is the first
			// parameter here, unlike the other paged calls.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETCOLLECTS))
					.addVariable(URL_GETCOLLECTS_USERID, userId)
					.addVariable(URL_GETCOLLECTS_PAGE, page)
					.addVariable(URL_GETCOLLECTS_PAGESIZE, pageSize)
					.get(ExamRecordListResult.class);
		}

		@Override
		public ResultRankListResult getExamDenseRank(int paperId, int paperNum,
				int counter, boolean isFirstSubmit, int userId, int page,
				int pageSize) {
			HttpHelper.Builder builder = HttpHelper.getInstance()
					.build(getFullUrl(URL_GETEXAMDENSERANK))
					.addVariable(URL_GETEXAMDENSERANK_PAPERID, paperId)
					.addVariable(URL_GETEXAMDENSERANK_PAPERNUM, paperNum)
					.addVariable(URL_GETEXAMDENSERANK_ISFIRSTSUBMIT,
							isFirstSubmit)
					.addVariable(URL_GETEXAMDENSERANK_USERID, userId)
					.addVariable(URL_GETEXAMDENSERANK_PAGESIZE, pageSize);
			// -1 means leave the field out: counter and page are sent only when not -1, while
			// pageSize is always sent; counter -1 with page 2 sends pager.currentPage=2 and no
			// counter variable.
			if (counter != -1) {
				builder.addVariable(URL_GETEXAMDENSERANK_COUNTER, counter);
			}
			if (page != -1) {
				builder.addVariable(URL_GETEXAMDENSERANK_PAGE, page);
			}
			ResultRankListResult listResult = builder.get(ResultRankListResult.class);
			// Paging is derived only for a non-null result with resultCode 0; pageSize must be
			// nonzero here or the division throws ArithmeticException.
			if(listResult != null && listResult.resultCode==0){
			    // Ceiling division of the total by page size: dataCount 23 and pageSize 10 give
			    // (23 + 9) / 10 = 3 pages, and dataCount 0 gives 0.
			    listResult.totalPage=(listResult.dataCount+pageSize-1)/pageSize;
			    // Start and end both take the server's currentPage, so the reported range always
			    // covers just that one page.
			    listResult.startPage=listResult.currentPage;
			    listResult.endPage=listResult.currentPage;
			}
			return listResult;
		}

		/**
		 * Relative action paths, each followed by the request variable names its call sends;
		 * getFullUrl prefixes the configured host.
		 */
		public static final String URL_GETCATEGORYS = "/mlearning/RsSrvAction!getCategoryString.action";
		public static final String URL_GETCATEGORYS_ID = "parentId";
		public static final String URL_GETCATEGORYS_TYPE = "queryInfo.sourceType";
		public static final String URL_GETCATEGORYS_PLATFORM = "queryInfo.courseWareType";

		public static final String URL_GETEXAMS = "/mlearning/RsSrvAction!getExamByEduCurriculaPage.action";
		public static final String URL_GETEXAMS_ID = "examinationPaperData.eduCurriculaId";
		public static final String URL_GETEXAMS_PAGE = "pager.currentPage";
		public static final String URL_GETEXAMS_PAGESIZE = "pager.pageSize";

		public static final String URL_GETEXAM = "/mlearning/RsSrvAction!getExamPaperByIdAndNum.action";
		public static final String URL_GETEXAM_PAPERID = "refFileData.examinationPaperId";
		public static final String URL_GETEXAM_PAPERNUM = "refFileData.examinationPaperNum";

		public static final String URL_GETEXAM_RESULT = "/mlearning/RsSrvAction!examinationResult.action";
		public static final String URL_GETEXAM_RESULT_USERID = "recordingData.userId";
		public static final String URL_GETEXAM_RESULT_PAPERID = "recordingData.examinationPaperId";
		public static final String URL_GETEXAM_RESULT_PAPERNUM = "recordingData.examinationPaperNum";
		public static final String URL_GETEXAM_RESULT_COUNTER = "recordingData.counter";

		public static final String URL_SUBMITEXAM = "/mlearning/RsSrvAction!submitExamRecording.action";
		public static final String URL_SUBMITEXAM_JSON = "jsonStr";
		public static final String URL_SUBMITEXAM_USERID = "authUserData.id";
		
		public static final String URL_GETRECORD = "/mlearning/RsSrvAction!examinationHistory.action";
		public static final String URL_GETRECORD_USERID = "recordingData.userId";
		public static final String URL_GETRECORD_PAGE = "pager.currentPage";
		public static final String URL_GETRECORD_PAGESIZE = "pager.pageSize";
		
		public static final String URL_DELETERECORD = "/mlearning/RsSrvAction!deleteUserExamAnswerRecodeing.action";
		public static final String URL_DELETERECORD_USERID = "recordingData.userId";
		public static final String URL_DELETERECORD_PAPERID = "recordingData.examinationPaperId";
		public static final String URL_DELETERECORD_PAPERNUM = "recordingData.examinationPaperNum";
		public static final String URL_DELETERECORD_COUNTER = "recordingData.counter";
		
		public static final String URL_GETRECORD_DETAILS = "/mlearning/RsSrvAction!answerAnalyze.action";
		public static final String URL_GETRECORD_DETAILS_USERID = "recordingData.userId";
		public static final String URL_GETRECORD_DETAILS_PAPERID = "recordingData.examinationPaperId";
		public static final String URL_GETRECORD_DETAILS_PAPERNUM = "recordingData.examinationPaperNum";
		public static final String URL_GETRECORD_DETAILS_COUNTER = "recordingData.counter";
		
		public static final String URL_GETERROR = "/mlearning/RsSrvAction!topicErrorList.action";
		public static final String URL_GETERROR_USERID = "recordingData.userId";
		public static final String URL_GETERROR_PAGE = "pager.currentPage";
		public static final String URL_GETERROR_PAGESIZE = "pager.pageSize";
		
		public static final String URL_COLLECT = "/mlearning/RsSrvAction!examinationPaperCollect.action";
		public static final String URL_COLLECT_USERID = "examPapercollectData.userId";
		public static final String URL_COLLECT_PAPERID = "examPapercollectData.examinationPaperId";
		public static final String URL_COLLECT_PAPERNUM = "examPapercollectData.examinationPaperNum";
		
		public static final String URL_CANCELCOLLECT = "/mlearning/RsSrvAction!cancelExaminationPaperCollect.action";
		public static final String URL_CANCELCOLLECT_USERID = "examPapercollectData.userId";
		public static final String URL_CANCELCOLLECT_PAPERID = "examPapercollectData.examinationPaperId";
		public static final String URL_CANCELCOLLECT_PAPERNUM = "examPapercollectData.examinationPaperNum";
		
		public static final String URL_GETCOLLECTS = "/mlearning/RsSrvAction!queryExaminationPaperCollectList.action";
		public static final String URL_GETCOLLECTS_USERID = "examPapercollectData.userId";
		public static final String URL_GETCOLLECTS_PAGE = "pager.currentPage";
		public static final String URL_GETCOLLECTS_PAGESIZE = "pager.pageSize";
		
		public static final String URL_GETEXAMDENSERANK = "/mlearning/RsSrvAction!getExamDenseRank.action";
		public static final String URL_GETEXAMDENSERANK_PAPERID = "examScoreRecordData.examinationPaperId";
		public static final String URL_GETEXAMDENSERANK_PAPERNUM = "examScoreRecordData.examinationPaperNum";
		public static final String URL_GETEXAMDENSERANK_ISFIRSTSUBMIT = "isFirstSubmit";
		public static final String URL_GETEXAMDENSERANK_USERID = "examScoreRecordData.userId";
		public static final String URL_GETEXAMDENSERANK_COUNTER = "examScoreRecordData.counter";
		public static final String URL_GETEXAMDENSERANK_PAGE = "pager.currentPage";
		public static final String URL_GETEXAMDENSERANK_PAGESIZE = "pager.pageSize";
	}

}
