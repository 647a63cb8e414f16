/*
 * Base class of the Robolectric tests. Before each test it starts a new server and points
 * AbstractApi at it. After each test it stops the server and clears static singletons that would
 * otherwise carry over into the next test's application. The static helpers drive the main looper
 * by hand, since background threads post their results there, and read the texts a screen shows.
 */
package com.valteza;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.api.impl.AbstractApi;
import com.valteza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh replacement server per test, and helpers to wait for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		// Set before the test body runs, so every API call made during the test goes to this
		// server's host.
		AbstractApi.setHost(server.getHost());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Runs after every test, once the server has stopped, so the next test builds its ORMLite
		// helper, sync manager and current user afresh.
		resetStatics();
	}

	/** The app keeps some singletons in static fields; each test gets a new application, so they are dropped. */
	static void resetStatics() throws Exception {
		setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "helper", null);
		// instanceCount goes back to 0 together with helper, so the manager's count agrees with
		// the cleared helper.
		setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "instanceCount", 0);
		setStatic("com.valteza.comm.sync.SyncTaskManager", "instance", null);
		// A nested class is named with "$" for Class.forName.
		setStatic("com.valteza.service.impl.AbstractUserService$_UserService", "userBean", null);
	}

	private static void setStatic(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void waitFor(Callable<Boolean> condition) {
		// Allows 15 seconds before giving up with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				// The short sleep lets background threads make progress between idles.
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper for a while, letting background work finish. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and skips the final idle.
				return;
			}
		}
		// One last idle, so work posted during the final sleep still runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the caller reads them.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity that the app started, as an Intent. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The shown texts of a view tree, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not VISIBLE hides its whole subtree, so neither it nor its children are
		// listed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Texts come out depth first, a parent before its children, in
		// child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
