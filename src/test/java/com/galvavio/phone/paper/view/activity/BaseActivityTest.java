/*
 * Opens MainActivity through Robolectric after a reset and drives the shared options menu with
 * clickMenuItem, following started activities with Device.launchNext and reading dialogs and
 * toasts from Robolectric's shadows; the version check reaches the local server through Device's
 * proxy setting.
 */
package com.galvavio.phone.paper.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.config.AppConfig;
import com.galvavio.phone.paper.download.TaskQueryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu every screen shares (About, Quit), Back on the main screen, and the help picture. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Before
	public void setUp() throws Exception {
		Device.reset();
		// reset leaves App.taskQueryView null, so a fresh view over the emptied database is put
		// there before any screen opens.
		App.taskQueryView = new TaskQueryView(RuntimeEnvironment.getApplication());
	}

	private MainActivity openMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void aboutOpensFromMenuAndItsBackButtonCloses() throws Exception {
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(R.id.global_menu_about);
		AboutActivity about = Device.launchNext();
		// performClick returns true only when a click listener ran; that listener then finishes
		// the activity.
		assertTrue(about.findViewById(R.id.page_about_back).performClick());
		assertTrue(about.isFinishing());
	}

	@Test
	public void quitConfirmedClosesEveryOpenScreenAndBackAsksFirst() throws Exception {
		MainActivity main = openMain();
		main.onBackPressed();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(asked.isShowing());
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(!main.isFinishing());

		shadowOf(main).clickMenuItem(R.id.global_menu_about);
		AboutActivity about = Device.launchNext();
		shadowOf(about).clickMenuItem(R.id.global_menu_quit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming in About must also close the main screen beneath it, so the looper is pumped
		// until both are finishing.
		Device.idleUntil(() -> main.isFinishing() && about.isFinishing());
		assertTrue(main.isFinishing());
		assertTrue(about.isFinishing());
	}

	@Test
	public void checkVersionSaysCurrentOffersUpgradeAndNeedsNetwork() throws Exception {
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(R.id.global_menu_check);
		// The answer arrives only after queued work has run, so the looper is pumped until the
		// toast reporting the current version appears.
		assertTrue(Device.idleUntil(() -> "当前版本已是最新版本".equals(ShadowToast.getTextOfLatestToast())));

		String current = AppConfig.version_code;
		// With a local version of 0.9 the server's 1.0 counts as newer, so an upgrade dialog is
		// offered; the static is restored in finally because it outlives this test.
		AppConfig.version_code = "0.9";
		try {
			shadowOf(main).clickMenuItem(R.id.global_menu_check);
			assertTrue(Device.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("最新版本号：1.0")));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Device.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
			Intent browser = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://wireless.paper.example/aphone/download/paper_480x800.apk", browser.getDataString());
		} finally {
			AppConfig.version_code = current;
		}

		Device.networkOff();
		shadowOf(main).clickMenuItem(R.id.global_menu_check);
		// No pumping happens before this assertion: with no network the toast is shown during the
		// click itself, before any request.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void crashOnTheUiThreadIsNotSwallowed() throws Exception {
		openMain();
		// After the app starts, the UI thread must keep its own handler, so crashes there reach
		// the test instead of App's handler.
		assertNotSame(App.uncaughtExceptionHandler, Thread.currentThread().getUncaughtExceptionHandler());
	}

	@Test
	public void helpPictureShowsOnFirstOpenOnly() throws Exception {
		assertEquals(View.VISIBLE, openMain().findViewById(R.id.page_main_help).getVisibility());
		// A second opening in the same test hides the help picture, so the first opening leaves a
		// record that outlives the activity.
		assertEquals(View.GONE, openMain().findViewById(R.id.page_main_help).getVisibility());
	}
}
