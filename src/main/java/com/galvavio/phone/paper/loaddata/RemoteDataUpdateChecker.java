package com.galvavio.phone.paper.loaddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvavio.phone.paper.utils.IOUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.utils.StringUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * TODO 远程数据是否更新检查<BR>
 * （url中返回的内容形如 root:{updateTime:"1358221183329"}）
 */
public class RemoteDataUpdateChecker {

	public static final String TAG = "RemoteDataUpdateChecker";
	/**
	 * Set by hasUpdate. saveUpdateTime and getLastUpdateTime read it, so they need hasUpdate to
	 * have run first.
	 */
	public static Context context;

	/**
	 * Checks for update..
	 * 
	 * @param updateTimeURL
	 *            the update time url
	 * @param ct
	 *            the ct
	 * @return true, if successful
	 */
	public static boolean hasUpdate(String updateTimeURL, Context ct) {
		boolean has = false;
		context = ct;
		long time = getCurrentUpdateTime(updateTimeURL);
		long lastTime = getLastUpdateTime(updateTimeURL);
		Log.i(TAG, "上次时间戳：" + lastTime);
		Log.i(TAG, "当前时间戳：" + time);
		// Any difference counts as an update. The stored default is 0, so the first successful
		// fetch reports one. A failed fetch yields 0, which is no update and is not saved.
		if (time != 0 && time != lastTime) {
			saveUpdateTime(updateTimeURL, time);
			has = true;
		} else {
			has = false;
		}

		return has;
	}

	/**
	 * Save update time..
	 * 
	 * @param updateTimeURL
	 *            the update time url
	 * @param time
	 *            the time
	 */
	public static void saveUpdateTime(String updateTimeURL, long time) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// One timestamp per URL, keyed by the full URL, in the default SharedPreferences. commit
		// writes synchronously.
		editor.putLong(updateTimeURL, time);
		editor.commit();
	}

	/**
	 * Gets the last update time..
	 * 
	 * @param updateTimeURL
	 *            the update time url
	 * @return the last update time
	 */
	public static long getLastUpdateTime(String updateTimeURL) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getLong(updateTimeURL, 0);
	}

	/**
	 * Gets the current update time..
	 * 
	 * @param updateTimeURL
	 *            the update time url
	 * @return the current update time
	 */
	public static long getCurrentUpdateTime(String updateTimeURL) {
		long time = 0;
		String result = null;
		if (!StringUtils.isEmpty(updateTimeURL) && updateTimeURL.startsWith("http://") && NetworkUtils.isNetworkAvailable(context)) {
			try {
				InputStream in = new URL(updateTimeURL).openStream();
				result = IOUtils.readString(in, "UTF-8");
				// The response uses the same bare "root" format as JSONUtils. A missing root,
				// missing updateTime or non-numeric value is swallowed and leaves 0.
				result = "{" + result + "}";
				JSONObject object = new JSONObject(result);
				
				String s = object.optJSONObject("root").optString("updateTime");
				time = Long.valueOf(s);
			} catch (Exception e) {
			}
		}

		return time;
	}

}
