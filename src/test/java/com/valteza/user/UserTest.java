/*
 * Drives the start, login and feedback screens end to end under Robolectric, checking views,
 * toasts, started intents and the user service's state. Screens reached from the sliding menu go
 * through fromMenu, which returns the captured intent restarted as a ContainerActivity that hosts
 * the named fragment. Login and feedback wait on network replies, so their results are polled with
 * waitFor rather than asserted at once. Stopping the shared server makes the next request fail at
 * the network. rows reads the behaviour records written to the local database.
 */
package com.valteza.user;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valteza.AppTestCase;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.activity.StartActivity;
import com.valteza.api.bean.feedback.FeedbackResult;
import com.valteza.comm.test.activity.DefaultTitleBar;
import com.valteza.fragment.FeedbackFragment;
import com.valteza.fragment.LoginFragment;
import com.valteza.fragment.MyFeedbackFragment;
import com.valteza.mlearning.R;
import com.valteza.service.UserService;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.bean.user.UserBehaviorBean;
import com.valteza.service.dao.UserBehaviorDao;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.tools.OpenActivityHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, login, feedback (and its pages of ten) and the service phone. */
public class UserTest extends AppTestCase {

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens an entry of MainActivity's sliding menu and starts the screen it asks for. */
	static ContainerActivity fromMenu(MainActivity main, int id, Class<?> fragment) {
		((DefaultTitleBar) main.getSystemService("titlebar_service")).getBackBtn().performClick();
		// The title bar's back button must leave the sliding menu showing before a menu entry can
		// be clicked.
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(id).performClick();
		// The menu click only launches ContainerActivity. The fragment to show travels in its
		// "className" extra, which is checked here and then used to start the screen.
		Intent i = nextStarted();
		assertEquals(fragment.getName(), i.getStringExtra("className"));
		return start(ContainerActivity.class, i);
	}

	/**
	 * Turns every row that queryForDB(1, 100) returns into "behavior:content:userId", such as
	 * "0:<appUpdate text>:-1", so a whole log can be compared with one list.
	 */
	static List<String> rows(Activity a) {
		List<String> out = new ArrayList<String>();
		for (UserBehaviorBean b : new UserBehaviorDao(a).queryForDB(1, 100)) {
			out.add(b.behavior + ":" + b.content + ":" + b.userId);
		}
		return out;
	}

	@Test
	public void startShowsAnImageLogsInstallStartAndUpgradeThenOpensMain() {
		StartActivity s = start(StartActivity.class, new Intent());
		// The drawable's resource id shows which start picture was set, and any of the six is
		// accepted.
		int img = shadowOf(((ImageView) s.findViewById(R.id.start_img)).getDrawable()).getCreatedFromResId();
		assertTrue(Arrays.asList(R.drawable.start_img01, R.drawable.start_img02, R.drawable.start_img03,
				R.drawable.start_img04, R.drawable.start_img05, R.drawable.start_img06).contains(img));
		// A one-element array lets the lambda keep the intent it polled. waitFor retries until the
		// start screen launches MainActivity.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(s.isFinishing());
		// After the first start, the stored app version equals the package's version code, which
		// is 1 here.
		assertEquals(1, OpenActivityHelper.getAppVersion(s));

		start(StartActivity.class, new Intent());
		// Raising versionCode to 3 between starts makes the third start an upgrade, after which
		// the stored version is 3.
		shadowOf(s.getPackageManager()).getInternalMutablePackageInfo(s.getPackageName()).versionCode = 3;
		start(StartActivity.class, new Intent());
		assertEquals(3, OpenActivityHelper.getAppVersion(s));
		String up = s.getString(R.string.appUpdate);
		// The three starts leave three rows: two with behaviour 0 and the appUpdate text, and one
		// with behaviour 1 and empty content, all with userId -1.
		assertEquals(Arrays.asList("0:" + up + ":-1", "1::-1", "0:" + up + ":-1"), rows(s));
	}

