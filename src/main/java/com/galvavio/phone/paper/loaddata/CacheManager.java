package com.galvavio.phone.paper.loaddata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.galvavio.phone.paper.utils.AccessDeviceUtils;
import com.galvavio.phone.paper.utils.IOUtils;
import com.galvavio.phone.paper.utils.LogUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.utils.StringUtils;
import com.galvavio.phone.paper.utils.URLUtils;
import com.galvavio.phone.paper.view.activity.App;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * TODO 缓存管理 
 * @explain  (支持文件、字符串)
 * 
 */

public class CacheManager {
	/**
	 *  加载策略 1 只从网上加载 2 只从缓存加载 3 网络优先（网络取不到则读缓存） 4 缓存优先（缓存找不到从网上） 5 删除缓存并从网上加载
	 */
	public static final int LOAD_STRATEGY_ONLY_IN_NET = 1;
	public static final int LOAD_STRATEGY_ONLY_IN_CACHE = 2;
	public static final int LOAD_STRATEGY_NET_PRIOR = 3;
	public static final int LOAD_STRATEGY_CACHE_PRIOR = 4;
	public static final int LOAD_STRATEGY_ONLY_IN_NET_DELETE_CACHE = 5;//del cache

	// 缓存地址
	public static final String DIR = Environment.getExternalStorageDirectory()  + "/galvavio/cache/";

	// 当前数据是否来自网络
	private boolean netData = true;

	// ---------------------------------------------------------------------------------------------------------------------------------

	private CacheManager() {
	}

	public static CacheManager mInstance = null;

	/**
	 * Lazy singleton. syncInit re-checks under the class lock, so two threads that both see null on
	 * first use still create only one instance.
	 */
	public static CacheManager getInstance() {
		if (mInstance == null) {
			syncInit();
		}
		return mInstance;
	}

