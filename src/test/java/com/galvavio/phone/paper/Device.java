/*
 * Static helpers for the Robolectric tests: reset clears the app's singletons and database and
 * makes sure the local news server runs with the JVM's http proxy pointed at it; mountSdCard and
 * networkOff set up the environment; idleUntil pumps the main looper while background threads
 * work; launchNext opens whatever activity the app last started. Tests call reset first, because
 * state kept in statics survives from one test to the next.
 */
package com.galvavio.phone.paper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galvavio.phone.paper.db.DBHelp;
import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.download.ControlScheduler;
import com.galvavio.phone.paper.loaddata.CacheManager;
import com.galvavio.phone.paper.loaddata.DataDelayLoadManager;
import com.galvavio.phone.paper.view.activity.App;
import com.galvavio.phone.paper.view.activity.HistoryPageRow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The phone's part in the tests: the news server stand-in reached through the JVM's proxy setting,
 * the SD card, the network switch, the main looper, and launching whatever activity the app starts.
 * Also resets the app's static singletons, which outlive one Robolectric test.
 */
public final class Device {

	/** A copy of stubs/data, so that tests may change what the server holds. */
	public static File data;
	/**
	 * Null until the first server() call, then kept for the whole JVM, so every test class shares
	 * one server and one data folder.
	 */
	private static NewsServer server;

	private Device() {
	}

	/** Starts the stub once per JVM on a free port and sends the app's http requests to it. */
	public static NewsServer server() throws Exception {
		if (server == null) {
			// The server works on a temporary copy, so edit never touches stubs/data, which is
			// read relative to the working directory.
			data = Files.createTempDirectory("news").toFile();
			copy(new File("stubs/data"), data);
			server = new NewsServer(data, 0);
			// Java's built-in http client honours these properties, so requests it makes to the
			// app's usual host reach the local server unchanged.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		}
		return server;
	}

	/** The text of a file the server holds. */
	public static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Replaces a file on the server, as an editor would: new content, new modification time. */
	public static String edit(String name, String content) throws Exception {
		File file = new File(data, name);
		String old = read(name);
		long time = file.lastModified();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The new time is a minute past the old one, so it differs from the stored time even when
		// the write lands within the same timestamp tick.
		file.setLastModified(time + 60000);
		return old;
	}

	private static void copy(File from, File to) throws Exception {
		for (File child : from.listFiles()) {
			File target = new File(to, child.getName());
			if (child.isDirectory()) {
				target.mkdirs();
				copy(child, target);
			} else {
				Files.copy(child.toPath(), target.toPath());
			}
		}
	}

	public static void reset() throws Exception {
		// Each cleared field is a lazily built singleton, so the next getInstance builds a fresh
		// one, such as a TaskDriver over the recreated database rather than the deleted one.
		clear(TaskDriver.class, "driver");
		clear(ControlScheduler.class, "instance");
		clear(CacheManager.class, "mInstance");
		clear(DataDelayLoadManager.class, "mInstance");
		Field adapter = com.galvavio.phone.paper.view.adapter.CreadListAdapter.class.getDeclaredField("context");
		adapter.setAccessible(true);
		// Dropping the adapter's context keeps it from holding on to an activity from an earlier
		// test.
		adapter.set(com.galvavio.phone.paper.view.adapter.CreadListAdapter.getInstance(), null);
		RuntimeEnvironment.getApplication().deleteDatabase(DBHelp.dbName);
		App.taskQueryView = null;
		HistoryPageRow.hideDowns.clear();
		server();
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** A mounted SD card with the given free bytes. */
	public static void mountSdCard(long freeBytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs counts 4096-byte blocks, so 1L << 30 bytes become 262144 free and available
		// blocks out of 1 << 20; the int cast holds only for sizes below 8 TiB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
	}

	public static void networkOff() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper, letting pool threads work, until the condition holds or 20 s pass. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// idle() runs everything queued on the paused main looper; the sleep then gives pool
			// threads time to post their next results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	public static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition only watches the clock, so this always pumps for the full time;
		// idleFor(1000) makes up to about fifty idle-and-sleep rounds.
		idleUntil(() -> System.currentTimeMillis() >= end);
	}

	/** A finger's tap on a view: a DOWN and an UP at its middle. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Launches the activity the app asked for last, as the phone would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launchNext() throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// launched once; null means nothing new was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
