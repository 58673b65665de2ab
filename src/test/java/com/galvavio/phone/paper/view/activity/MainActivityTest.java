/*
 * Opens MainActivity under Robolectric and checks the newest and history tabs against the server
 * data that Device holds: dates, cover, reader launches, the error panel, history rows of three
 * issues and the refresh button. Each test resets Device and installs a fresh TaskQueryView, which
 * MainActivity reads through App. Tests change server data with Device.edit, which returns the
 * previous content. That content is written back in a finally block, so later tests see the
 * original files.
 */
package com.galvavio.phone.paper.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.MainPageData;
import com.galvavio.phone.paper.download.TaskQueryView;
import com.galvavio.phone.paper.view.widget.DelayImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen's newest and history tabs and their refresh, against the news server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		App.taskQueryView = new TaskQueryView(RuntimeEnvironment.getApplication());
	}

	private void openNewest() throws Exception {
		// Launched without extras, the activity opens on the newest tab. Waiting for a date means
		// the issue data has been applied.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idleUntil(() -> text(R.id.page_newest_date).length() > 0);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private View row(int index, int id) {
		// Each history row holds up to three issues. index picks the row and id picks a slot's
		// view.
		LinearLayout rows = main.findViewById(R.id.page_history_center);
		return rows.getChildAt(index).findViewById(id);
	}

	private String date(int index, int id) {
		return ((TextView) row(index, id)).getText().toString();
	}

	@Test
	public void newestShowsDateCoverAndOpensReader() throws Exception {
		openNewest();
		assertEquals("2026-12-16", text(R.id.page_newest_date));
		DelayImageView cover = main.findViewById(R.id.page_newest_cover);
		// The cover loads asynchronously, so the test waits for its drawable.
		assertTrue(Device.idleUntil(() -> cover.getImageView().getDrawable() != null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.page_newest_download).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.global_network_error).getVisibility());
		main.findViewById(R.id.page_newest_read).performClick();
		// The read button starts VreadActivity with the issue id as its id extra.
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(VreadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("20261216", read.getStringExtra("id"));
	}

	@Test
	public void offlineNewestShowsTheIssueLoadedBefore() throws Exception {
		Device.mountSdCard(1L << 30);
		// The first launch runs online with a card mounted. The second runs offline and must still
		// show the same issue, without the error panel.
		openNewest();
		Device.networkOff();
		openNewest();
		assertEquals("2026-12-16", text(R.id.page_newest_date));
		assertEquals(View.GONE, main.findViewById(R.id.global_network_error).getVisibility());
	}

	@Test
	public void newestShowsErrorPanelWhenServerFails() throws Exception {
		String url = MainPageData.URL;
		// MainPageData.URL is static, so it is pointed at a missing file and restored in finally.
		// This keeps the failing address out of other tests.
		MainPageData.URL = "http://wireless.paper.example/aphone/missing.json";
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(Device.idleUntil(() -> main.findViewById(R.id.global_network_error).getVisibility() == View.VISIBLE));
			// When the load fails, the error panel shows and page_newest_correct stays hidden.
			assertEquals(View.GONE, main.findViewById(R.id.page_newest_correct).getVisibility());
		} finally {
			MainPageData.URL = url;
		}
	}

	@Test
	public void historyFillsRowsOfThreeInOrderAndRowOpensReader() throws Exception {
		openNewest();
		Device.tap(main.findViewById(R.id.page_main_navigation_icon_history));
		// no refresh while the first load runs, so it cannot start a second one
		View refresh = main.findViewById(R.id.page_main_title_icon_refresh);
		assertEquals(View.INVISIBLE, refresh.getVisibility());
		assertTrue(Device.idleUntil(() -> date(1, R.id.page_history_center_icon_date_one).length() > 0));
		assertEquals(View.VISIBLE, refresh.getVisibility());
		// Slots fill newest first. Row 0 holds PAST and the two issues before it. Row 1 has a
		// single issue, so its second slot is INVISIBLE.
		assertEquals("2026-12-15", date(0, R.id.page_history_center_icon_date_one));
		assertEquals("2026-12-13", date(0, R.id.page_history_center_icon_date_three));
		assertEquals("2026-12-12", date(1, R.id.page_history_center_icon_date_one));
		assertEquals(View.INVISIBLE, row(1, R.id.page_history_center_icon_date_two).getVisibility());
		// The read button in slot two of row 0 opens the second issue in the history list.
		row(0, R.id.page_history_center_icon_read_two).performClick();
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals("20261214", read.getStringExtra("id"));

		ViewFlipper pages = main.findViewById(R.id.page_main_middle);
		// The flipper shows child 2 for history and child 0 for newest.
		assertEquals(2, pages.getDisplayedChild());
		Device.tap(main.findViewById(R.id.page_main_navigation_icon_newest));
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void refreshReloadsOnlyWhenServerChanged() throws Exception {
		openNewest();
		// When the server data is unchanged, a refresh only shows the up-to-date toast, which
		// appears within the 300 ms wait.
		main.findViewById(R.id.page_main_title_icon_refresh).performClick();
		Device.idleFor(300);
		assertEquals("当前已是最新内容", ShadowToast.getTextOfLatestToast());

		String home = Device.read("home.json");
		// Putting the past issue's id and date in place of the newest makes the server data
		// differ. Refresh then reloads, and the shown date changes.
		String old = Device.edit("home.json", home.replace("20261216", "20261215").replace("2026-12-16", "2026-12-15"));
		try {
			main.findViewById(R.id.page_main_title_icon_refresh).performClick();
			assertTrue(Device.idleUntil(() -> text(R.id.page_newest_date).equals("2026-12-15")));
		} finally {
			Device.edit("home.json", old);
		}

		Device.tap(main.findViewById(R.id.page_main_navigation_icon_history));
		assertTrue(Device.idleUntil(() -> date(1, R.id.page_history_center_icon_date_one).length() > 0));
		String history = Device.read("history.json");
		// Cuts the history list at its final ", {" and closes the array, dropping the last entry.
		// After refresh, row 0 is full and row 1's first slot is INVISIBLE.
		old = Device.edit("history.json", history.substring(0, history.lastIndexOf(", {")) + "]}\n");
		try {
			main.findViewById(R.id.page_main_title_icon_refresh).performClick();
			assertTrue(Device.idleUntil(() -> date(0, R.id.page_history_center_icon_date_three).length() > 0));
			assertEquals(View.INVISIBLE, row(1, R.id.page_history_center_icon_date_one).getVisibility());
		} finally {
			Device.edit("history.json", old);
		}

		Device.networkOff();
		// Offline, refresh is refused at once with a toast, without any wait.
		main.findViewById(R.id.page_main_title_icon_refresh).performClick();
		assertEquals("请连接网络获取最新数据", ShadowToast.getTextOfLatestToast());
	}
}