	@Test
	public void loginFromMenuRefusesWrongPasswordThenLogsInAndNotifies() {
		MainActivity main = start(MainActivity.class, new Intent());
		UserService users = AbstractUserService.newInstance(main);
		// The counter sits in an array so the anonymous observer can increment it, adding one for
		// each login notification.
		int[] heard = {0};
		users.registerLoginObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				heard[0]++;
			}
		});
		ContainerActivity login = fromMenu(main, R.id.shell_menu_login, LoginFragment.class);
		type(login, R.id.user_login_name, "demo");
		type(login, R.id.user_login_password, "demo12");
		login.findViewById(R.id.user_login_btn).performClick();
		// "demo12" is one character short of the password used below. The refusal arrives
		// asynchronously, so its toast is polled.
		waitFor(() -> "wrong login name or password".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login keeps the screen open, stores no user and notifies no observer.
		assertFalse(login.isFinishing());
		assertNull(users.getCurrentUser());
		assertEquals(0, heard[0]);

		type(login, R.id.user_login_password, "demo123");
		login.findViewById(R.id.user_login_btn).performClick();
		// A successful login finishes the screen with RESULT_OK. It also stores the user,
		// including the service phone from the login reply.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		UserBean u = users.getCurrentUser();
		assertEquals(1, u.userId);
		assertEquals("Demo User", u.name);
		assertEquals("01088886666", u.servicePhone);
		// Observers may be notified after the screen finishes, so the count is polled too.
		waitFor(() -> heard[0] > 0);
	}

	@Test
	public void loginRefusesEmptyFieldsAndReportsAFailedNetwork() {
		ContainerActivity login = start(ContainerActivity.class, new Intent()
				.putExtra("className", LoginFragment.class.getName()));
		// A name of only spaces counts as empty. This check runs before any request, so the toast
		// can be read straight away.
		type(login, R.id.user_login_name, " ");
		type(login, R.id.user_login_password, "x");
		login.findViewById(R.id.user_login_btn).performClick();
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_login_name, "demo");
		type(login, R.id.user_login_password, "");
		login.findViewById(R.id.user_login_btn).performClick();
		// The empty password is refused the same way, giving a second toast.
		assertEquals(2, ShadowToast.shownToastCount());

		// With the server stopped, the valid credentials fail at the network. The screen must show
		// the network toast, stay open and store no user.
		server.stop();
		type(login, R.id.user_login_password, "demo123");
		login.findViewById(R.id.user_login_btn).performClick();
		waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(AbstractUserService.newInstance(login).getCurrentUser());
	}

	@Test
	public void feedbackIsSubmittedThenListedUnderMyFeedbackAndThePhoneIsDialled() {
		MainActivity main = start(MainActivity.class, new Intent());
		// Logging in before opening the screen makes it show the user's phone, with "01088886666"
		// grouped 3-4-4 as "010 8888 6666".
		AbstractUserService.newInstance(main).login("demo", "demo123");
		ContainerActivity fb = fromMenu(main, R.id.shell_menu_feedback, FeedbackFragment.class);
		assertEquals("010 8888 6666", text(fb, R.id.tv_feedback_teleno));
		TabHost tabs = (TabHost) fb.findViewById(android.R.id.tabhost);
		assertEquals("提交反馈", tabs.getCurrentTabTag());
		assertTrue(fb.findViewById(R.id.user_feedback_content).isShown());
		assertFalse(fb.findViewById(R.id.listView).isShown());

		type(fb, R.id.user_feedback_content, "Please add subtitles");
		type(fb, R.id.user_feedback_contact, "demo@example.com");
		fb.findViewById(R.id.user_feedback_submit_btn).performClick();
		// Submitting switches to the "我的反馈" tab and reloads its list asynchronously, so both
		// conditions are polled together.
		waitFor(() -> "我的反馈".equals(tabs.getCurrentTabTag())
				&& texts(fb.findViewById(R.id.listView)).contains("Please add subtitles"));
		// A successful submit clears the form. The new item shows "暂无回复" while it has no reply.
		assertEquals("", text(fb, R.id.user_feedback_content));
		assertFalse(fb.findViewById(R.id.user_feedback_content).isShown());
		assertTrue(texts(fb.findViewById(R.id.listView)).contains("暂无回复"));

		// The phone button opens the dialer with ACTION_DIAL, which needs no call permission,
		// passing the unformatted number as a tel: URI.
		fb.findViewById(R.id.btn_feedback_teleno).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01088886666", dial.getDataString());
	}

	@Test
	public void feedbackRules() {
		// Nobody logged in: the default number; empty content is refused; a blank number only toasts.
		ContainerActivity fb = start(ContainerActivity.class, new Intent()
				.putExtra("className", FeedbackFragment.class.getName()));
		// With nobody logged in, the screen falls back to this number.
		assertEquals("400 1234 5678", text(fb, R.id.tv_feedback_teleno));
		type(fb, R.id.user_feedback_content, "  ");
		fb.findViewById(R.id.user_feedback_submit_btn).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		// A blank number only shows a toast and starts nothing, so nextStarted returns null.
		OpenActivityHelper.callServicePhone(" ", new Intent(Intent.ACTION_DIAL), fb);
		assertEquals("暂无客服电话", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		// A failed submit keeps the submit tab and the typed text, so the feedback can be sent
		// again.
		server.stop();
		type(fb, R.id.user_feedback_content, "lost");
		fb.findViewById(R.id.user_feedback_submit_btn).performClick();
		waitFor(() -> "反馈提交失败".equals(ShadowToast.getTextOfLatestToast()));
		TabHost tabs = (TabHost) fb.findViewById(android.R.id.tabhost);
		assertEquals("提交反馈", tabs.getCurrentTabTag());
		assertEquals("lost", text(fb, R.id.user_feedback_content));
	}

	@Test
	public void myFeedbackShowsPagesOfTenNewestFirst() {
		ContainerActivity fb = start(ContainerActivity.class, new Intent()
				.putExtra("className", FeedbackFragment.class.getName()));
		UserService users = AbstractUserService.newInstance(fb);
		users.login("demo", "demo123");
		// Eleven notes, "note 0" to "note 10", are one more than a page of ten.
		for (int k = 0; k < 11; k++)
			users.submitFeedback("note " + k, "");
		MyFeedbackFragment my = (MyFeedbackFragment) fb.getSupportFragmentManager().findFragmentByTag("我的反馈");
		my.onPullDownToRefresh(null);
		// ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are added.
		// Reading the wrapped adapter counts only the data rows.
		ListAdapter list = ((HeaderViewListAdapter) ((ListView) fb.findViewById(android.R.id.list)).getAdapter())
				.getWrappedAdapter();
		// Pulling down loads page one: ten items, newest first, so item 0 is "note 10".
		waitFor(() -> list.getCount() == 10);
		assertEquals("note 10", ((FeedbackResult.Item) list.getItem(0)).content);
		// Pulling up appends page two, which holds only "note 0", at index 10.
		my.onPullUpToRefresh(null);
		waitFor(() -> list.getCount() == 11);
		assertEquals("note 0", ((FeedbackResult.Item) list.getItem(10)).content);
		// A third pull-up finds nothing more. After 300 ms the count must still be 11, with
		// nothing repeated.
		my.onPullUpToRefresh(null);
		settle(300);
		assertEquals(11, list.getCount());
	}
}
