/*
 * Shows a splash for at least 2.5 seconds, then opens MainActivity or offers a resolution-specific
 * download. InitTask creates App.taskQueryView while the splash waits. If the network is up it
 * starts AdaptiveDisplayTask; otherwise it goes straight to MainActivity. AdaptiveDisplayTask
 * fetches the version list only on screens 960 pixels tall and looks for an entry matching
 * 540x960. A match opens a dialog that can open its download URL in a browser, and any other
 * result opens MainActivity.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.widget.Toast;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.VersionData;
import com.galvavio.phone.paper.config.DisplayResolution;
import com.galvavio.phone.paper.download.TaskQueryView;
import com.galvavio.phone.paper.loaddata.CacheManager;
import com.galvavio.phone.paper.loaddata.DataUpdateLoadUtils;
import com.galvavio.phone.paper.loaddata.JSONUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.view.widget.DelayFrameLayout;

import java.util.List;

/**
 * <p>
 * 说明入口界面
 * </p>
 * 
 * <p>
 * 详细描述入口界面
 * </p>
 */
public class SlashActivity extends Activity {

	/**
	 * Its hint stays shown for the whole wait.
	 */
	private DelayFrameLayout slash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.removeTitleBar(this);
		ActivityUtils.fullScreen(this);
		setContentView(R.layout.slash);
		slash = (DelayFrameLayout) findViewById(R.id.page_slash_delay);
		slash.displayHint();
		// InitTask holds the splash for at least 2.5 seconds and creates the download query service.
		// ReadActivity later reads that service from App.
		new InitTask().execute();
	}

    private final class InitTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// 初始化下载服务
			App.taskQueryView = new TaskQueryView(getApplicationContext());
			try {
				// The sleep follows the service creation, so the creation time adds to the 2.5
				// seconds.
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Checked on the main thread after the wait, not at startup.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				new AdaptiveDisplayTask().execute();
			} else {
				Toast.makeText(getApplicationContext(), R.string.slash_network_unavailabe, Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// SINGLE_TOP reuses a MainActivity already on top of the stack instead of creating
				// another.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}

	}

	private final class AdaptiveDisplayTask extends AsyncTask<Void, Void, Void> {
		private VersionData versionData;
		/**
		 * Stays null unless a 540x960 entry is found, and onPostExecute uses it to choose between
		 * the dialog and MainActivity.
		 */
		private VersionData.Version matchVersion;

		@Override
		protected Void doInBackground(Void... params) {
			Display display = SlashActivity.this.getWindowManager().getDefaultDisplay();
			// Height in pixels. Any value other than 960 skips the lookup and leaves matchVersion
			// null.
			int height = display.getHeight();
			try {
				if (height == 960) {
					String json = DataUpdateLoadUtils.loadString(getApplicationContext(),
							VersionData.URL, null, false, false, "json", CacheManager.LOAD_STRATEGY_NET_PRIOR);
					versionData = JSONUtils.parse(json, VersionData.class, getApplicationContext());
					List<VersionData.Version> versions = versionData.getVersionData();
					for (int i = 0; i < versions.size(); i++) {
						// The first matching entry wins.
						if (versions.get(i).getDisplayResolution().fullMatch(new DisplayResolution(540, 960))) {
							matchVersion = versions.get(i);
							break;
						}
					}
				}
				return null;
			} catch (Exception e) {
				// Any failure while loading or parsing counts as no match.
				e.printStackTrace();
				matchVersion = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (matchVersion != null) {
				createVersionMatchDialog("我们提供了针对您手机分辨率的适配版本，是否立即下载安装？").show();
			} else {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}

		private Dialog createVersionMatchDialog(String message) {
			AlertDialog.Builder ab = new AlertDialog.Builder(SlashActivity.this);
			ab.setTitle(R.string.prompt);
			ab.setMessage(message);
			// 监听按钮事件
			ab.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
				// Opens the browser without starting MainActivity or finishing this activity, so
				// the splash stays underneath.
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// 打开浏览器下载适配版本
					browser(matchVersion.getDownloadUrl());
				}
			});
			ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			});
			// Back or a touch outside declines the offer as the cancel button does.
			ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			});
			Dialog dialog = ab.create();
			// A touch outside cancels the dialog, which runs the cancel listener above.
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}

		/**
		 * Hands the URL to an app that handles ACTION_VIEW for it, usually a browser.
		 */
		public void browser(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
}
