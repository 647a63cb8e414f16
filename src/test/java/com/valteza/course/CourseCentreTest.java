/*
 * Walks MainActivity's course centre against the seeded stub server by clicking views and reading
 * back every text in the window. Lists are found as the first shown ListView in the view tree, so
 * only one list may be visible when click or pullUp look for it. login, see, click, toEnd and
 * shownList are package helpers that the other course tests reuse. pullingUpLoadsTheNextPage
 * changes the server's seed through reflection before the first screen is built, so the extra rows
 * are there from the first request.
 */
package com.valteza.course;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.valteza.AppTestCase;
import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.CoursewareSearchActivity;
import com.valteza.activity.DecryptActivity;
import com.valteza.activity.MainActivity;
import com.valteza.activity.VideoPlayActivity;
import com.valteza.fragment.CoursewareDetailFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course centre of MainActivity: its three tabs, the courseware search and the paging by pulling up. */
public class CourseCentreTest extends AppTestCase {

	/**
	 * The choice tab lists only choice coursewares. The ranking tab lists them all in rank order
	 * with category captions. The category tab filters by category before a row opens its detail.
	 */
	@Test
	public void tabsOpenDetailAndSearch() {
		MainActivity main = start(MainActivity.class, new Intent());
		see(main, "Fire Extinguisher Basics");
		List<String> choice = texts(main.getWindow().getDecorView());
		assertTrue(choice.toString(), choice.contains("CPR Steps") && !choice.contains("Team Leadership"));
		assertFalse(choice.contains("Evacuation Drill"));

		main.findViewById(R.id.tv_range).performClick();
		see(main, "所属分类：First Aid");
		List<String> rank = texts(main.getWindow().getDecorView());
		// An absent title gives -1 and fails the 0 <= a check, so all three must be present, in
		// this order.
		int a = rank.indexOf("Fire Extinguisher Basics"), b = rank.indexOf("CPR Steps"), c = rank.indexOf("Evacuation Drill");
		assertTrue(rank.toString(), 0 <= a && a < b && b < c);
		assertTrue(rank.contains("所属分类：Fire Safety"));

		main.findViewById(R.id.tv_category).performClick();
		see(main, "Safety Training");
		click(main, "Safety Training");
		see(main, "Evacuation Drill");
		assertFalse(texts(main.getWindow().getDecorView()).contains("Team Leadership"));
		click(main, "Evacuation Drill");
		// The detail opens as ContainerActivity, which hosts CoursewareDetailFragment named by
		// class, with the courseware id in bundleExtra1; 202 belongs to Evacuation Drill.
		Intent detail = nextStarted();
		assertEquals(ContainerActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(CoursewareDetailFragment.class.getName(), detail.getStringExtra("className"));
		assertEquals(202, detail.getBundleExtra("bundleExtra1").getInt("coursewareId"));

		main.findViewById(R.id.coursewares_search).performClick();
		Intent search = nextStarted();
		assertEquals(CoursewareSearchActivity.class.getName(), search.getComponent().getClassName());
		CoursewareSearchActivity s = start(CoursewareSearchActivity.class, search);
		((EditText) s.findViewById(R.id.course_et_search)).setText("cpr");
		s.findViewById(R.id.course_btn_search).performClick();
		see(s, "CPR Steps");
		List<String> found = texts(s.getWindow().getDecorView());
		// The result-count line confirms that exactly one courseware matched.
		assertTrue(found.toString(), found.contains("共有1条搜索结果..."));
		((EditText) s.findViewById(R.id.course_et_search)).setText("handbook"); // only a book has it
		s.findViewById(R.id.course_btn_search).performClick();
		// A term that matches no courseware shows the empty-result view, and the earlier result is
		// gone.
		waitFor(() -> s.findViewById(R.id.tv_book_search_null).isShown());
		assertFalse(texts(s.getWindow().getDecorView()).contains("CPR Steps"));
	}

	@Test
	public void detailCollectCommentDownload() {
		// Logs in first so the actions are made as Demo User, whose name then shows on the
		// comment.
		login();
		MainActivity main = start(MainActivity.class, new Intent());
		see(main, "Fire Extinguisher Basics");
		click(main, "Fire Extinguisher Basics");
		ContainerActivity c = start(ContainerActivity.class, nextStarted());
		see(c, "所属分类：Fire Safety");
		assertTrue(texts(c.getWindow().getDecorView()).contains("下载次数：120次"));
		Button collect = c.findViewById(R.id.course_btn_collect);
		collect.performClick();
		// The label flips after each click, so each change is waited for before the next click.
		waitFor(() -> collect.getText().toString().equals("取消收藏"));
		collect.performClick();
		waitFor(() -> collect.getText().toString().equals("收藏"));

		((EditText) c.findViewById(R.id.course_et_comment)).setText("Clear steps");
		((RatingBar) c.findViewById(R.id.course_rb_grade)).setRating(4);
		c.findViewById(R.id.course_btn_comment_send).performClick();
		ListView list = shownList(c.getWindow().getDecorView());
		// The wrapped adapter leaves out the list's header and footer, so a count of 1 means the
		// one comment has arrived.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		// The comment row lies below the detail, so the list is scrolled to it before its texts
		// are read.
		toEnd(list);
		see(c, "Demo User");
		List<String> shown = texts(c.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Clear steps") && !shown.contains("暂无评论"));

		Button download = c.findViewById(R.id.course_btn_download);
		download.performClick();
		// The download button is relabelled to play once the file is on disk under the
		// courseware's name.
		waitFor(() -> download.getText().toString().equals("播放"));
		File file = new File(ValtezaConfig.getInstance().getCoursewareDownloadPath() + "Fire Extinguisher Basics.mp4");
		assertTrue(file.length() > 0);
		// A second click plays the file through DecryptActivity, which is given VideoPlayActivity
		// as its target and the file's path.
		download.performClick();
		Intent play = nextStarted();
		assertEquals(DecryptActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(VideoPlayActivity.class.getName(), play.getStringExtra("className"));
		assertEquals(file.getPath(), play.getStringExtra("path"));
	}

	/** Logs the seed's user in through the app's service, off the main thread. */
	static void login() {
		// The login runs on its own thread, keeping its blocking network call off the main looper.
		// join waits at most 15 seconds, and after that the test goes on whether or not the login
		// finished.
		Thread t = new Thread(() -> AbstractUserService.newInstance(RuntimeEnvironment.getApplication()).login("demo", "demo123"));
		t.start();
		try {
			t.join(15000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pullingUpLoadsTheNextPage() throws Exception {
		// Reflection reaches the stub server's private seed and its coursewares list, so that rows
		// can be added in place.
		Field f = StubServer.class.getDeclaredField("seed");
		f.setAccessible(true);
		Object seed = f.get(server);
		f = seed.getClass().getDeclaredField("coursewares");
		f.setAccessible(true);
		List<Object> list = (List<Object>) f.get(seed);
		for (int i = 1; i <= 8; i++) {
			// Gson reads this relaxed JSON leniently (unquoted names, single quotes). The nested
			// Courseware type is loaded by its binary name with a dollar sign. The ids 301 to 308
			// differ from the seeded ones such as 201 to 204.
			list.add(new Gson().fromJson("{id:" + (300 + i) + ",categoryId:11,sourceType:1,name:'Extra " + i + "',choice:true}",
					Class.forName(StubServer.class.getName() + "$Courseware")));
		}
		MainActivity main = start(MainActivity.class, new Intent());
		// 11 choice coursewares: a page of 10, then 1; the ranking asks for the top 10, then the top 20 (12).
		pullUp(main, 10, 11);
		main.findViewById(R.id.tv_range).performClick();
		pullUp(main, 10, 12);
	}

	/**
	 * Waits for the first page and scrolls to its end. It then reports an idle scroll state, which
	 * is what triggers the next load, and checks that the adapter reaches all rows with no id
	 * twice.
	 */
	private static void pullUp(Activity a, int first, int all) {
		ListView[] l = new ListView[1];
		// first + 2 counts the ListView's header and footer around the rows of the first page.
		waitFor(() -> (l[0] = shownList(a.getWindow().getDecorView())) != null && l[0].getCount() == first + 2);
		ListView list = l[0];
		Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		toEnd(list);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> adapter.getCount() == all);
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < all; i++) {
			ids.add(adapter.getItemId(i));
		}
		// A page loaded twice would repeat ids and leave the set smaller than all.
		assertEquals(all, ids.size());
	}

	static void toEnd(ListView list) {
		// With the header at 0 and the footer at getCount() - 1, position getCount() - 2 is the
		// last data row. Scrolling stops once that row is visible, or after 20 screenfuls, so a
		// list that does not move cannot loop forever.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 2; i++) {
			list.scrollListBy(list.getHeight());
		}
	}

	static void see(Activity a, String text) {
		try {
			// On timeout, the rethrow names the texts actually shown, which makes a failed wait
			// readable.
			waitFor(() -> texts(a.getWindow().getDecorView()).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(text + " not in " + texts(a.getWindow().getDecorView()));
		}
	}

	/** Taps the shown list row that holds the text. */
	static void click(Activity a, String text) {
		ListView list = shownList(a.getWindow().getDecorView());
		// The short settle lets the list lay out its rows, since clickFirstItemContainingText
		// searches the list's child views.
		settle(50);
		shadowOf(list).clickFirstItemContainingText(text);
	}

	static ListView shownList(View v) {
		// Searches depth-first and returns the first ListView that is shown, which takes its
		// ancestors' visibility into account, or null when there is none.
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = shownList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