	private synchronized static void syncInit() {
		if (mInstance == null) {
			mInstance = new CacheManager();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Encode file name..
	 * 
	 * @param path
	 *            the path
	 * @return the string
	 */
	public static String getEncodeFileName(String path) {
		return getEncodeFileName(path, "");
	}

	/**
	 * Encode file name..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            the suffix feature
	 * @return the string
	 */
	public static String getEncodeFileName(String path, String suffixFeature) {
		// An empty path throws NullPointerException too, not only a null one.
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException(LogUtils.formatError(path, "path is null,can't generte file name."));
		}

		StringBuilder builder = new StringBuilder();
		// The file name is the decimal String.hashCode of the path plus an optional ".suffix". For
		// example, path "a" with suffix "jpg" gives "97.jpg". Hash values can be negative, giving
		// names that start with "-".
		builder.append(path.hashCode());
		if (!StringUtils.isEmpty(suffixFeature)) {
			builder.append("." + suffixFeature);
		}
		return builder.toString();
	}

	/**
	 * Load image..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            (如: suffixFeature == "jpg" ::xxxxxx.jpg)
	 * @param requiredCache
	 *            是否缓存
	 * @param strategy
	 *            加载策略
	 * @return the bitmap
	 */
	public Bitmap loadImage(String path, String suffixFeature, boolean requiredCache, int strategy) {
		Bitmap bitmap = null;
		byte[] temp = loadByte(path, suffixFeature, requiredCache, strategy);
		if (temp == null) {
			return bitmap;
		}

		bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);

		// 设置density
		if (bitmap != null) {
			// Decoded bitmaps are tagged with density 160 (DENSITY_DEFAULT), so drawing scales
			// them as mdpi images. Returns null when no bytes were loaded or they could not be
			// decoded.
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);// 160
		}
		return bitmap;
	}

	/**
	 * Load byte..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            the suffix feature
	 * @param requiredCache
	 *            the required file
	 * @param strategy
	 *            the strategy
	 * @return the byte[]
	 */
	public byte[] loadByte(String path, String suffixFeature, boolean requiredCache, int strategy) {
		byte[] data = null;
		String name = getEncodeFileName(path, suffixFeature);

		// netData is a field on the shared instance, and its value after this switch decides
		// whether the bytes get written to disk. Strategy values outside 1–5 load nothing and
		// return null.
		switch (strategy) {
		case LOAD_STRATEGY_ONLY_IN_NET:
			// 只从网络加载
			if (NetworkUtils.isNetworkAvailable(App.context)) {
				data = loadByteByNet(path);
				netData = true;
			}
			break;
		case LOAD_STRATEGY_ONLY_IN_CACHE:
			// 只从缓存加载
			data = loadByteByCache(path, suffixFeature);
			netData = false;
			break;
		case LOAD_STRATEGY_NET_PRIOR:
			// 都从网上加载;如果网络不可用，就读取缓存
			if (NetworkUtils.isNetworkAvailable(App.context)) {
				data = loadByteByNet(path);
				netData = true;
			}
			if (data == null) {
				data = loadByteByCache(path, suffixFeature);
				netData = false;
			}
			break;
		case LOAD_STRATEGY_CACHE_PRIOR:
			data = loadByteByCache(path, suffixFeature);
			if (data == null) {
				if (NetworkUtils.isNetworkAvailable(App.context)) {
					data = loadByteByNet(path);
					netData = true;
				}
			} else {
				netData = false;
			}
			break;
		case LOAD_STRATEGY_ONLY_IN_NET_DELETE_CACHE:
			// 删除已有缓存并从网络加载;
			deleteCached();
			if (NetworkUtils.isNetworkAvailable(App.context)) {
				data = loadByteByNet(path);
				netData = true;
			}
			break;
		default:
			break;
		}
		// Only bytes just fetched from the network are written. Cache hits are never rewritten.
		// Without an SD card the bytes are returned unwritten.
		if (requiredCache && data != null) {
			if (netData) {
				// 写缓存
				if (!AccessDeviceUtils.checkSDCard()) {
					return data;
				}
				File directory = new File(Environment.getExternalStorageDirectory(), DIR);
				File file = new File(directory, name);
				if (!directory.exists()) {
					directory.mkdirs();
				}
				// Any existing entry is removed first so the write replaces it. Write failures are
				// only logged, and the loaded bytes are still returned.
				if (file.exists()) {
					file.delete();
				}
				try {
					file.mkdirs();
					IOUtils.writeByte(DIR, name, data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return data;

	}

	/**
	 * Load byte by cache..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            the suffix feature
	 * @return the string
	 */
	private byte[] loadByteByCache(String path, String suffixFeature) {
		byte[] data = null;
		String name = getEncodeFileName(path, suffixFeature);
		// An entry exists only if a file with exactly this name is listed in DIR. Read exceptions
		// return null, which callers treat as a cache miss.
		boolean hasCached = hasCached(path, suffixFeature);
		if (hasCached) {
			try {
				data = IOUtils.readByte(DIR, name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * only used by loadByte();
	 * 
	 * @param path
	 *            the path
	 * @return the byte[]
	 */
	private byte[] loadByteByNet(String path) {
		byte[] data = null;
		try {
			if (path.startsWith("http://")) {
				data = URLUtils.readByte(path);// 从网络加载内容
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Load string..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            (如: suffixFeature == "jpg" ::xxxxxx.jpg)
	 * @param requiredCache
	 *            是否缓存
	 * @param strategy
	 *            加载策略
	 * @param encoding
	 *            the encoding
	 * @return the string
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public String loadString(String path, String suffixFeature, boolean requiredCache, int strategy, String encoding) throws UnsupportedEncodingException {
		String reString = null;
		byte[] temp = null;
		try {
			temp = loadByte(path, suffixFeature, requiredCache, strategy);
			// Missing bytes return null without an exception.
			if (temp == null) {
				return reString;
			}
			reString = new String(temp, encoding);
		} catch (Exception e) {
			// Any failure inside the try, not only a bad charset, is reported as
			// UnsupportedEncodingException.
			throw new UnsupportedEncodingException(LogUtils.formatError(encoding, "this encode is not supported."));
		}
		return reString;
	}

	/**
	 * Load string..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            (如: suffixFeature == "jpg" ::xxxxxx.jpg)
	 * @param requiredCache
	 *            是否缓存
	 * @param strategy
	 *            加载策略
	 * @return the string
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public String loadString(String path, String suffixFeature, boolean requiredCache, int strategy) throws UnsupportedEncodingException {
		return loadString(path, suffixFeature, requiredCache, strategy, "utf-8");
	}

	// ---------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Checks for cached..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            the suffix feature
	 * @return true, if successful
	 */
	public boolean hasCached(String path, String suffixFeature) {
		String name = getEncodeFileName(path, suffixFeature);
		File file = new File(DIR);
		// Returns false when DIR is missing, is not a directory, cannot be listed or is empty.
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				return false;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Gets the cached..
	 * 
	 * @param path
	 *            the path
	 * @param suffixFeature
	 *            the suffix feature
	 * @return the cached
	 */
	public String getCached(String path, String suffixFeature) {
		String name = getEncodeFileName(path, suffixFeature);
		File file = new File(DIR);
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				return null;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(name)) {
					return files[i].getAbsolutePath();
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Delete cached..
	 */
	public void deleteCached() {
		File file = new File(DIR);
		// listFiles returns null when DIR is missing, and that case is handled. Only direct
		// children are deleted.
		File[] files = file.listFiles();
		if (file.exists() && files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		} else {
			return;
		}
	}



}
