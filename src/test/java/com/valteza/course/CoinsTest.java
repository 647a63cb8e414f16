/*
 * Drives the video player and the book reader on Robolectric's paused main looper, moving its
 * clock forward to stand for minutes spent, then reads the coin total back through the coin
 * service. Each finished session starts DialogActivity for a result. answer checks that dialog's
 * text and feeds back a returnButton code, which decides whether the activity plays on or
 * finishes. The logged-in seed user starts at 50 coins, as 52 after the first two coins shows.
 * Without a login, or with the server unreachable, no coin dialog is started and the activity
 * finishes.
 */
package com.valteza.course;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.valteza.AppTestCase;
import com.valteza.ValtezaConfig;
import com.valteza.activity.DecryptActivity;
import com.valteza.activity.DialogActivity;
import com.valteza.activity.ReadBookActivity;
import com.valteza.activity.VideoPlayActivity;
import com.valteza.api.impl.AbstractApi;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractCoinService;
import com.valteza.service.impl.AbstractResourceService;
import com.valteza.tools.OpenActivityHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coins for minutes watched (VideoPlayActivity) and read (ReadBookActivity), and the dialog that reports them. */
public class CoinsTest extends AppTestCase {

	/**
	 * Button code 2 (negative, as dialogReturnsItsButtonCode shows) restarts the video, so its
	 * state is START again. Code 0 (positive) after the second session finishes the player.
	 */
	@Test
	public void watchingEarnsCoinsThenReplayAndExit() {
		CourseCentreTest.login();
		VideoPlayActivity v = start(VideoPlayActivity.class, new Intent().setData(Uri.parse("file:///v/a.mp4")));
		ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.videoView));
		// Every test that expects a count fires onPrepared by hand before moving the clock, so
		// playback counts as started.
		video.getOnPreparedListener().onPrepared(null);
		// 11 minutes gives 11 / 5 = 2 whole steps, so 2 coins, taking the total from 50 to 52.
		minutes(11);
		video.getOnCompletionListener().onCompletion(null);
		answer(v, "本次观看视频11分钟，恭喜您获得金币2个。", 2);
		assertEquals(52, coins());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The second session is counted from the restart: 5 minutes gives 1 coin, 53 in all.
		minutes(5);
		v.onBackPressed();
		answer(v, "本次观看视频5分钟，恭喜您获得金币1个。", 0);
		assertEquals(53, coins());
		assertTrue(v.isFinishing());
	}

	@Test
	public void coinStepsResumeAndNoNetwork() {
		CourseCentreTest.login();
		VideoPlayActivity v = start(VideoPlayActivity.class, new Intent().putExtra(VideoPlayActivity.PATH, "/v/a.mp4"));
		shadowOf((VideoView) v.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
		// One coin per 5 whole minutes, at most 10; each resume starts a new count.
		int[][] steps = { { 4, 0 }, { 5, 1 }, { 14, 2 }, { 60, 10 } };
		// Traced: 4 minutes gives 0, 5 gives 1, 14 gives 14 / 5 = 2, and 60 gives 12 capped to 10;
		// 0 + 1 + 2 + 10 = 13. Each pass answers with code 3 (the top cancel), after which the
		// player stays in use for the next pass.
		for (int[] step : steps) {
			minutes(step[0]);
			v.onBackPressed();
			// A pass that earns nothing has its own message, and only the 4-minute step produces
			// it.
			answer(v, step[1] == 0 ? "本次观看视频4分钟，观看时间不够，本次未获得金币。"
					: "本次观看视频" + step[0] + "分钟，恭喜您获得金币" + step[1] + "个。", 3);
		}
		assertEquals(50 + 13, coins());
		// Points the API at port 1 on the loopback address, where nothing is served here, so the
		// coin request fails.
		AbstractApi.setHost("http://127.0.0.1:1");
		minutes(6);
		v.onBackPressed();
		// On that failure the player shows a toast and finishes without starting a dialog for a
		// result.
		waitFor(() -> v.isFinishing());
		assertEquals("网络异常，金币添加失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(v).getNextStartedActivityForResult());
	}

	/**
	 * Needs no login: the loading dialog shown at start must close once the VideoView reports an
	 * error.
	 */
	@Test
	public void videoThatFailsToLoadDropsTheLoadingDialog() {
		VideoPlayActivity v = start(VideoPlayActivity.class, new Intent().putExtra(VideoPlayActivity.PATH, "/v/none.mp4"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf((VideoView) v.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The book travels through the sync-task download, then DecryptActivity, which hands
	 * ReadBookActivity a path. ReadBookActivity in turn starts the external reader for a result.
	 */
	@Test
	public void readingABookEarnsCoins() throws Exception {
		CourseCentreTest.login();
		// The book is fetched from its download path and saved as .epub, as the e-book section would.
		BaseFragmentActivity a = start(BaseFragmentActivity.class, new Intent());
		File book = new File(ValtezaConfig.getInstance().getCoursewareDownloadPath() + "Team Leadership.epub");
		AbstractResourceService.newInstance(a).download(204, 0, book.getParent() + "/{resName}.epub", "Team Leadership");
		SyncTaskHelper tasks = (SyncTaskHelper) a.getSystemService("synctask_service");
		// The download counts as done once the first sync task has reached the STOP state.
		waitFor(() -> !tasks.getAllSyncTaskInfo().isEmpty() && tasks.getAllSyncTaskInfo().get(0).state == SyncTask.State.STOP.getValue());
		assertTrue(book.length() > 0);
		OpenActivityHelper.readBook(a, "Team Leadership", book.getPath());
		start(DecryptActivity.class, nextStarted());
		Intent[] read = new Intent[1];
		waitFor(() -> (read[0] = nextStarted()) != null);
		assertEquals(ReadBookActivity.class.getName(), read[0].getComponent().getClassName());
		ReadBookActivity r = start(ReadBookActivity.class, read[0]);
		ShadowActivity.IntentForResult reader = shadowOf(r).getNextStartedActivityForResult();
		assertEquals("org.geometerplus.android.fbreader.FBReader", reader.intent.getComponent().getClassName());
		// The reader gets a byte-for-byte copy of the download, under a file name that starts with
		// temp.
		assertArrayEquals(Files.readAllBytes(book.toPath()), Files.readAllBytes(new File(reader.intent.getData().getPath()).toPath()));
		assertTrue(reader.intent.getData().getPath().endsWith("tempTeam Leadership.epub"));
		minutes(17);
		// Coming back from the reader ends the session: 17 / 5 gives 3 coins, and code 1 (neutral)
		// finishes ReadBookActivity.
		shadowOf(r).receiveResult(reader.intent, Activity.RESULT_CANCELED, null);
		answer(r, "本次阅读小说17分钟，恭喜您获得金币3个。", 1);
		assertEquals(53, coins());
		assertTrue(r.isFinishing());
	}

	/**
	 * With nobody logged in, the player and the reader finish on leaving and start no coin dialog.
	 */
	@Test
	public void withNobodyLoggedInThePlayerAndTheReaderClose() {
		VideoPlayActivity v = start(VideoPlayActivity.class, new Intent().setData(Uri.parse("file:///v/a.mp4")));
		shadowOf((VideoView) v.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
		minutes(6);
		v.onBackPressed();
		assertTrue(v.isFinishing());

		ReadBookActivity r = start(ReadBookActivity.class, new Intent().setData(Uri.parse("file:///b/a.epub")));
		minutes(6);
		shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(r.isFinishing());
		assertNull(shadowOf(r).getNextStartedActivityForResult());
	}

	/**
	 * Each case uses a fresh DialogActivity, and the blank neutral label keeps that button hidden.
	 * Codes: positive 0, negative 2, top cancel 3, back 4, and neutral 1 once it has a label.
	 * Every way out finishes with result code 2001.
	 */
	@Test
	public void dialogReturnsItsButtonCode() {
		DialogActivity.dialogStringBean bean = new DialogActivity.dialogStringBean();
		bean.positive = "p";
		bean.neutral = "";
		bean.negative = "n";
		int[] ids = { R.id.dialog_button_positive, R.id.dialog_button_negative, R.id.dialog_top_cance, 0 };
		int[] codes = { 0, 2, 3, 4 };
		for (int i = 0; i < ids.length; i++) {
			DialogActivity d = start(DialogActivity.class, new Intent().putExtra("dialogStringBean", bean));
			assertFalse(d.findViewById(R.id.dialog_button_neutral).isShown());
			if (ids[i] == 0) {
				d.onBackPressed();
			} else {
				d.findViewById(ids[i]).performClick();
			}
			assertTrue(d.isFinishing());
			assertEquals(2001, shadowOf(d).getResultCode());
			assertEquals(codes[i], shadowOf(d).getResultIntent().getIntExtra("returnButton", -1));
		}
		bean.neutral = "ok";
		DialogActivity d = start(DialogActivity.class, new Intent().putExtra("dialogStringBean", bean));
		d.findViewById(R.id.dialog_button_neutral).performClick();
		assertEquals(1, shadowOf(d).getResultIntent().getIntExtra("returnButton", -1));
	}

	private static void minutes(int m) {
		// Runs main-looper tasks while moving the paused clock forward, so timers the activities
		// post measure these minutes without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(m));
	}

	private static int coins() {
		return AbstractCoinService.newInstance(RuntimeEnvironment.getApplication()).getTotalCountsOfCoin();
	}

	/** Waits for the coin dialog, checks its text and answers it with the button code. */
	private static void answer(Activity a, String content, int button) {
		// The dialog may be started on a later turn, so it is waited for. Its result is then
		// delivered with 2001, the code DialogActivity finishes with, as
		// dialogReturnsItsButtonCode checks.
		ShadowActivity.IntentForResult[] d = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (d[0] = shadowOf(a).getNextStartedActivityForResult()) != null
				&& d[0].intent.getComponent().getClassName().equals(DialogActivity.class.getName()));
		assertEquals(content, ((DialogActivity.dialogStringBean) d[0].intent.getSerializableExtra("dialogStringBean")).content);
		shadowOf(a).receiveResult(d[0].intent, 2001, new Intent().putExtra("returnButton", button));
	}
}
