/*
 * Drives VreadActivity, CreadActivity and ReadActivity under Robolectric to check reading an
 * issue: turning pages by buttons, seek bar and swipe, hotspots that open articles, the catalog's
 * scrolling and section lists, and walking through articles by number. Pages and articles load on
 * App.poolExecutor and appear on the main thread, so the tests wait on visible state through
 * Device.idleUntil. The shadow WebView only records the URLs it is given, so finishPage calls
 * onPageFinished on its client itself. The last test downloads the issue first and then reads it
 * offline from the download catalog.
 */
package com.galvavio.phone.paper.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.download.Task;
import com.galvavio.phone.paper.download.TaskQueryView;
import com.galvavio.phone.paper.view.widget.ScrollBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading an issue: the page reader, the catalog, the news list and the article, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private static final String ID = "20261216";
	/**
	 * The online base of the issue's article pages. Article targets are this base followed by
	 * nN.html.
	 */
	private static final String NEWS = "http://wireless.paper.example/aphone/" + ID + "/html/s/";

	@Before
	public void setUp() throws Exception {
		Device.reset();
		App.taskQueryView = new TaskQueryView(RuntimeEnvironment.getApplication());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean page(Activity vread, String number) throws InterruptedException {
		// Waits until page_vread_current_count shows number, the page counted from 1.
		return Device.idleUntil(() -> text(vread, R.id.page_vread_current_count).equals(number));
	}

	private static VreadActivity openReader(Intent intent) throws Exception {
		VreadActivity vread = Robolectric.buildActivity(VreadActivity.class, intent).setup().get();
		// A reader is returned only after its first page is shown.
		assertTrue(page(vread, "1"));
		return vread;
	}

	private static VreadActivity openReader() throws Exception {
		return openReader(new Intent(RuntimeEnvironment.getApplication(), VreadActivity.class).putExtra("id", ID));
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp and y stays at 100. Only x varies, so the gap in x alone
		// decides between a tap and a swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	/** A tap on the page shows its hotspots; they are the page view's children after the image. */
	private static HotspotImageView tapPage(Activity vread) {
		HotspotImageView page = vread.findViewById(R.id.page_vread_content);
		// A move of 4 pixels still counts as a tap.
		touch(page, MotionEvent.ACTION_DOWN, 100);
		touch(page, MotionEvent.ACTION_UP, 104);
		return page;
	}

	/** The phone's part: the web view reports that the page it was given has finished. */
	private static String finishPage(ReadActivity read, String expected) throws Exception {
		WebView web = read.findViewById(R.id.page_read_webview);
		// Waits until the web view has been given a URL ending in expected, then reports that page
		// as finished to the web view's client.
		assertTrue(expected, Device.idleUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith(expected)));
		String url = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return url;
	}

	@Test
	public void readerTurnsPagesByButtonsBarAndSwipeAndStopsAtEnds() throws Exception {
		VreadActivity vread = openReader();
		assertEquals("第一版 要闻", text(vread, R.id.page_vread_version_name));
		assertEquals("3", text(vread, R.id.page_vread_total_count));
		// Previous on page 1 gives the first-page toast and stays where it is.
		vread.findViewById(R.id.page_vread_last).performClick();
		assertEquals("已经是最前一页", ShadowToast.getTextOfLatestToast());

		vread.findViewById(R.id.page_vread_next).performClick();
		assertTrue(page(vread, "2"));
		assertEquals("第二版 经济", text(vread, R.id.page_vread_version_name));

		SeekBar bar = vread.findViewById(R.id.page_vread_progress);
		// The drag is replayed by calling the listener around setProgress. Progress 2 lands on
		// page 3, so the bar counts from 0.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		bar.setProgress(2);
		seek.onStopTrackingTouch(bar);
		assertTrue(page(vread, "3"));
		vread.findViewById(R.id.page_vread_next).performClick();
		// Next on the last of the 3 pages gives the last-page toast.
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());

		HotspotImageView content = vread.findViewById(R.id.page_vread_content);
		// A swipe from x 50 to 250, moving right, goes back one page, from 3 to 2.
		touch(content, MotionEvent.ACTION_DOWN, 50);
		touch(content, MotionEvent.ACTION_UP, 250);
		assertTrue(page(vread, "2"));
	}

	@Test
	public void tapShowsHotspotsThatOpenArticlesAndFailedPageStaysPut() throws Exception {
		VreadActivity vread = openReader();
		HotspotImageView page = tapPage(vread);
		// After the image come two hotspots, children 1 and 2. Child 2 opens article n2.
		assertEquals(3, page.getChildCount());
		assertEquals(View.VISIBLE, page.getChildAt(2).getVisibility());
		page.getChildAt(2).performClick();
		Intent read = shadowOf(vread).getNextStartedActivity();
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(NEWS + "n2.html", read.getStringExtra("target"));
		// Even with its activity cleared by setActivity(null), the hotspot still starts the
		// article from vread.
		page.setActivity(null);
		page.getChildAt(2).performClick();
		assertEquals(NEWS + "n2.html", shadowOf(vread).getNextStartedActivity().getStringExtra("target"));

		File image = new File(Device.data, ID + "/page/p2.png");
		byte[] bytes = Files.readAllBytes(image.toPath());
		// Without page 2's image, the next-page load fails. The failure toast shows and the
		// counter stays at 1, and the finally block writes the bytes back.
		image.delete();
		try {
			vread.findViewById(R.id.page_vread_next).performClick();
			assertTrue(Device.idleUntil(() -> ShadowToast.showedToast("加载数据失败，请您重试")));
			assertEquals("1", text(vread, R.id.page_vread_current_count));
		} finally {
			Files.write(image.toPath(), bytes);
		}
	}

	@Test
	public void swipeWaitsForFirstPageAndRecreatedReaderKeepsItsPage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VreadActivity.class).putExtra("id", ID);
		// page loads wait behind a held pool thread, so the first page is still loading once the
		// issue's data is shown; a swipe to the next page then is ignored, as during any load
		ThreadPoolExecutor pool = App.poolExecutor;
		CountDownLatch hold = new CountDownLatch(1);
		// A one-thread pool whose only thread is held by the latch task, so every page load queues
		// behind it.
		App.poolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ActivityController<VreadActivity> controller;
		VreadActivity vread;
		try {
			App.poolExecutor.execute(() -> {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			});
			controller = Robolectric.buildActivity(VreadActivity.class, intent).setup();
			vread = controller.get();
			// The catalog button shows once the issue data is in, while page 1 is still queued.
			assertTrue(Device.idleUntil(() -> vread.findViewById(R.id.page_vread_catalog).getVisibility() == View.VISIBLE));
			HotspotImageView content = vread.findViewById(R.id.page_vread_content);
			// A swipe from 250 to 50, moving left, which would otherwise go forward.
			touch(content, MotionEvent.ACTION_DOWN, 250);
			touch(content, MotionEvent.ACTION_UP, 50);
			hold.countDown();
			assertTrue(page(vread, "1"));
			// Page 1 arrives and is still shown after 300 ms more, so the swipe was dropped, not
			// deferred.
			Device.idleFor(300);
			assertEquals("1", text(vread, R.id.page_vread_current_count));
		} finally {
			// The latch is released again and the original pool put back even when an assertion
			// fails, so later tests never run on the held pool.
			hold.countDown();
			App.poolExecutor.shutdown();
			App.poolExecutor = pool;
		}

		vread.findViewById(R.id.page_vread_next).performClick();
		assertTrue(page(vread, "2"));
		// recreate() rebuilds the activity as a configuration change does. The new one must come
		// back on page 2 with its section name and catalog button.
		controller.recreate();
		VreadActivity again = controller.get();
		assertTrue(page(again, "2"));
		assertEquals("第二版 经济", text(again, R.id.page_vread_version_name));
		assertEquals(View.VISIBLE, again.findViewById(R.id.page_vread_catalog).getVisibility());
	}

	@Test
	public void catalogListsSectionsAndPagesAndOpensNewsListAndArticle() throws Exception {
		VreadActivity vread = openReader();
		vread.findViewById(R.id.page_vread_catalog).performClick();
		CreadActivity cread = Device.launchNext();
		assertEquals("2026-12-16", text(cread, R.id.page_cread_paper_date));
		LinearLayout content = cread.findViewById(R.id.page_cread_content_Layout);
		// Five section items, in the order of the issue's data.
		assertEquals(5, content.getChildCount());
		assertEquals("要闻", ((CreadContentItem) content.getChildAt(0)).getTitle().getText().toString());
		assertEquals("体育", ((CreadContentItem) content.getChildAt(3)).getTitle().getText().toString());

		// touching and releasing the list below its short content leaves it at the top
		View list = cread.findViewById(R.id.page_cread_scroll);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, list.getHeight() - 10, 0));
		assertEquals(0, content.getScrollY());

		ScrollBar bar = cread.findViewById(R.id.page_cread_bar);
		// Drawing the bar once lets it lay out its images before it is touched.
		bar.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
		// x lands just right of the cursor image. travel is the track height minus the thumb
		// height, so moving down by travel drags the thumb all the way and gives progress 1.
		int x = cread.getResources().getDrawable(R.drawable.page_cread_scroll_cursor).getIntrinsicWidth() + 10;
		int travel = cread.getResources().getDrawable(R.drawable.page_cread_scroll_bg).getIntrinsicHeight()
				- cread.getResources().getDrawable(R.drawable.page_cread_scroll_thumb).getIntrinsicHeight();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10 + travel, 0));
		// text is private and is read by reflection. At full progress it names the section of item
		// 3.
		Field text = ScrollBar.class.getDeclaredField("text");
		text.setAccessible(true);
		assertEquals(1f, bar.getProgress(), 0.001f);
		assertEquals("体育", text.get(bar));
		// Dragging the bar leaves the content at scroll 0, since its short list cannot scroll.
		assertEquals(0, content.getScrollY());

		// a tap on a section that jitters by two pixels still opens its news list
		View title = ((CreadContentItem) content.getChildAt(4)).getTitle();
		int[] at = new int[2];
		int[] top = new int[2];
		title.getLocationInWindow(at);
		list.getLocationInWindow(top);
		// The title's centre relative to the list's top, both taken in window coordinates.
		float y = at[1] - top[1] + title.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 10, y + 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, y + 2, 0));
		// The news list opens as a dialog, which may take an idle pass to appear.
		assertTrue(Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window.isShowing());
		ListView news = window.findViewById(R.id.page_cread_window_content);
		// This section has one article. Clicking it starts ReadActivity through the application
		// with target n5.
		assertEquals(1, news.getAdapter().getCount());
		shadowOf(news).populateItems();
		shadowOf(news).performItemClick(0);
		Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NEWS + "n5.html", read.getStringExtra("target"));
	}

	@Test
	public void articleWalksNewsByNumberAndShowsErrorPictureForMissingPage() throws Exception {
		VreadActivity vread = openReader();
		// Hotspot child 1 opens the first article.
		tapPage(vread).getChildAt(1).performClick();
		ReadActivity read = Device.launchNext();
		assertEquals(NEWS + "n1.html", finishPage(read, "n1.html"));
		// Article 1 of 2 in the first section.
		assertEquals("第一版 要闻", text(read, R.id.page_read_version_name));
		assertEquals("1", text(read, R.id.page_read_current_count));
		assertEquals("2", text(read, R.id.page_read_total_count));
		// Previous on the first article gives the first-article toast.
		read.findViewById(R.id.page_read_last).performClick();
		assertEquals("已经是最前一篇", ShadowToast.getTextOfLatestToast());

		read.findViewById(R.id.page_read_next).performClick();
		// The sleep only gives the pool thread time. The web view must still hold n1, because the
		// new URL reaches it on the main thread, which the sleep does not run.
		Thread.sleep(500);
		// the pool thread has picked the page by now; the web view gets it on the main thread
		assertTrue(shadowOf((WebView) read.findViewById(R.id.page_read_webview)).getLastLoadedUrl().endsWith("n1.html"));
		finishPage(read, "n2.html");
		assertEquals("2", text(read, R.id.page_read_current_count));

		File missing = new File(Device.data, ID + "/html/s/n3.html");
		byte[] bytes = Files.readAllBytes(missing.toPath());
		// With n3 deleted, the next article loads the asset error image. The header still shows
		// the same section name as page 2.
		missing.delete();
		try {
			read.findViewById(R.id.page_read_next).performClick();
			finishPage(read, "file:///android_asset/error.gif");
			assertEquals("第二版 经济", text(read, R.id.page_read_version_name));
		} finally {
			Files.write(missing.toPath(), bytes);
		}
		// n4 and n5 follow. n5 is in the third section and is the last article, so next then gives
		// the last-article toast.
		read.findViewById(R.id.page_read_next).performClick();
		finishPage(read, "n4.html");
		read.findViewById(R.id.page_read_next).performClick();
		finishPage(read, "n5.html");
		assertEquals("第三版 体育", text(read, R.id.page_read_version_name));
		read.findViewById(R.id.page_read_next).performClick();
		assertEquals("已经是最后一篇", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadedIssueIsReadFromItsFolderOffline() throws Exception {
		// Downloads the newest issue and waits for FINISHED before turning the network off.
		Device.mountSdCard(1L << 30);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Device.idleUntil(() -> text(main, R.id.page_newest_date).length() > 0));
		main.findViewById(R.id.page_newest_download).performClick();
		assertTrue(Device.idleUntil(() -> {
			Task task = TaskDriver.getInstance(main).findById(ID);
			return task != null && task.getStatus() == Task.FINISHED;
		}));
		Device.networkOff();

		Device.tap(main.findViewById(R.id.page_main_navigation_icon_download));
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.page_main_middle)).getDisplayedChild());
		View row = ((LinearLayout) main.findViewById(R.id.page_download_center)).getChildAt(0);
		// The finished row's read button opens the reader.
		row.findViewById(R.id.page_download_read).performClick();
		VreadActivity vread = Device.launchNext();
		assertTrue(page(vread, "1"));
		String folder = com.galvavio.phone.paper.download.TaskUtils.getDownloadCatalog(ID);

		tapPage(vread).getChildAt(1).performClick();
		ReadActivity read = Device.launchNext();
		// Offline, the article comes from the download folder as a file URL instead of from NEWS.
		assertEquals("file://" + folder + "/html/s/n1.html", finishPage(read, "n1.html"));

		vread.findViewById(R.id.page_vread_catalog).performClick();
		CreadActivity cread = Device.launchNext();
		((CreadContentItem) ((LinearLayout) cread.findViewById(R.id.page_cread_content_Layout)).getChildAt(1)).getTitle().performClick();
		ListView news = ShadowDialog.getLatestDialog().findViewById(R.id.page_cread_window_content);
		shadowOf(news).populateItems();
		shadowOf(news).performItemClick(1);
		read = Device.launchNext();
		assertEquals("file://" + folder + "/html/s/n2.html", finishPage(read, "n2.html"));
	}
}
