/*
 * Drives MainActivity under Robolectric to check issue downloads from start to end: starting them
 * from the newest page or a history row, pausing and resuming, resuming a record stored by an
 * earlier run, ControlScheduler's running slots, deleting rows, the hint dialog, and refusals for
 * card space, storage and network. Each test starts from Device.reset with a card of 1L << 30
 * bytes mounted. tearDown clears the slow line that startSlowNewest sets, so the throttle never
 * carries into the next test. Progress is read from the Task records that TaskDriver keeps and
 * from the TaskView rows of the download center. Unpacked files are compared byte for byte with
 * the issue folders under Device.data.
 */
package com.galvavio.phone.paper.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.download.Task;
import com.galvavio.phone.paper.download.TaskQueryView;
import com.galvavio.phone.paper.download.TaskUtils;

import com.galvavio.phone.paper.download.ControlScheduler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloading issues from the main screen's newest page and history rows, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String NEWEST = "20261216";
	private static final String PAST = "20261215";
	/**
	 * The past issue's zip address. zip() reads the exact bytes the app downloads from it, and
	 * records made by storeEarlier use it as their URL.
	 */
	private static final String ZIP = "http://wireless.paper.example/aphone/" + PAST + "/" + PAST + ".zip";

	/**
	 * Set by openMain. row and historyDownload read their views from it, so openMain must run
	 * before either of them.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		// A 1L << 30 byte card leaves room for every download here. The refusal test later
		// remounts only 10L << 20 bytes to reach the space check.
		Device.mountSdCard(1L << 30);
	}

	@After
	public void tearDown() throws Exception {
		// Returns the server to full speed, so a throttle set by startSlowNewest cannot slow a
		// later test.
		Device.server().setSlowLine(0);
	}

	private TaskDriver driver() {
		return TaskDriver.getInstance(RuntimeEnvironment.getApplication());
	}

	private MainActivity openMain(int page) throws Exception {
		// A fresh TaskQueryView is installed before each launch, so the activity never works with
		// the view built for an earlier launch in the same test.
		App.taskQueryView = new TaskQueryView(RuntimeEnvironment.getApplication());
		// currentPage chooses the tab the activity opens on. The tests pass NEWEST or DOWNLOAD.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("currentPage", page);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		if (page == MainActivity.NEWEST) {
			// The newest page fills its date asynchronously. Waiting for a non-empty date ensures
			// the issue data has arrived before a test clicks its download button.
			Device.idleUntil(() -> ((TextView) main.findViewById(R.id.page_newest_date)).getText().length() > 0);
		}
		return main;
	}

	private TaskView row(int index) {
		// Download rows are TaskView children of page_download_center, in the order their tasks
		// were started or stored. In these tests, NEWEST started first is row 0 and PAST is row 1.
		return (TaskView) ((LinearLayout) main.findViewById(R.id.page_download_center)).getChildAt(index);
	}

	private View historyDownload() throws Exception {
		// Switches to the history tab and waits until the first row shows a date. It then returns
		// that row's first download button, which belongs to PAST, the latest past issue.
		Device.tap(main.findViewById(R.id.page_main_navigation_icon_history));
		LinearLayout rows = main.findViewById(R.id.page_history_center);
		Device.idleUntil(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.page_history_center_icon_date_one)).getText().length() > 0);
		return rows.getChildAt(0).findViewById(R.id.page_history_center_icon_download_one);
	}

	/** Starts the newest issue's download on a slow line and waits until part of it has come. */
	private Task startSlowNewest(int millisPerKilobyte) throws Exception {
		// The throttle is in milliseconds per kilobyte. Waiting for more than 2048 finished bytes
		// proves the transfer is under way before the task is handed back.
		Device.server().setSlowLine(millisPerKilobyte);
		openMain(MainActivity.NEWEST);
		main.findViewById(R.id.page_newest_download).performClick();
		// The click adds the task as row 0 at once, so its data source can be read right after the
		// click without waiting.
		Task task = row(0).getDataSource();
		assertTrue(Device.idleUntil(() -> task.getFinishedSize() > 2048));
		return task;
	}

	private boolean finished(String id) {
		// Reads the stored record, not the row's Task. The result therefore reflects what
		// TaskDriver holds, and it is false before the record exists and after it is deleted.
		Task task = driver().findById(id);
		return task != null && task.getStatus() == Task.FINISHED;
	}

	private void assertUnpacked(String id) throws Exception {
		// One sample each from the json, page image and html folders. Matching bytes show that the
		// zip was extracted whole into the download catalog.
		for (String name : new String[] { "json/data.json", "json/page/p2.json", "page/p3.png", "html/s/n5.html" }) {
			byte[] served = Files.readAllBytes(new File(Device.data, id + "/" + name).toPath());
			assertArrayEquals(name, served, Files.readAllBytes(new File(TaskUtils.getDownloadCatalog(id), name).toPath()));
		}
	}

	private static byte[] zip() throws Exception {
		// Fetches the past issue's zip directly. The tests use its bytes as the partial file on
		// disk and as the body of the local servers.
		try (InputStream in = new URL(ZIP).openStream()) {
			return in.readAllBytes();
		}
	}

	/** An unfinished download of the past issue left from an earlier run, with part of it on disk. */
	private Task storeEarlier(String url, byte[] onDisk, long totalSize) throws Exception {
		// The partial file is written under the name the downloader gives files in progress, and
		// finishedSize equals its length. The row then shows onDisk.length over totalSize, so half
		// the zip shows as 50.0%.
		Task earlier = new Task();
		earlier.setId(PAST);
		earlier.setIssueDate("2026-12-15");
		earlier.setUrl(url);
		earlier.setCatalog(TaskUtils.getDownloadCatalog(PAST));
		earlier.setFileName(TaskUtils.getDownloadingFileName(url));
		earlier.setFinishedSize(onDisk.length);
		earlier.setTotalSize(totalSize);
		Files.write(new File(earlier.getCatalog(), earlier.getFileName()).toPath(), onDisk);
		driver().add(earlier);
		return earlier;
	}

	/** A server that answers every request with the whole body and 200, as one that ignores ranges does. */
	private static HttpServer serveWhole(byte[] body) throws Exception {
		// Port 0 lets the system choose a free loopback port. Callers build their URLs from
		// getAddress().getPort().
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			// Every request gets status 200 and the full length, whether or not it carries a Range
			// header. A resume that asked for the second half therefore receives the file from
			// byte 0.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		return http;
	}

	@Test
	public void downloadsFromNewestAndHistoryRowThenUnpacksAndNotifies() throws Exception {
		openMain(MainActivity.NEWEST);
		main.findViewById(R.id.page_newest_download).performClick();
		// Once a task exists for the newest issue, its download button is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.page_newest_download).getVisibility());
		assertEquals(NEWEST, row(0).getDataSource().getId());
		assertEquals(NEWEST + ".temp.zip", row(0).getDataSource().getFileName());
		// Checks the naming rule on its own: the last path segment followed by .temp.zip.
		assertEquals("zip.temp.zip", TaskUtils.getDownloadingFileName("http://wireless.paper.example/aphone/zip"));
		Device.tap(main.findViewById(R.id.page_main_navigation_icon_download));
		// Child 1 of the flipper is the download page.
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.page_main_middle)).getDisplayedChild());
		assertTrue(Device.idleUntil(() -> finished(NEWEST)));
		// The completion toast can come after the record turns FINISHED, so the test waits for the
		// toast before asserting it.
		Device.idleUntil(() -> ShadowToast.showedToast("2026-12-16报纸下载完成"));
		assertTrue(ShadowToast.showedToast("2026-12-16报纸下载完成"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.page_download_finshed_layout).getVisibility());
		assertTrue(App.taskQueryView.isFinished(NEWEST));
		assertUnpacked(NEWEST);

		View down = historyDownload();
		down.performClick();
		// A history button turns INVISIBLE, not GONE, so the row keeps its layout. The new task is
		// added as row 1, after NEWEST.
		assertEquals(View.INVISIBLE, down.getVisibility());
		assertEquals(PAST, row(1).getDataSource().getId());
		assertTrue(Device.idleUntil(() -> finished(PAST)));
		assertUnpacked(PAST);
	}

	@Test
	public void pausedDownloadGoesOnAndEarlierOneResumesFromDisk() throws Exception {
		// At 40 ms per kilobyte, the transfer is slow enough to pause partway through.
		Task task = startSlowNewest(40);
		View play = row(0).findViewById(R.id.page_download_pause);
		play.performClick();
		// The first 300 ms let the pause take hold and any chunk already in flight land. After
		// that, the size must not change over the next 300 ms.
		Device.idleFor(300);
		long stopped = task.getFinishedSize();
		Device.idleFor(300);
		assertEquals(stopped, task.getFinishedSize());
		assertTrue(stopped < task.getTotalSize());
		// The same button toggles, so a second click resumes the download.
		play.performClick();
		assertTrue(Device.idleUntil(() -> finished(NEWEST)));
		assertUnpacked(NEWEST);

		// an unfinished download left from an earlier run: half the zip is already on disk
		Device.server().setSlowLine(0);
		byte[] zip = zip();
		// Half the zip is on disk and totalSize is the full length. No running download is needed
		// for this record to be listed.
		storeEarlier(ZIP, Arrays.copyOf(zip, zip.length / 2), zip.length);

		// Reopening on the download tab lists the stored tasks: NEWEST first, then the earlier
		// PAST record as row 1.
		openMain(MainActivity.DOWNLOAD);
		assertEquals(PAST, row(1).getDataSource().getId());
		// Progress is finishedSize divided by totalSize, shown with one decimal, so half the zip
		// gives 50.0%.
		assertEquals("50.0%", ((TextView) row(1).findViewById(R.id.page_download_progress)).getText().toString());
		// Play on a stored unfinished row resumes it from the size already on disk.
		row(1).findViewById(R.id.page_download_pause).performClick();
		assertTrue(Device.idleUntil(() -> finished(PAST)));
		// After resuming, the stored total must still be the whole zip, not the half that
		// remained.
		assertEquals(zip.length, driver().findById(PAST).getTotalSize());
		assertUnpacked(PAST);
	}

	@Test
	public void resumeStartsOverWhenServerIgnoresRangeAndDamagedZipFails() throws Exception {
		byte[] zip = zip();
		HttpServer whole = serveWhole(zip);
		try {
			String url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/" + PAST + ".zip";
			storeEarlier(url, Arrays.copyOf(zip, zip.length / 2), zip.length);
			openMain(MainActivity.DOWNLOAD);
			// This record is the only task, so it is row 0.
			row(0).findViewById(R.id.page_download_pause).performClick();
			assertTrue(Device.idleUntil(() -> finished(PAST)));
			// A full total and exact unpacked files show that the downloader started over.
			// Appending the whole body after the half already on disk would have broken the zip.
			assertEquals(zip.length, driver().findById(PAST).getTotalSize());
			assertUnpacked(PAST);
		} finally {
			// stop(0) closes the server at once, so the port is freed even when an assertion
			// fails.
			whole.stop(0);
		}

		// a zip cut short: not stored as finished, the row goes with a notice, the broken file too
		driver().deleteById(PAST);
		// Serves only the first half of the zip with a 200 and a matching length. The transfer
		// completes by size, but the zip cannot be unpacked.
		HttpServer damaged = serveWhole(Arrays.copyOf(zip, zip.length / 2));
		try {
			// An empty file and a total of 0 make this a fresh start with nothing on disk.
			Task task = storeEarlier("http://127.0.0.1:" + damaged.getAddress().getPort() + "/" + PAST + ".zip", new byte[0], 0);
			openMain(MainActivity.DOWNLOAD);
			TaskView failed = row(0);
			failed.findViewById(R.id.page_download_pause).performClick();
			// The error toast and the removal of the record may come in either order, so the test
			// waits for both together.
			assertTrue(Device.idleUntil(() -> ShadowToast.showedToast("抱歉，下载出错") && driver().getAll().isEmpty()));
			assertEquals(-1, ((LinearLayout) main.findViewById(R.id.page_download_center)).indexOfChild(failed));
			assertFalse(new File(task.getCatalog(), task.getFileName()).exists());
		} finally {
			damaged.stop(0);
		}
	}

	@Test
	public void oneSlotTakesResumedAndNewDownloadsInTurn() throws Exception {
		// With one running slot, only one transfer moves at a time.
		ControlScheduler.getInstance().setMaxRunningSize(1);
		// At 200 ms per kilobyte, NEWEST stays far from done through all the waits below.
		Task newest = startSlowNewest(200);
		View play = row(0).findViewById(R.id.page_download_pause);
		play.performClick();
		Device.idleFor(300);
		// resumed into the free slot, it holds it: a new download waits
		play.performClick();
		Device.idleFor(100);
		// The past issue is added while NEWEST holds the only slot, so it queues.
		historyDownload().performClick();
		Task past = row(1).getDataSource();
		Device.idleFor(500);
		// After 500 ms, the queued task has received nothing and NEWEST is still incomplete.
		assertEquals(0, past.getFinishedSize());
		assertTrue(newest.getFinishedSize() < newest.getTotalSize());

		// paused again, it lets the waiting one run; resumed while that one runs, it waits its turn
		play.performClick();
		// Pausing NEWEST frees the slot, so PAST begins to receive data.
		assertTrue(Device.idleUntil(() -> past.getFinishedSize() > 0));
		// Resuming NEWEST now queues it behind PAST, and both still reach FINISHED.
		play.performClick();
		assertTrue(Device.idleUntil(() -> finished(PAST) && finished(NEWEST)));
	}

	@Test
	public void deletesRunningAndFinishedRows() throws Exception {
		Task task = startSlowNewest(40);
		TaskView running = row(0);
		// cancel: the download goes on (the pause the dialog made is acknowledged while it is open)
		running.findViewById(R.id.page_download_delete).performClick();
		Device.idleFor(300);
		// Cancelling leaves the task to carry on to FINISHED.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Device.idleUntil(() -> finished(NEWEST)));

		// a finished row: confirm removes files and record
		running.findViewById(R.id.page_download_postdelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File folder = new File(task.getCatalog());
		// Both the record and the catalog folder must be gone.
		assertTrue(Device.idleUntil(() -> driver().findById(NEWEST) == null && !folder.exists()));
		// The old TaskView is taken out, so row 0 is now a different view.
		assertNotSame(running, row(0));

		// a running row: confirm removes it and its files
		historyDownload().performClick();
		// Row 0 is used when it has a task; otherwise the PAST row is taken from index 1.
		TaskView second = row(0).getDataSource() != null ? row(0) : row(1);
		Task past = second.getDataSource();
		// Waits for real progress, so the delete hits a transfer that is in progress.
		assertTrue(Device.idleUntil(() -> past.getFinishedSize() > 2048));
		second.findViewById(R.id.page_download_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File pastFolder = new File(past.getCatalog());
		assertTrue(Device.idleUntil(() -> driver().findById(PAST) == null && !pastFolder.exists()));
		assertFalse(App.taskQueryView.isLoading(PAST));
		// The deleted row is removed from the download center.
		assertEquals(-1, ((LinearLayout) main.findViewById(R.id.page_download_center)).indexOfChild(second));
	}

	@Test
	public void storedTasksComeBackAndManyAskOnceUntilTold() throws Exception {
		// Ten stored tasks with ids ending in 0 to 9. Only the first is FINISHED and the other
		// nine are UNFINISHED.
		for (int i = 0; i < 10; i++) {
			Task task = new Task();
			task.setId("2026110" + i);
			task.setIssueDate("2026-11-0" + i);
			task.setUrl("http://wireless.paper.example/aphone/2026110" + i + "/2026110" + i + ".zip");
			task.setStatus(i == 0 ? Task.FINISHED : Task.UNFINISHED);
			driver().add(task);
		}
		openMain(MainActivity.DOWNLOAD);
		// Rows follow the stored order. Row 0 shows the finished layout, and row 9 shows the play
		// button with the finished layout gone.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.page_download_finshed_layout).getVisibility());
		assertEquals(View.VISIBLE, row(9).findViewById(R.id.page_download_pause).getVisibility());
		assertEquals(View.GONE, row(9).findViewById(R.id.page_download_finshed_layout).getVisibility());
		// Opening the download tab with these tasks shows a hint dialog.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		((CheckBox) hint.findViewById(R.id.page_download_hint_dialog_check)).setChecked(true);
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idleFor(100);

		openMain(MainActivity.DOWNLOAD);
		// On the second launch no new dialog is made, so the latest dialog is still the first one.
		assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusesWithoutCardSpaceOrNetworkAndDropsFailedDownload() throws Exception {
		// Points the newest issue's zip at a file the server lacks. Device.edit returns the old
		// content, which the finally block writes back.
		String home = Device.edit("home.json", Device.read("home.json").replace(NEWEST + ".zip", "missing.zip"));
		try {
			openMain(MainActivity.NEWEST);
			View newest = main.findViewById(R.id.page_newest_download);
			// A card of 10L << 20 bytes is too small, so the click is refused with the space toast
			// and no task is stored.
			Device.mountSdCard(10L << 20);
			newest.performClick();
			assertEquals("SD卡空间不足", ShadowToast.getTextOfLatestToast());
			// With storage removed, the unavailable toast appears even though the card is also too
			// small. The history button gets the same refusal.
			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
			newest.performClick();
			assertEquals("SD卡不可用,请检查您的SD卡", ShadowToast.getTextOfLatestToast());
			historyDownload().performClick();
			assertEquals("SD卡不可用,请检查您的SD卡", ShadowToast.getTextOfLatestToast());
			// None of the refused clicks stored a task.
			assertTrue(driver().getAll().isEmpty());

			// the zip is missing on the server: the row goes, with a notice
			Device.mountSdCard(1L << 30);
			newest.performClick();
			TaskView failed = row(0);
			assertTrue(Device.idleUntil(() -> ShadowToast.showedToast("抱歉，下载出错") && driver().getAll().isEmpty()));
			assertEquals(-1, ((LinearLayout) main.findViewById(R.id.page_download_center)).indexOfChild(failed));

			Device.networkOff();
			historyDownload().performClick();
			// Without a network, the history button is refused with the network_error string and
			// no task is stored.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
			assertTrue(driver().getAll().isEmpty());
		} finally {
			Device.edit("home.json", home);
		}
	}
}
