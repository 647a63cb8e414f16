/*
 * Drives the news detail screen under Robolectric, using AppTestCase's start, settle and waitFor
 * helpers. openNews starts NewDetailActivity with a news bean in its extras. tap finds the
 * emoticon page now scrolled into view through shownPage, clicks one cell and returns the reply
 * box's text so each step can be checked. The first test follows a comment from the empty-text
 * check, through the emoticon panel and the login screen started for a result, to the comment
 * list. The others check face paging, the delete key, and the image spans put over face codes.
 */
package com.valteza.store;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.valteza.AppTestCase;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.NewCommentActivity;
import com.valteza.activity.NewDetailActivity;
import com.valteza.api.bean.Time;
import com.valteza.api.bean.news.TitleBarItemListResult;
import com.valteza.fragment.LoginFragment;
import com.valteza.mlearning.R;
import com.valteza.tools.ExpressionUtil;
import com.valteza.tools.FaceTools;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news detail, its emoticon panel, a comment sent after login, and the comment list. */
public class NewsTest extends AppTestCase {

	/**
	 * Every test starts from this screen; the bean carries an id, title, body and creation time,
	 * and the first test checks the date text the screen derives from that time.
	 */
	private NewDetailActivity openNews() {
		TitleBarItemListResult.Data n = new TitleBarItemListResult.Data();
		n.id = 301;
		n.title = "Safety Month Starts";
		n.content = "All staff complete the fire safety course this month.";
		n.createTime = new Time();
		n.createTime.time = 1398945600000L;
		return start(NewDetailActivity.class, new Intent().putExtra(NewDetailActivity.NEWBEAN, n));
	}

