/*
 * Android network checks: whether a URL answers a connection attempt and whether the active
 * network is connected. Other methods read the Wi-Fi MAC address, the first non-loopback local IP
 * and the device id from system services or network interfaces. Each method works on its own per
 * call; no state is shared.
 */
package com.galvavio.phone.paper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * 该类实现了快速判断是否有网络的功能。 <br>
 * 权限： <uses-permission android:name="android.permission.INTERNET"/> <uses-permission
 * android:name="android.permission.ACCESS_NETWORK_STATE"/>
 */
public class NetworkUtils {
	private static final String TAG = "NetworkUtils";

	/**
	 * Returns true once a connection opens within the 10 s connect timeout; no response is read,
	 * so any HTTP status counts as reachable. Any exception, a malformed URL included, gives
	 * false.
	 */
	public static boolean ping(String url) {
		boolean flag = true;
		try {
			URL mUrl = new URL(url);
			URLConnection conn = mUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/** 检测网络是否可用 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 返回mac地址
	 */
	public static String getLocalMacAddress(Context context) {
		// Neither the Wi-Fi service nor its connection info is null-checked before use.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();

	}

	/**
	 * 返回ip地址
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.toString());
		}
		return null;
	}
	
	/**
	 * 获得IMEI码
	 */
	public static String getIMeiString(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
