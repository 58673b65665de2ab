/*
 * Robolectric tests that start SlashActivity and follow where it leads: the delay hint shown at
 * once, the query view set up before MainActivity opens, a toast when the network is off, and on a
 * 540x960 screen a dialog offering another build. Each test builds the activity with setup(),
 * polls with Device.idleUntil until a started activity or dialog appears, then checks what it
 * finds.
 */
package com.galvavio.phone.paper.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start: the splash's wait hint, the download query view, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SlashActivityTest {

	@Before
	public void setUp() throws Exception {
		Device.reset();
	}

	/**
	 * Polls with peekNextStartedActivity, which leaves the intent queued, and only then takes it
	 * with getNextStartedActivity, so the returned Intent is the first activity started since the
	 * queue was last emptied.
	 */
	private static Intent waitForNextScreen() throws InterruptedException {
		Device.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void showsHintBuildsQueryViewThenOpensMain() throws Exception {
		SlashActivity slash = Robolectric.buildActivity(SlashActivity.class).setup().get();
		// Checked straight after setup(), before any waiting, so the hint must already be visible.
		assertEquals(View.VISIBLE, slash.findViewById(R.id.global_data_delay_hint).getVisibility());
		Intent next = waitForNextScreen();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// By the time MainActivity is started, App.taskQueryView has already been set.
		assertNotNull(App.taskQueryView);
		assertTrue(slash.isFinishing());
	}

	@Test
	public void withoutNetworkSaysSoThenOpensMain() throws Exception {
		Device.networkOff();
		Robolectric.buildActivity(SlashActivity.class).setup();
		Intent next = waitForNextScreen();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.slash_network_unavailabe), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The qualifiers give a 540 by 960 dp screen at mdpi, where one dp is one pixel, the size
	 * named in the offered file.
	 */
	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void on960HighScreenOffersAdaptedVersion() throws Exception {
		Robolectric.buildActivity(SlashActivity.class).setup();
		Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// While the offer is open nothing has been started, so MainActivity waits on the choice.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent browser = waitForNextScreen();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://wireless.paper.example/aphone/download/paper_540x960.apk", browser.getDataString());
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-mdpi")
	public void offerDeclinedWithBackOpensMain() throws Exception {
		SlashActivity slash = Robolectric.buildActivity(SlashActivity.class).setup().get();
		Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// cancel() is what Back does to a cancelable dialog, so declining must still lead on to
		// MainActivity.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Intent next = waitForNextScreen();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(slash.isFinishing());
	}
}