	/** The emoticon page the panel shows. */
	private static GridView shownPage(NewDetailActivity a) {
		// Gives the pager time to lay out its pages before they are searched.
		settle(50);
		ViewPager pager = a.findViewById(R.id.face_viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A ViewPager also keeps neighbouring pages as children, so the shown page is the
			// child whose left edge equals the current scroll offset.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (GridView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	/** Taps a cell of the shown emoticon page and returns the reply text. */
	private static String tap(NewDetailActivity a, int cell) {
		GridView g = shownPage(a);
		// The cell index serves as both position and id; getChildAt returns null for a cell index
		// that is not laid out.
		g.performItemClick(g.getChildAt(cell), cell, cell);
		return ((EditText) a.findViewById(R.id.et_reply_content)).getText().toString();
	}

	@Test
	public void newsIsShownAndACommentSentAfterLoginIsListed() {
		NewDetailActivity a = openNews();
		assertTrue(texts(a.getWindow().getDecorView()).containsAll(List.of("Safety Month Starts", "2014.05.01",
				"All staff complete the fire safety course this month.")));
		ShadowActivity sa = shadowOf(a);
		// Sending with an empty reply only toasts, and no login request is started.
		a.findViewById(R.id.tv_comment_send).performClick();
		assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertNull(sa.getNextStartedActivityForResult());

		((EditText) a.findViewById(R.id.et_reply_content)).setText("Well done ");
		// With the panel open, cells 5 and 7 append f_static_005 and f_static_007; cell 17 is the
		// page's delete key and removes the whole last code, not just its last character.
		a.findViewById(R.id.iv_smile).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.face_view).getVisibility());
		tap(a, 5);
		assertEquals("Well done f_static_005f_static_007", tap(a, 7));
		assertEquals("Well done f_static_005", tap(a, 17));

		// A non-empty comment sent while logged out hides the panel and starts the login for a
		// result with request code 10001, hosted by ContainerActivity with LoginFragment as its
		// className extra.
		a.findViewById(R.id.tv_comment_send).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.face_view).getVisibility());
		ShadowActivity.IntentForResult login = sa.getNextStartedActivityForResult();
		assertEquals(10001, login.requestCode);
		assertEquals(LoginFragment.class.getName(), nextStarted().getStringExtra("className"));
		// The login intent is started by hand and its result is handed back, after which the
		// detail screen submits the comment and opens the comment list.
		ContainerActivity la = start(ContainerActivity.class, login.intent);
		((EditText) la.findViewById(R.id.user_login_name)).setText("demo");
		((EditText) la.findViewById(R.id.user_login_password)).setText("demo123");
		la.findViewById(R.id.user_login_btn).performClick();
		waitFor(la::isFinishing);
		sa.receiveResult(login.intent, shadowOf(la).getResultCode(), null);

		// A one-element array lets the lambda store the intent it polls for.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		assertEquals(NewCommentActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("评论提交成功", ShadowToast.getTextOfLatestToast());
		NewCommentActivity list = start(NewCommentActivity.class, next[0]);
		// The list loads from the server after the screen starts, so the test waits for the new
		// comment to appear.
		waitFor(() -> texts(list.getWindow().getDecorView()).contains("Well done f_static_005"));
		assertTrue(texts(list.getWindow().getDecorView()).contains("评论列表"));
	}

	/** FaceTools: 77 faces make 5 pages of 17 and a delete key; delete takes a whole face code or one character. */
	@Test
	public void facePagesAndDelete() {
		NewDetailActivity a = openNews();
		a.findViewById(R.id.iv_smile).performClick();
		ViewPager pager = a.findViewById(R.id.face_viewPager);
		// 77 faces at 17 per page make four full pages and a fifth with 9, so there are 5 pages;
		// each page adds a delete key, giving 18 cells on the first page and 10 on the last, whose
		// faces start at 4 × 17 = 68.
		assertEquals(5, pager.getAdapter().getCount());
		GridView g = shownPage(a);
		assertEquals(18, g.getAdapter().getCount());
		assertEquals("f_static_016", g.getChildAt(16).getTag());
		assertEquals("delete", g.getChildAt(17).getTag());
		pager.setCurrentItem(4, false);
		g = shownPage(a);
		assertEquals(10, g.getAdapter().getCount());
		assertEquals("f_static_068", g.getChildAt(0).getTag());
		assertEquals("f_static_076", g.getChildAt(8).getTag());

		EditText et = a.findViewById(R.id.et_reply_content);
		// Each pair is the text before and after cell 9, the last page's delete key. A trailing
		// valid face code goes whole ("abf_static_012" to "ab"). Text ending in a plain character,
		// in a code with a letter among its digits, or in a code cut short loses one character.
		// Empty text stays empty.
		String[][] cases = { { "abf_static_012", "ab" }, { "ab", "a" }, { "f_static_012x", "f_static_012" },
				{ "xf_static_0a2", "xf_static_0a" }, { "f_static_01", "f_static_0" }, { "", "" } };
		for (String[] c : cases) {
			et.setText(c[0]);
			assertEquals(c[0], c[1], tap(a, 9));
		}
		// After the loop the box is empty; cell 7 of the last page is face 68 + 7 = 75, and its 12
		// characters get one ImageSpan with the cursor placed after them.
		assertEquals("f_static_075", tap(a, 7));
		assertEquals(1, et.getText().getSpans(0, 12, ImageSpan.class).length);
		assertEquals(12, et.getSelectionStart());

		// The first back press only closes the open panel; the second one finishes the screen.
		a.findViewById(R.id.back).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.face_view).getVisibility());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}

	/** ExpressionUtil keeps the text and puts an image over each face code that names a drawable. */
	@Test
	public void expressionSpans() {
		NewDetailActivity a = openNews();
		String text = "hi f_static_012f_static_076 f_static_099 f_static_1234";
		Spanned s = ExpressionUtil.getExpressionString(a, text, FaceTools.zhengze);
		assertEquals(text, s.toString());
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		// Only the two adjacent codes get images, spanning 3 to 15 and 15 to 27 with no gap
		// between them; f_static_099 and f_static_1234 get none.
		assertEquals(2, spans.length);
		assertEquals(3, s.getSpanStart(spans[0]));
		assertEquals(15, s.getSpanEnd(spans[0]));
		assertEquals(15, s.getSpanStart(spans[1]));
		assertEquals(27, s.getSpanEnd(spans[1]));
	}
}
