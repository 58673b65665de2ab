/*
 * Reports whether external storage is mounted and how many bytes it has free, both read from the
 * platform's external storage directory.
 */
package com.galvavio.phone.paper.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * 访问设备信息
 */
public class AccessDeviceUtils {

	/**
	 * SD卡是否可用（已挂载）
	 */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡可用空间（字节）
	 */
	public static long getAvailableStore() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are longs, so the product doesn't overflow int: 262144 available blocks of
		// 4096 bytes give 1073741824 bytes.
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}
}
