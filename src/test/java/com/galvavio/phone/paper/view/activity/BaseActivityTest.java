package com.galvavio.phone.paper.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.download.TaskQueryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu every screen shares (About, Quit), Back on the main screen, and the help picture. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Before
	public void setUp() throws Exception {
		Device.reset();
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
		Device.idleUntil(() -> main.isFinishing() && about.isFinishing());
		assertTrue(main.isFinishing());
		assertTrue(about.isFinishing());
	}

	@Test
	public void helpPictureShowsOnFirstOpenOnly() throws Exception {
		assertEquals(View.VISIBLE, openMain().findViewById(R.id.page_main_help).getVisibility());
		assertEquals(View.GONE, openMain().findViewById(R.id.page_main_help).getVisibility());
	}
}
