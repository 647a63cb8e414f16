/*
 * Drives the gift store under Robolectric against the stub server. openStore opens the store from
 * MainActivity's sliding menu and waits until a category name is drawn. search goes from there to
 * the search screen and submits a key, and shown settles before collecting visible text. The tests
 * cover expanding a category and opening a gift once logged in, categories that arrive while the
 * fragment's view is detached, the result count and paging by a pull-up drag, the not-found view,
 * and retrying a page that failed because the server was stopped.
 */
package com.valteza.store;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valteza.AppTestCase;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.ExchangeStoreSearchActivity;
import com.valteza.activity.MainActivity;
import com.valteza.api.impl.AbstractApi;
import com.valteza.fragment.GiftDetailFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.stubserver.StubServer;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The gift store from the sliding menu, the gift detail, and the search with paging and its not-found view. */
public class StoreTest extends AppTestCase {

	/** The store as the sliding menu opens it, once its categories are shown. */
	private ContainerActivity openStore() {
		// The menu item only queues an intent; the store is started from that intent by hand.
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.shell_menu_gift_store).performClick();
		ContainerActivity store = start(ContainerActivity.class, nextStarted());
		// Categories come from the server after the screen opens, so the test waits for one of
		// them.
		waitFor(() -> texts(store.getWindow().getDecorView()).contains("数码 Digital"));
		return store;
	}

	private static List<String> shown(android.app.Activity a) {
		// Gives asynchronous loads and layout 100 ms before the visible text is read.
		settle(100);
		return texts(a.getWindow().getDecorView());
	}

	@Test
	public void storeShowsCategoriesWithTheirGiftsAndOpensAGift() throws Exception {
		ContainerActivity store = openStore();
		List<String> shown = shown(store);
		assertTrue(shown.toString(), shown.containsAll(List.of("兑换商城", "Stationery", "Daily Goods")));
		// Groups start collapsed, so no gift name is drawn until a group is expanded.
		assertFalse(shown.contains("Notebook A5"));

		ExpandableListView list = store.findViewById(R.id.eplv_book_history);
		// Clicking the first group's row expands it; its gifts and their coin prices appear while
		// the other groups stay closed.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shown = shown(store);
		assertTrue(shown.toString(), shown.containsAll(List.of("Notebook A5", "Gel Pen Set", "15金币",
				"Logo Mug Pen Holder", "Daily Goods")));
		assertFalse(shown.contains("Mug White"));

		// The login runs on its own thread and is joined, so the user is logged in before a gift
		// is opened.
		Thread login = new Thread(() -> AbstractUserService.newInstance(store).login("demo", "demo123"));
		login.start();
		login.join();
		// With the first group open, position 0 is its header, 1 its first gift and 2 its second,
		// so this opens the second gift's detail.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		Intent detail = nextStarted();
		assertEquals(GiftDetailFragment.class.getName(), detail.getStringExtra("className"));
		ContainerActivity gift = start(ContainerActivity.class, detail);
		waitFor(() -> texts(gift.getWindow().getDecorView()).contains("Gel Pen Set"));
		// The detail shows the gift's price next to the logged-in user's coins.
		assertTrue(shown(gift).containsAll(List.of("礼品详情", "所需金币：15", "我的金币：50", "Six colours")));
	}

	/** Categories that load while the store's view is gone (detached right after the network error view's tap) are shown when the view is made again. */
	@Test
	public void categoriesLoadedWhileTheViewIsGoneAreShownWhenItIsMadeAgain() {
		// With the server stopped, the first load fails and the network error view appears.
		server.stop();
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.shell_menu_gift_store).performClick();
		ContainerActivity store = start(ContainerActivity.class, nextStarted());
		View error = store.findViewById(R.id.comm_network_error_container);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// A new StubServer may have another host, so the API host is set again before the retry.
		server = StubServer.start();
		AbstractApi.setHost(server.getHost());
		error.performClick();
		FragmentManager fm = store.getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.fragment_container);
		// Detaching right after the tap destroys the fragment's view while the retried load runs;
		// settle lets the load finish with no view, and attaching builds the view again, which
		// must then show the loaded categories.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		settle(1000);
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		waitFor(() -> texts(store.getWindow().getDecorView()).contains("数码 Digital"));
	}

	/** The store's search button, then a search for key. */
	private ExchangeStoreSearchActivity search(String key) {
		ContainerActivity store = openStore();
		store.findViewById(R.id.coursewares_search).performClick();
		ExchangeStoreSearchActivity s = start(ExchangeStoreSearchActivity.class, nextStarted());
		((EditText) s.findViewById(R.id.store_search_key)).setText(key);
		s.findViewById(R.id.store_search_btn).performClick();
		return s;
	}

	/** The gifts the result list holds (headers and footer not counted). */
	private static int rows(ListView lv) {
		// getCount includes header and footer views, so both are subtracted.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Three strokes of a finger dragging the list up, each resting before it lifts (no fling). */
	private static void dragUp(View v) {
		for (int k = 0; k < 3; k++) {
			// Each stroke's times start 1000 ms after the previous stroke's, so the strokes never
			// overlap.
			long t = SystemClock.uptimeMillis() + k * 1000;
			float x = v.getWidth() / 2f, y = v.getHeight() - 10;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 30; i++) {
				// Each move goes up 20 px every 20 ms and stops 10 px from the top; in an 800 px
				// view the finger goes from 790 to 190.
				y = Math.max(10, y - 20);
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
			}
			// The finger lifts at 900 ms, 300 ms after the last move, so the lift carries no speed
			// and the list does not fling.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	@Test
	public void searchShowsCountAndLoadsTheNextPageOnPullUp() {
		ExchangeStoreSearchActivity s = search("mug");
		// The first page holds 10 of the 11 results.
		waitFor(() -> texts(s.getWindow().getDecorView()).contains("共有11条搜索结果..."));
		ListView lv = s.findViewById(android.R.id.list);
		assertEquals(10, rows(lv));
		assertTrue(shown(s).containsAll(List.of("Logo Mug Pen Holder", "Mug White", "30金币")));
		int first = lv.getHeaderViewsCount();
		// The first gift row sits after the headers; clicking it starts the detail with giftId 3
		// in the bundleExtra1 bundle.
		lv.performItemClick(lv.getChildAt(first), first, lv.getItemIdAtPosition(first));
		assertEquals(3, nextStarted().getBundleExtra("bundleExtra1").getInt("giftId"));

		dragUp(lv);
		// The pull-up loads the second page, which holds the last result.
		waitFor(() -> rows(lv) == 11);
		// Scrolling to the end brings the new row into view.
		lv.setSelection(lv.getCount() - 1);
		assertTrue(shown(s).contains("Mug Shaped USB Drive"));
	}

	@Test
	public void notFoundViewReturnsToTheStore() {
		ExchangeStoreSearchActivity s = search("zzz");
		String text = "你所搜的礼品没有找到，去兑换商城看看吧！";
		waitFor(() -> texts(s.getWindow().getDecorView()).contains(text));
		View notFound = s.findViewById(R.id.tv_book_search_null);
		// Tapping the not-found message finishes the search screen, which returns to the store.
		notFound.performClick();
		assertTrue(s.isFinishing());
	}

	/** more(): a page that failed to load leaves the page number and pull-up in force, so the next pull asks for it again. */
	@Test
	public void failedPageIsAskedForAgainOnTheNextPull() throws Exception {
		ExchangeStoreSearchActivity s = search("mug");
		waitFor(() -> texts(s.getWindow().getDecorView()).contains("共有11条搜索结果..."));
		ListView lv = s.findViewById(android.R.id.list);
		// Stopping the server makes the second page's request fail; after a second of settling the
		// list still has 10 rows.
		server.stop();
		dragUp(lv);
		settle(1000);
		assertEquals(10, rows(lv));

		server = StubServer.start();
		AbstractApi.setHost(server.getHost());
		// The list scrolls back to the top before the second drag, which asks for the same page
		// again, and this time it arrives.
		lv.setSelection(0);
		settle(100);
		dragUp(lv);
		waitFor(() -> rows(lv) == 11);
	}
}
