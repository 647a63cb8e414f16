/*
 * Opens the course download history from MainActivity's sliding menu after recording downloads for
 * the logged-in user on the stub server, then works the expandable list row by row. open or
 * openScreen must run first, because they set history and list, which every other helper reads.
 * Rows are found among the list's laid-out children by their texts, and each row's state label and
 * action button are read or clicked from there. Confirm dialogs are DialogActivity started for a
 * result and are answered with the same button codes as in CoinsTest.
 */
package com.valteza.course;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valteza.AppTestCase;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.DecryptActivity;
import com.valteza.activity.DialogActivity;
import com.valteza.activity.MainActivity;
import com.valteza.activity.VideoPlayActivity;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractResourceService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static com.valteza.course.CourseCentreTest.see;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download records of the sliding menu: download one, play it, delete it; download a whole group. */
public class DownloadHistoryTest extends AppTestCase {
	private ContainerActivity history;
	private ExpandableListView list;

	/**
	 * The first click on a row's action button downloads. Once the row shows downloaded, the same
	 * button plays the file through DecryptActivity.
	 */
	@Test
	public void downloadPlayAndDelete() throws Exception {
		open();
		assertTrue(texts(list).contains("First Aid（1）"));
		action("CPR Steps").performClick();
		waitFor(() -> state("CPR Steps").equals("已下载"));
		assertEquals("未下载", state("Evacuation Drill"));

		action("CPR Steps").performClick();
		Intent decrypt = nextStarted();
		assertEquals(DecryptActivity.class.getName(), decrypt.getComponent().getClassName());
		File file = new File(decrypt.getStringExtra("path"));
		start(DecryptActivity.class, decrypt);
		Intent[] play = new Intent[1];
		waitFor(() -> (play[0] = nextStarted()) != null);
		assertEquals(VideoPlayActivity.class.getName(), play[0].getComponent().getClassName());
		// DecryptActivity hands the player a file at another path that holds the same bytes as the
		// download.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(play[0].getData().getPath()).toPath()));
		VideoPlayActivity video = start(VideoPlayActivity.class, play[0]);
		assertEquals(play[0].getData().toString(), shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoURIString());

		TextView edit = history.findViewById(R.id.tv_book_history_edit);
		// Edit mode shows a check box on each row, and the count label follows the boxes that are
		// ticked.
		edit.performClick();
		settle(50);
		row("CPR Steps").findViewById(R.id.course_cb_child).performClick();
		see(history, "已选择1个");
		history.findViewById(R.id.tv_book_delete).performClick();
		// Code 0 confirms: the row goes back to not downloaded, the file is removed and the screen
		// leaves edit mode.
		answer("您确定要删除选中的课件吗？", 0);
		waitFor(() -> state("CPR Steps").equals("未下载"));
		assertFalse(file.exists());
		assertEquals("编辑", edit.getText().toString());
	}

	@Test
	public void downloadAllAsksAndTakesTheWholeGroup() {
		open();
		// Code 2 declines, so the group is still not downloaded on the second pass, where code 0
		// starts both of its downloads.
		for (int button : new int[] { 2, 0 }) {
			assertEquals("未下载", state("Evacuation Drill"));
			row("Fire Safety（2）").findViewById(R.id.course_btn_download_all).performClick();
			answer("您确定要下载全部课件吗？", button);
			// The settle gives downloads started by the answer time to begin before the next state
			// check.
			settle(300);
		}
		waitFor(() -> state("Evacuation Drill").equals("已下载") && state("Fire Extinguisher Basics").equals("已下载"));
		// CPR Steps belongs to First Aid, so downloading the Fire Safety group leaves it alone.
		assertEquals("未下载", state("CPR Steps"));
	}

	/**
	 * With no records, the history shows its empty message. After a download is recorded,
	 * refreshing the fragment replaces that message with the group.
	 */
	@Test
	public void refreshAfterAnEmptyHistoryShowsTheList() {
		CourseCentreTest.login();
		openScreen();
		see(history, "您还没有下载任何课件");
		recordDown(203);
		((ProgressFragment) history.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).refresh();
		see(history, "First Aid（1）");
	}

	/** Three earlier downloads of the user (First Aid: 203; Fire Safety: 201, 202), then the screen as the menu opens it. */
	private void open() {
		// Groups are expanded only after the adapter holds both, and rows are looked for only once
		// their texts are shown.
		CourseCentreTest.login();
		recordDown(201, 202, 203);
		openScreen();
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		list.expandGroup(0);
		list.expandGroup(1);
		see(history, "Fire Safety（2）");
		see(history, "Evacuation Drill");
	}

	/** Earlier downloads of the logged-in user, recorded on the server. */
	private static void recordDown(int... ids) {
		// Runs on its own thread like login, making one server call per id and waiting at most 15
		// seconds in all.
		Thread t = new Thread(() -> {
			for (int id : ids) {
				AbstractResourceService.newInstance(RuntimeEnvironment.getApplication()).recordDown(id);
			}
		});
		t.start();
		try {
			t.join(15000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The download records as the sliding menu opens them. */
	private void openScreen() {
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.shell_menu_course_history).performClick();
		history = start(ContainerActivity.class, nextStarted());
		list = history.findViewById(R.id.eplv_book_history);
	}

	/** Answers the confirm dialog that the screen opened with the button code. */
	private void answer(String content, int button) {
		// Reads the started dialog without waiting, so the click that opened it must have started
		// it synchronously.
		ShadowActivity.IntentForResult dialog = shadowOf(history).getNextStartedActivityForResult();
		assertEquals(DialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
		assertEquals(content, ((DialogActivity.dialogStringBean) dialog.intent.getSerializableExtra("dialogStringBean")).content);
		shadowOf(history).receiveResult(dialog.intent, 2001, new Intent().putExtra("returnButton", button));
	}

	private View row(String text) {
		// Only rows that are currently laid out as children are searched, hence the settle. A
		// missing row fails with the texts that are there.
		settle(50);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + texts(list));
	}

	private View action(String name) {
		return row(name).findViewById(R.id.course_btn_child_action);
	}

	private String state(String name) {
		return ((TextView) row(name).findViewById(R.id.course_tv_child_state)).getText().toString();
	}
}
