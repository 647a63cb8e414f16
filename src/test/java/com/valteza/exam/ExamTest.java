/*
 * Drives the exam screens through ContainerActivity instances built directly with Robolectric,
 * each hosting one fragment named in its intent, against the stub server with Demo User logged in
 * before every test. next takes the intent the app just started, checks the fragment class in it
 * and builds that activity, keeping the intent in last and the controller in shown. returnTo later
 * hands a finished activity's result back, so it must follow the next call that started that
 * activity. Views are found by their texts among the visible rows of AdapterViews, and each tap is
 * performItemClick followed by an idle main looper. The last tests call the exam service and
 * AnswerRecord directly to pin down grading, failure counts, dense-rank pages and sync-task
 * queries.
 */
package com.valteza.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.valteza.AppTestCase;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.api.bean.exam.ExamItemBean;
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.api.impl.AbstractApi;
import com.valteza.api.impl.AbstractExamApi;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.fragment.AnswerSheetFragment;
import com.valteza.fragment.ExamAnalysisFragment;
import com.valteza.fragment.ExamAnalysisSheetFragment;
import com.valteza.fragment.ExamCategoryFragment;
import com.valteza.fragment.ExamFragment;
import com.valteza.fragment.ExamResultFragment;
import com.valteza.fragment.ExamResultRankingFragment;
import com.valteza.fragment.ExamsFragment;
import com.valteza.mlearning.R;
import com.valteza.service.bean.exam.AnswerProfile;
import com.valteza.service.bean.exam.AnswerRecord;
import com.valteza.service.impl.AbstractExamService;
import com.valteza.service.impl.AbstractResourceService;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.service.synctask.paramBean.TaskInfo;
import com.valteza.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exams from MainActivity's exam section against the replacement server, then the rules they rest on. */
@Config(qualifiers = "w360dp-h900dp")
public class ExamTest extends AppTestCase {
	/**
	 * Set in login once the user is logged in; every direct service call in the tests relies on
	 * that login.
	 */
	private AbstractExamService service;
	/**
	 * The intent that next took last; returnTo answers it.
	 */
	private Intent last;
	/**
	 * Controller of the ContainerActivity that show built last, used for destroy and recreate.
	 */
	private ActivityController<ContainerActivity> shown;

