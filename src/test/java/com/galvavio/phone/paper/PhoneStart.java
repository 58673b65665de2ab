/*
 * A single Robolectric run of the whole app: Device supplies the server, SD card and looper
 * pumping, a polling loop follows screen changes by keeping the newest launched activity in top,
 * and collect walks the final view tree for its text.
 */
package com.galvavio.phone.paper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvavio.phone.paper.view.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a phone would, against the news server stand-in. Only the README's
 * start command runs it (its name is not a test name surefire picks up by itself):
 *
 *   mvn -B test -Dtest=PhoneStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * It starts the launcher activity of the manifest, runs the main looper, opens each activity the app
 * starts, and once the newest issue has loaded prints the visible text and saves
 * target/phone-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PhoneStart {

	@Test
	public void start() throws Exception {
		Device.reset();
		Device.mountSdCard(1L << 30);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// A one-element array lets the lambda replace the current screen, since lambdas can only
		// read effectively final locals.
		Activity[] top = { activity };
		// The result isn't checked: after 20 s the screen on top at that moment is printed and
		// drawn anyway.
		Device.idleUntil(() -> {
			try {
				Activity next = Device.launchNext();
				if (next != null) {
					top[0] = next;
				}
			} catch (Exception e) {
				// launchNext declares checked exceptions, which a BooleanSupplier cannot throw, so
				// they are wrapped.
				throw new RuntimeException(e);
			}
			TextView date = top[0].findViewById(R.id.page_newest_date);
			return top[0] instanceof MainActivity && date != null && date.getText().length() > 0;
		});
		// A further second of pumping lets work still queued after the date appeared land before
		// the capture.
		Device.idleFor(1000);
		View root = top[0].getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(root, text);
		System.out.println("== " + top[0].getClass().getSimpleName() + " shows:\n" + text);
		// The qualifiers give 480dp×800dp at mdpi, a 480×800 pixel window; native graphics mode is
		// what makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/phone-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void collect(View view, StringBuilder text) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
