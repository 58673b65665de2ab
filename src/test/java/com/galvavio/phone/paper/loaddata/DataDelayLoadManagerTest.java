/*
 * Runs the singleton image loader against the local server: each request is answered by a Message
 * on a main-looper Handler, which the test copies into answers and waits for with
 * Device.idleUntil.
 */
package com.galvavio.phone.paper.loaddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvavio.phone.paper.Device;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image loader behind covers and page pictures: its memory cache and a closed loader. */
@RunWith(RobolectricTestRunner.class)
public class DataDelayLoadManagerTest {

	private static final String COVER = "http://wireless.paper.example/aphone/20261216/cover.png";

	private final List<Message> answers = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is kept.
			answers.add(Message.obtain(msg));
		}
	};

	/**
	 * Counting the answers beforehand makes the returned one belong to this request even while
	 * earlier answers are still stored.
	 */
	private Message load(DataDelayLoadManager manager) throws Exception {
		int before = answers.size();
		manager.loadImage(COVER, handler);
		assertTrue(Device.idleUntil(() -> answers.size() > before));
		return answers.get(before);
	}

	@Test
	public void reclaimedBitmapIsLoadedAgainAndClosedLoaderStillAnswers() throws Exception {
		Device.reset();
		Device.mountSdCard(1L << 30);
		DataDelayLoadManager manager = DataDelayLoadManager.getInstance(RuntimeEnvironment.getApplication());
		assertNotNull(load(manager).obj);

		// memory pressure: the collector reclaims the cached bitmap
		Field cache = DataDelayLoadManager.class.getDeclaredField("imageCache");
		cache.setAccessible(true);
		for (Object image : (List<?>) cache.get(manager)) {
			Field reference = image.getClass().getDeclaredField("dReference");
			reference.setAccessible(true);
			((SoftReference<?>) reference.get(image)).clear();
		}
		// A cleared entry must not be answered with a null bitmap: the loader has to fetch again
		// and report LOAD_SUCCESS.
		Message again = load(manager);
		assertEquals(DataDelayLoadManager.LOAD_SUCCESS, again.what);
		assertNotNull(again.obj);

		// a load for a loader that was closed meanwhile still gets its answer
		manager.close();
		assertNotNull(load(manager).obj);
	}
}
