/*
 * Base for the app's activities. Each instance registers an exit receiver and a download-info
 * receiver in onCreate, removes them in onDestroy, and builds an exit confirmation dialog. A
 * shared options menu opens the about screen, runs a version check or shows that dialog.
 * Confirming exit sends AppExitReceiver.intent, which reaches the exit receiver of every activity
 * still registered. The version check runs as an AsyncTask: a hint dialog shows while the version
 * data loads off the UI thread, and the result is compared with AppConfig.version_code back on the
 * UI thread.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.VersionData;
import com.galvavio.phone.paper.config.AppConfig;
import com.galvavio.phone.paper.loaddata.CacheManager;
import com.galvavio.phone.paper.loaddata.DataUpdateLoadUtils;
import com.galvavio.phone.paper.loaddata.JSONUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.view.receiver.AppExitReceiver;
import com.galvavio.phone.paper.view.receiver.InformInfoReceiver;

/**
 * 为 所有的 Activity 配置一些基本的操作
 */
public class BaseActivity extends Activity {
	private BroadcastReceiver appExitReceiver;// 退出全部 Activity
	private BroadcastReceiver downloadInfoReceiver;// 下载广播
	protected Dialog appExitDialog;// 退出对话框
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The UI thread keeps the default handler: an uncaught exception there ends the app, which
		// can then restart, where a handler that only prints would leave it frozen.
		Thread.currentThread().setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
		
		// A new instance always has null receivers, so each activity registers exactly one of
		// each, and onDestroy releases them.
		if (appExitReceiver == null) {
			appExitReceiver = new AppExitReceiver(this);
			registerReceiver(appExitReceiver, AppExitReceiver.filter);
		}
		
		if (downloadInfoReceiver == null) {
			downloadInfoReceiver = new InformInfoReceiver();
			registerReceiver(downloadInfoReceiver, InformInfoReceiver.filter);
		}
		// Built once per activity and reused every time quit is chosen from the menu.
		appExitDialog = createConfirmDialog();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(getApplicationContext());
		menuInflater.inflate(R.menu.global_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.global_menu_about:// 跳转到关于
			Intent about = new Intent(getApplicationContext(), AboutActivity.class);
			about.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(about);
			break;
		case R.id.global_menu_check:// 版本更新
			// Checked first so that no task or hint dialog is created while offline; the user only
			// sees the network error toast.
			if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			else 
				new VersionCheckTask().execute();
			break;
		case R.id.global_menu_quit:// 退出
			appExitDialog.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (appExitReceiver != null)
			unregisterReceiver(appExitReceiver);
		if (downloadInfoReceiver != null)
			unregisterReceiver(downloadInfoReceiver);
	}
	
	/**
	 * 创建确认对话框
	 * @return Dialog
	 */
	private Dialog createConfirmDialog() {
		// Uses the activity rather than the application context, because an AlertDialog needs an
		// activity window to show in.
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setTitle("退出提示");
		builder.setMessage("您确定退出南方日报吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendBroadcast(AppExitReceiver.intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);// 点其他区域取消对话框
		return dialog;
	}
	
	/**
	 * 检测新版本
	 *
	 */
	private final class VersionCheckTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written by doInBackground and read in onPostExecute; null means that loading or parsing
		 * failed.
		 */
		private VersionData.Version version;
		private Dialog hintDialog;
		
		/**
		 * Runs on the thread that calls execute, which is the UI thread from the menu handler, so
		 * creating a dialog is allowed here.
		 */
		public VersionCheckTask() {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.global_version_check_hint_dialog, null, false);
			builder.setView(v);
			builder.setTitle("提示");
			hintDialog = builder.create();
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			hintDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hintDialog.dismiss();
			if (version == null)
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			else {
				// Versions are compared as floats, so "1.20" and "1.2" count as equal. Any
				// difference, higher or lower, opens the upgrade dialog.
				float serverVersionCode = Float.valueOf(version.getVersion());
				float currentVersionCode = Float.valueOf(AppConfig.version_code);
				if (serverVersionCode == currentVersionCode) 
					Toast.makeText(getApplicationContext(), "当前版本已是最新版本", Toast.LENGTH_SHORT).show();
				else {
					createVersionCheckDialog().show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Network is tried first under the net-prior strategy. Any exception thrown while
				// loading, parsing or picking the entry for AppConfig.display_resolution_code ends
				// in the catch below.
				String json = DataUpdateLoadUtils.loadString(getApplicationContext(), VersionData.URL, null, false, false, "json", CacheManager.LOAD_STRATEGY_NET_PRIOR);
				VersionData versionData = JSONUtils.parse(json, VersionData.class, getApplicationContext());
				version = versionData.getVersion(AppConfig.display_resolution_code);
			} catch (Exception e) {
				e.printStackTrace();
				version = null;
			}
			return null;
		}
		
		private Dialog createVersionCheckDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle("版本提示");
			// Both version strings are shown as given, without the float conversion used for the
			// comparison.
			builder.setMessage("当前版本号："+AppConfig.version_code+"\n最新版本号："+version.getVersion()+"\n您现在要升级到最新版本吗?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Hands the download URL to whichever app handles ACTION_VIEW for it.
					browser(version.getDownloadUrl());
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);// 点其他区域取消对话框
			return dialog;
		}
		
		public void browser(String url) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(viewIntent);
		}
	}
}