	@Before
	public void login() throws Exception {
		// Logs in on another thread and waits without a time limit before the exam service is
		// fetched.
		Thread t = new Thread(() -> AbstractUserService.newInstance(RuntimeEnvironment.getApplication()).login("demo", "demo123"));
		t.start();
		t.join();
		service = AbstractExamService.newInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Seeds a new top category and pulls the list to refresh, so the list must fetch it again. The
	 * category, subcategory and paper list then open one after another, and the paper list shows
	 * only the papers of that category.
	 */
	@Test
	public void categoryTreeOpensPapers() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.shell_tab_exam).performClick();
		View root = root(main);
		waitFor(() -> texts(root).contains("Safety Training"));
		seed("categories", "{id:3,parentId:0,name:'Electrical'}");
		pull(root);
		waitFor(() -> texts(root).contains("Electrical"));
		click(root, "Safety Training");
		Activity sub = next(ExamCategoryFragment.class);
		waitFor(() -> shows(sub, "First Aid"));
		click(root(sub), "Fire Safety");
		Activity papers = next(ExamsFragment.class);
		waitFor(() -> shows(papers, "Fire Safety Test"));
		assertFalse(shows(papers, "急救 First Aid Quiz"));
	}

	@Test
	public void startDialogStartsTimerAndTimeUpOffersOnlySubmit() {
		Activity exam = startPaper(11, "Fire Safety Test");
		TextView time = exam.findViewById(R.id.tv_time);
		String[] left = { "10", "9", "1", "0" };
		// The elapsed times add up to 59.5 s, 61.5 s, 599.5 s and 601.5 s, each about a second
		// either side of a minute mark. So the label reads 10 just before the first minute ends, 9
		// just after, 1 half a second before ten minutes are up, and 0 once the time-up dialog has
		// opened.
		long[] after = { 59500, 2000, 538000, 2000 }; // ms; the display follows within a second
		for (int i = 0; i < 4; i++) {
			// No dialog may be showing during the run; on the last pass this check comes before
			// the clock reaches the end.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after[i]));
			assertEquals("距结束还有" + left[i] + "分", time.getText().toString());
		}
		Dialog over = ShadowDialog.getLatestDialog();
		assertTrue(texts(over.getWindow().getDecorView()).contains("考试时间到，请交卷！"));
		// The time-up dialog leaves submitting as the only choice: the positive button is
		// invisible and the neutral one is gone.
		assertEquals(View.INVISIBLE, over.findViewById(R.id.dialog_button_positive).getVisibility());
		assertEquals(View.GONE, over.findViewById(R.id.dialog_button_neutral).getVisibility());
		assertEquals("交卷", ((TextView) over.findViewById(R.id.dialog_button_negative)).getText().toString());
		over.findViewById(R.id.dialog_button_negative).performClick();
		waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

		// A paper without a time limit keeps its label and opens no dialog, however long the clock
		// runs.
		Activity untimed = startPaper(12, "急救 First Aid Quiz");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertEquals("无限时", ((TextView) untimed.findViewById(R.id.tv_time)).getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void answersCollectAndAnswerSheet() {
		Activity exam = startPaper(11, "Fire Safety Test");
		click(page(exam, 0, "electrical"), "Carbon dioxide");
		View multi = page(exam, 2, "triangle");
		for (String o : new String[] { "Heat", "Oxygen", "Fuel" })
			click(multi, o);
		// Options are stored as letters in the order they were picked, not sorted: Heat is A, Fuel
		// B and Oxygen C, picked Heat, Oxygen, Fuel.
		assertEquals("A,C,B", answer(1002));
		// Tapping a picked option again unpicks it; the drawables exam_xh and exam_xh2 tell a
		// picked number badge from an unpicked one.
		click(multi, "Oxygen");
		assertEquals(R.drawable.exam_xh, bg(item(multi, "Heat").findViewById(R.id.tv_no)));
		assertEquals(R.drawable.exam_xh2, bg(item(multi, "Oxygen").findViewById(R.id.tv_no)));
		click(multi, "Heat");
		click(multi, "Fuel");
		// Unpicking every option stores no answer at all rather than an empty one.
		assertNull(answer(1002));
		click(multi, "Fuel");
		click(multi, "Heat");
		click(page(exam, 3, "lift"), "False");
		// The list is in page order: topic 1004 is on page 1 and stays unanswered, and the
		// multiple choice now reads B,A by pick order.
		assertEquals(Arrays.asList("B", null, "B,A", "B"), Arrays.asList(answer(1001), answer(1004), answer(1002), answer(1003)));

		TextView collect = exam.findViewById(R.id.tv_collect);
		// Collecting is stored on the server: the collect list grows to one item and shrinks back
		// to none.
		collect.performClick();
		waitFor(() -> "取消收藏".equals(collect.getText().toString()));
		assertEquals(1, service.getCollects(1, 10).data.size());
		collect.performClick();
		waitFor(() -> "收藏".equals(collect.getText().toString()));
		assertEquals(0, service.getCollects(1, 10).data.size());

		exam.findViewById(R.id.tv_exam_sheet).performClick();
		Activity sheet = next(AnswerSheetFragment.class);
		waitFor(() -> item(root(sheet), "4") != null);
		StickyGridHeadersGridView grid = sheet.findViewById(com.valteza.api.R.id.gridview);
		List<String> heads = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getHeaderAt(i) != null)
				heads.addAll(texts(grid.getHeaderAt(i)));
		// The sheet's headers come out grouped by topic type, one per type.
		assertEquals(Arrays.asList("单选题", "多选题", "判断题"), heads);
		// Cell 2, the unanswered topic 1004, has exam_datika3, and the answered cells have
		// exam_datika1.
		int[] cells = { R.drawable.exam_datika1, R.drawable.exam_datika3, R.drawable.exam_datika1, R.drawable.exam_datika1 };
		for (int i = 0; i < 4; i++)
			assertEquals(cells[i], bg(cell(root(sheet), "" + (i + 1))));
		// Tapping a number finishes the sheet with a result that moves the exam's pager to that
		// topic.
		click(root(sheet), "2");
		returnTo(exam, sheet);
		waitFor(() -> "2/4".equals(((TextView) exam.findViewById(R.id.tv_topicNo)).getText().toString()));

		exam.findViewById(R.id.tv_exam_sheet).performClick();
		Activity sheet2 = next(AnswerSheetFragment.class);
		// Submitting from the sheet returns to the exam, which asks first because one topic is
		// open. The positive button only closes that dialog.
		sheet2.findViewById(R.id.btn_exams_sheet_submit).performClick();
		returnTo(exam, sheet2);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("还有1道题未做，是否确定提交卷？"));
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		assertFalse(confirm.isShowing());
	}

	@Test
	public void submitShowsResultRankingAndAnalysis() throws Exception {
		othersSubmit();
		Activity exam = startPaper(11, "Fire Safety Test");
		// Topic 1001 right, topic 1004 wrong, the multiple choice right in another order and the
		// true-false topic left open: 50 points, made of one right and one wrong single choice,
		// one right multiple choice and one wrong true-false.
		click(page(exam, 0, "electrical"), "Carbon dioxide");
		click(page(exam, 1, "P.A.S.S"), "Squeeze the handle");
		View multi = page(exam, 2, "triangle");
		for (String o : new String[] { "Oxygen", "Heat", "Fuel" })
			click(multi, o);
		exam.findViewById(R.id.btn_submit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("还有1道题未做，是否确定提交卷？"));
		// On this confirm dialog the negative button submits; the exam then finishes and opens its
		// result.
		confirm.findViewById(R.id.dialog_button_negative).performClick();
		waitFor(() -> exam.isFinishing());
		Activity result = next(ExamResultFragment.class);
		waitFor(() -> shows(result, "您的成绩：50分"));
		assertTrue(texts(root(result)).toString().contains("Fire Safety Test, 满分(100)"));
		assertTrue(texts(root(result)).toString().contains(
				"单选题, 正确：1道题, 错误：1道题, 多选题, 正确：1道题, 错误：0道题, 判断题, 正确：0道题, 错误：1道题"));

		result.findViewById(R.id.btn_ranking).performClick();
		Activity ranking = next(ExamResultRankingFragment.class);
		waitFor(() -> item(root(ranking), "Bob") != null);
		View mine = item(root(ranking), "Demo User");
		// Dense ranking: Bob alone is first with 100, while Demo User and Carl share second with
		// 50.
		assertEquals(Arrays.asList("2", "Demo User", "50分"), texts(mine));
		assertEquals(Arrays.asList("1", "Bob", "100分"), texts(item(root(ranking), "Bob")));
		assertEquals(Arrays.asList("2", "Carl", "50分"), texts(item(root(ranking), "Carl")));
		// Only the user's own rank is shown in orange.
		int orange = ranking.getResources().getColor(R.color.text_orange4);
		assertEquals(orange, ((TextView) mine.findViewById(R.id.tv_ranking)).getCurrentTextColor());
		assertFalse(orange == ((TextView) item(root(ranking), "Carl").findViewById(R.id.tv_ranking)).getCurrentTextColor());

		result.findViewById(R.id.btn_analysis).performClick();
		Activity sheet = next(ExamAnalysisSheetFragment.class);
		waitFor(() -> item(root(sheet), "4") != null);
		// In the analysis sheet, exam_datika2 marks topic 2, the wrong one, and exam_datika3 marks
		// topic 4, the open one.
		int[] cells = { R.drawable.exam_datika1, R.drawable.exam_datika2, R.drawable.exam_datika1, R.drawable.exam_datika3 };
		for (int i = 0; i < 4; i++)
			assertEquals(cells[i], bg(cell(root(sheet), "" + (i + 1))));
		click(root(sheet), "3");
		Activity analysis = next(ExamAnalysisFragment.class);
		waitFor(() -> "3/4".equals(((TextView) analysis.findViewById(R.id.tv_topicNo)).getText().toString()));
		View topic = page(analysis, 2, "triangle");
		// The analysis shows a right mark on each right option of the triangle topic and none on
		// Water.
		for (String o : new String[] { "Heat", "Fuel", "Oxygen", "Water" })
			assertEquals(o, o.equals("Water") ? View.GONE : View.VISIBLE,
					item(topic, o).findViewById(R.id.iv_right).getVisibility());
	}

	@Test
	public void unreachableServerAtSubmitQueuesBatchAndShowsLocalResult() {
		// With the server unreachable at submit time, the result is graded locally and the batch
		// waits. Opening a paper list once the server is back sends the batch.
		Activity exam = startPaper(11, "Fire Safety Test");
		click(page(exam, 0, "electrical"), "Carbon dioxide");
		click(page(exam, 1, "P.A.S.S"), "Pull the pin");
		AbstractApi.setHost("http://127.0.0.1:1");
		exam.findViewById(R.id.btn_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative).performClick();
		// Each poll also moves the main looper on 50 ms, so work the exam posts for later can run
		// while the test waits.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return exam.isFinishing();
		});
		Activity result = next(ExamResultFragment.class);
		waitFor(() -> "网络异常，金币添加失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shows(result, "您的成绩：50分"));
		assertFalse(result.findViewById(R.id.btn_ranking).isShown());

		AbstractApi.setHost(server.getHost());
		// The server has no record until the paper list opens with the host restored; the record
		// then counts the two open topics as failures.
		assertFalse(service.getExamRecord(101, 1, -1).resultCode == 0);
		Activity papers = open(ExamsFragment.class, ExamsFragment.getBundle(11));
		waitFor(() -> shows(papers, "Fire Safety Test"));
		ExamRecordResult record = service.getExamRecord(101, 1, -1);
		assertEquals(0, record.resultCode);
		assertEquals(2, record.failureNum);
	}

	/**
	 * Destroying the exam with its submit dialog open must not leave the swipe hint running, and
	 * after 6 s the hint is gone. A fresh paper then starts with all 4 topics open, and its own
	 * dialog works.
	 */
	@Test
	public void destroyedExamEndsSwipeHintAndFreesSubmitDialog() {
		Activity exam = startPaper(11, "Fire Safety Test");
		View hint = exam.findViewById(R.id.exam_huadong_anim);
		exam.findViewById(R.id.btn_submit).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shown.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, hint.getVisibility());
		startPaper(11, "Fire Safety Test").findViewById(R.id.btn_submit).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("还有4道题未做，是否确定提交卷？"));
	}

	@Test
	public void resultAsksForCoinOnceAndOnlyWithData() {
		for (Fragment f : new Fragment[] { ExamResultFragment.newFragment(null, (ExamRecordResult) null),
				ExamResultFragment.newFragment(101, 1, 1), ExamResultFragment.newFragment(null, 1),
				ExamResultFragment.newFragment(null, 1, true) })
			assertTrue(f instanceof ExamResultFragment);
		ExamResult paper = service.getExam(101, 1);
		AbstractApi.setHost("http://127.0.0.1:1");
		open(ExamResultFragment.class, ExamResultFragment.getBundle(101, 1, 1, true, false));
		settle(500);
		assertEquals(0, ShadowToast.shownToastCount());
		open(ExamResultFragment.class, ExamResultFragment.getBundle(paper, service.getNewAnswerbatches(101, 1), true));
		waitFor(() -> "网络异常，金币添加失败".equals(ShadowToast.getTextOfLatestToast()));
		shown.recreate();
		settle(500);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void gradingRules() {
		// Five topics of types 1, 2 and 3, the order in which the answer sheet heads them; topic 5
		// has no right answers.
		ExamItemBean exam = new Gson().fromJson("{data:[{id:1,topicType:1,rightAnswers:'B',score:20},"
				+ "{id:2,topicType:2,rightAnswers:'A,B,C',score:30},{id:3,topicType:1,rightAnswers:'A',score:30},"
				+ "{id:4,topicType:3,rightAnswers:'B',score:20},{id:5,topicType:2,score:5}]}", ExamItemBean.class);
		ExamItemBean.Topic multi = exam.data.get(1);
		// A multiple choice compares the sets of letters, ignoring order and spaces. A subset, a
		// superset, null or only separators count as wrong, and a topic with no right answers is
		// never right.
		assertTrue(AnswerRecord.isRight(multi, "C, A,B"));
		assertFalse(AnswerRecord.isRight(multi, "A,B"));
		assertFalse(AnswerRecord.isRight(multi, "A,B,C,D"));
		assertFalse(AnswerRecord.isRight(multi, null));
		assertFalse(AnswerRecord.isRight(multi, " , "));
		assertFalse(AnswerRecord.isRight(exam.data.get(4), "A"));

		// putDB is overridden to do nothing, so put works with no database behind the null
		// argument.
		AnswerRecord record = new AnswerRecord(null) {
			@Override
			public void putDB(int questionId, String answer) {
			}
		};
		record.put(1, "B");
		record.put(2, "B,C,A");
		record.put(3, "C");
		record.put(4, "B");
		// A blank answer clears the earlier B, so get returns null.
		record.put(4, " ");
		assertNull(record.get(4));
		AnswerProfile profile = record.getAnswerProfile(exam);
		assertEquals("[1, 2, 3]", Arrays.toString(profile.topicType));
		// Traced: topic 1 right (20) plus topic 2 right in another order (30) gives 50. Topic 3
		// has C against A, topic 4 was cleared and topic 5 has no answer.
		assertEquals(50, profile.results);
		int[] counts = { profile.rightCount.get(1), profile.wrongCount.get(1), profile.rightCount.get(2),
				profile.wrongCount.get(2), profile.rightCount.get(3), profile.wrongCount.get(3) };
		// Per type: single choice has 1 right (topic 1) and 1 wrong (3); multiple choice has 1
		// right (2) and 1 wrong (5, unanswered); true-false has 0 right and 1 wrong (4).
		assertEquals("[1, 1, 1, 1, 0, 1]", Arrays.toString(counts));
	}

	@Test
	public void recordFailuresAndRankingPages() throws Exception {
		int batch = service.getNewAnswerbatches(101, 1);
		AnswerRecord answers = service.getAnswerRecord(batch);
		answers.put(1002, "C,B,A");
		answers.put(1001, "A");
		int counter = service.submitExam(batch).counter;
		ExamRecordResult record = service.getExamRecord(101, 1, counter);
		// Topic 1002 is right in another order, 1001 is wrong and two topics are open, so 3 of the
		// 4 topics fail.
		assertEquals(4, record.totalNum);
		assertEquals(3, record.failureNum);

		othersSubmit();
		// With Bob and Carl added there are three ranked users. At two per page, page 2 holds one
		// row and is the last of two pages.
		ResultRankListResult second = service.getExamDenseRank(101, 1, counter, 2, 2);
		assertEquals(1, second.data.size());
		assertEquals("[2, 2, 2, 2]", Arrays.toString(new int[] { second.currentPage, second.startPage,
				second.endPage, second.totalPage }));
		// Page -1 returns the page that holds the user's own row. With one row per page, that is
		// Demo User alone, on one of three pages.
		ResultRankListResult mine = service.getExamDenseRank(101, 1, counter, -1, 1);
		assertEquals("Demo User", mine.data.get(0).userName);
		assertEquals(3, mine.totalPage);

		// deleteAnswerRecord takes the paper id and deletes all its local batches
		service.getNewAnswerbatches(101, 1);
		assertTrue(service.deleteAnswerRecord(101));
		assertEquals(0, service.getAllAnswerbatches(101, 1).length);
		// With every batch gone, a second delete finds nothing and returns false.
		assertFalse(service.deleteAnswerRecord(101));
	}

	@Test
	public void syncTasksOfTheTypesAskedFor() {
		BaseFragmentActivity a = start(BaseFragmentActivity.class, new Intent());
		AbstractResourceService.newInstance(a).download(201, 0, a.getCacheDir() + "/{resName}.mp4", "video");
		AbstractExamService tasks = AbstractExamService.newInstance(a);
		waitFor(() -> tasks.getSyncTaskInfo(TaskInfo.TYPE_RESOURCE).size() == 1);
		assertEquals("video", tasks.getSyncTaskInfo(TaskInfo.TYPE_APP, TaskInfo.TYPE_RESOURCE).get(1).name);
		assertEquals(0, tasks.getSyncTaskInfo(TaskInfo.TYPE_APP, TaskInfo.TYPE_USERBEHAVIOR).size());
	}

	// ---- helpers

	/** Users 2 (Bob, all right) and 3 (Carl, 50 points) have taken paper 101 before. */
	private void othersSubmit() throws Exception {
		// Bob's four answers are all right, while Carl answers only the first two, both right,
		// which scores 50. The second argument of submitExam is the id of the seeded user who
		// submits.
		seed("users", "{id:2,loginName:'bob',password:'x',name:'Bob'}");
		seed("users", "{id:3,loginName:'carl',password:'x',name:'Carl'}");
		String right = "{topicManageId:1001,answer:'B'},{topicManageId:1002,answer:'A,B,C'}";
		AbstractExamApi.getInstance().submitExam("{examinationPaperId:101,examinationPaperNum:1,data:[" + right
				+ ",{topicManageId:1003,answer:'B'},{topicManageId:1004,answer:'A'}]}", 2);
		AbstractExamApi.getInstance().submitExam("{examinationPaperId:101,examinationPaperNum:1,data:[" + right + "]}", 3);
	}

	/** Adds a row to a list of the server's seed. */
	@SuppressWarnings("unchecked")
	private void seed(String list, String json) throws Exception {
		// The row is parsed into the class of the list's first element, so the list must already
		// hold at least one row.
		Field f = StubServer.class.getDeclaredField("seed");
		f.setAccessible(true);
		Object seed = f.get(server);
		Field l = seed.getClass().getDeclaredField(list);
		l.setAccessible(true);
		List<Object> rows = (List<Object>) l.get(seed);
		rows.add(new Gson().fromJson(json, rows.get(0).getClass()));
	}

	private String answer(int topic) {
		// Reads the answer from the first local batch of paper 101, number 1.
		return service.getAnswerRecord(service.getAllAnswerbatches(101, 1)[0]).get(topic);
	}

	/** Opens the paper from its category's list and taps the start dialog's button. */
	private Activity startPaper(int category, String name) {
		// Waits for the start dialog by its text, then presses its negative button, which starts
		// the exam.
		Activity papers = open(ExamsFragment.class, ExamsFragment.getBundle(category));
		click(root(papers), name);
		Activity exam = next(ExamFragment.class);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("准备好了吗？点击开始考试后开始计时"));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_button_negative).performClick();
		// Robolectric reports the activity window as GONE, which keeps a Chronometer from ticking.
		root(exam).dispatchWindowVisibilityChanged(View.VISIBLE);
		return exam;
	}

	private Activity open(Class<?> fragment, Bundle args) {
		// Builds the intent with the same className and bundleExtra1 extras that the app puts on
		// ContainerActivity intents.
		return show(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
				.putExtra("className", fragment.getName()).putExtra("bundleExtra1", args));
	}

	/** Starts a ContainerActivity, keeping its controller in shown for destroy and recreate. */
	private Activity show(Intent intent) {
		// setup drives the activity through create, start and resume, so its fragment is shown
		// before the caller looks.
		return (shown = Robolectric.buildActivity(ContainerActivity.class, intent)).setup().get();
	}

	/** Starts the ContainerActivity the app started last, checking its fragment. */
	private Activity next(Class<?> fragment) {
		waitFor(() -> (last = nextStarted()) != null);
		// The fragment named in the app's intent must be the expected one; the intent is kept in
		// last for returnTo.
		assertEquals(fragment.getName(), last.getStringExtra("className"));
		return show(last);
	}

	/** Hands the result of the finished activity to the one that started it. */
	private void returnTo(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		// Answers with the intent that started done, so next must have been the last call that
		// started an activity.
		shadowOf(caller).receiveResult(last, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static boolean shows(Activity a, String text) {
		return texts(root(a)).contains(text);
	}

	/** The pager page that shows the topic, after paging to index. */
	private static View page(Activity a, int index, String content) {
		ViewPager pager = a.findViewById(com.valteza.api.R.id.viewPager);
		// Jumps to the page without animation, then picks the pager child that holds the topic's
		// text, since neighbouring pages are children too.
		pager.setCurrentItem(index, false);
		View[] found = new View[1];
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (texts(pager.getChildAt(i)).toString().contains(content))
					return (found[0] = pager.getChildAt(i)) != null;
			return false;
		});
		return found[0];
	}

	private static List<View> views(View v, List<View> out) {
		// Collects visible views depth-first; the whole subtree under a hidden or gone view is
		// skipped.
		if (v.getVisibility() == View.VISIBLE) {
			out.add(v);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The row or cell of a list or grid under root that shows text. */
	private static View item(View root, String text) {
		// A view counts as an item when its parent is an AdapterView; the first visible one whose
		// texts include text exactly is returned.
		for (View v : views(root, new ArrayList<>()))
			if (v.getParent() instanceof AdapterView && texts(v).contains(text))
				return v;
		return null;
	}

	private static void click(View root, String text) {
		waitFor(() -> item(root, text) != null);
		View v = item(root, text);
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		// Clicks with the view's own position and id, then idles the main looper so posted work
		// runs before the caller checks.
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View cell(View root, String no) {
		View v = item(root, no);
		// A number cell is either the TextView itself or a group whose first child shows the
		// number and carries the background.
		return v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0);
	}

	private static int bg(View v) {
		// Returns the resource id that Robolectric recorded when the background drawable was
		// created.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Pulls the shown list down far enough to refresh. */
	private static void pull(View root) {
		for (View v : views(root, new ArrayList<>()))
			if (v instanceof PullToRefreshListView) {
				// Sends a touch down at y 5, moves to 60 and then 700, and lifts at 700. Only the
				// first such list is pulled, and when there is none nothing happens.
				int[][] moves = { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 60 },
						{ MotionEvent.ACTION_MOVE, 700 }, { MotionEvent.ACTION_UP, 700 } };
				for (int[] m : moves)
					v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 5, m[1], 0));
				return;
			}
	}
}
