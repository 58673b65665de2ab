package com.galvavio.phone.paper.loaddata;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.galvavio.phone.paper.utils.StringUtils;
import com.galvavio.phone.paper.view.activity.App;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * TODO 数据延迟加载<BR>
 * 
 */
public class DataDelayLoadManager implements Closeable {
	/**
	 * Default in-memory image count. Reaching it triggers eviction of half the entries in add.
	 */
	private static final int DEFAULT_CACHE_SIZE = 10;// 默认Image缓存数量

	// 加载异常
	public static int INTERNET_ERROR = 0;
	public static int LOAD_ERROR = 1;
	public static int URL_ERROR = 2;
	public static int LOAD_SUCCESS = 3;

	private static DataDelayLoadManager mInstance;
	private static Context context;

	private ArrayList<Image> imageCache;// 柔性缓存
	private int maxCacheSize = DEFAULT_CACHE_SIZE;// 缓存数量

	private DataDelayLoadManager() {
		if (imageCache == null) {
			imageCache = new ArrayList<Image>();
		}
	}

	/**
	 * Gets the single instance of DataDelayLoadManager.
	 * 
	 * @param context
	 *            the context
	 * @return single instance of DataDelayLoadManager
	 */
	public static DataDelayLoadManager getInstance(Context context) {
		// The latest context is stored statically on every call, even when the instance already
		// exists.
		DataDelayLoadManager.context = context;
		if (mInstance == null) {
			syncInit();
		}
		return mInstance;
	}

	/**
	 * Sync init.
	 */
	private synchronized static void syncInit() {
		if (mInstance == null) {
			mInstance = new DataDelayLoadManager();
		}
	}

	/**
	 * Gets the max cache size.
	 * 
	 * @return the maxCacheSize
	 */
	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * Sets the max cache size.
	 * 
	 * @param maxCacheSize
	 *            the new max cache size
	 */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.io.Closeable#close()
	 */
	@Override
	public synchronized void close() {
		// Drops the singleton, so the next getInstance builds a new instance with an empty cache.
		if (imageCache != null) {
			imageCache.clear();
			imageCache = null;
		}
		mInstance = null;
	}

	/**
	 * Load image..
	 * 
	 * @param path
	 *            the path
	 * @param handler
	 *            the handler
	 */
	public void loadImage(String path, Handler handler) {
		// When a handler is given, an empty path is reported as URL_ERROR without queueing work.
		// Otherwise the load runs on App.poolExecutor.
		if (StringUtils.isEmpty(path) && handler != null) {
			handler.sendEmptyMessage(URL_ERROR);
		} else {
			App.poolExecutor.execute(new LoadImageTask(path, handler));
		}
	}

	/**
	 * Load string..
	 * 
	 * @param path
	 *            the path
	 * @param updateID
	 *            the update id
	 * @param isCache
	 *            the is cache
	 * @param isHome
	 *            the is home
	 * @param handler
	 *            the handler
	 * @param strategy
	 *            the strategy
	 */
	public void loadString(Context context, String path, String updateID, boolean isCache, boolean isHome, String suffixFeature, Handler handler, int strategy) {
		if (StringUtils.isEmpty(path) && handler != null) {
			handler.sendEmptyMessage(URL_ERROR);
		} else {
			App.poolExecutor.execute(new LoadStringTask(context, path, updateID, isCache, isHome, suffixFeature, handler, strategy));
		}
	}

	/**
	 * Find..
	 * 
	 * @param key
	 *            the key
	 * @return the image
	 */
	private synchronized Image find(String key) {
		// Linear search by exact key under the instance lock. An empty key always misses, and so
		// does every key once close() has dropped the cache. An entry whose bitmap was reclaimed
		// is dropped, so the image is loaded again.
		if (!StringUtils.isEmpty(key) && imageCache != null) {
			for (Image mImage : imageCache) {
				if (mImage.getKey().equals(key)) {
					if (mImage.getBitmap() == null) {
						imageCache.remove(mImage);
						return null;
					}
					return mImage;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the..
	 * 
	 * @param image
	 *            the image
	 */
	private synchronized void add(Image image) {
		// After close() there is no cache to add to.
		if (image != null && imageCache != null) {
			// When full, the oldest half by insertion order is removed before adding. For example,
			// with a cap of 10 and 10 entries, 5 are removed, leaving 6 after the add.
			if (imageCache.size() >= maxCacheSize) {
				int count = imageCache.size() / 2;
				for (int i = 0; i < count; i++) {
					imageCache.remove(0);
				}
			}
			String key = image.getKey();
			// A duplicate key keeps the existing entry and drops the new one, even after eviction
			// has run.
			for (Image mimage : imageCache) {
				if (mimage.getKey().equals(key)) {
					return;
				}
			}
			imageCache.add(image);
		}
	}

	/**
	 * TODO Image处理<BR>
	 * 
	 */
	private final class Image {
		/**
		 * A soft reference lets the garbage collector reclaim the bitmap under memory pressure, so
		 * getBitmap can return null; find drops such an entry.
		 */
		private SoftReference<Bitmap> dReference;// 柔性引用
		private String key;

		/**
		 * Gets the key.
		 * 
		 * @return the key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * Gets the bitmap.
		 * 
		 * @return the bitmap
		 */
		public Bitmap getBitmap() {
			return dReference.get();
		}

		/**
		 * Instantiates a new image.
		 * 
		 * @param key
		 *            the key
		 * @param bitmap
		 *            the bitmap
		 */
		public Image(String key, Bitmap bitmap) {
			this.key = key;
			dReference = new SoftReference<Bitmap>(bitmap);
		}

	}

	/**
	 * TODO 加载String 内部类<BR>
	 * 
	 */
	private final class LoadStringTask implements Runnable {
		private String updateID;
		private Handler handler;
		private String path;
		private boolean isCache;
		private Context context;
		private boolean isHome;
		private String suffixFeature;
		private int strategy;

		/**
		 * 构造函数.
		 * 
		 * @param path
		 *            the path
		 * @param updateID
		 *            the update id
		 * @param isCache
		 *            the is cache
		 * @param isHome
		 *            the is home
		 * @param suffixFeature
		 *            the suffix feature 文件名称后缀 如:aaa.xml 即suffixFeature为xml
		 * @param handler
		 *            the handler
		 * @param strategy
		 *            the strategy
		 */
		public LoadStringTask(Context context, String path, String updateID, boolean isCache, boolean isHome, String suffixFeature, Handler handler, int strategy) {
			this.path = path;
			this.isCache = isCache;
			this.isHome = isHome;
			this.suffixFeature = suffixFeature;
			this.handler = handler;
			this.strategy = strategy;
			this.updateID = updateID;
			this.context = context;
		}

		@Override
		public void run() {
			// Lowers the worker thread's priority to 3 (NORM_PRIORITY 5 minus 2), below normal.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);
			String data = null;
			try {
				// An encoding failure leaves data null and is reported as LOAD_ERROR.
				data = DataUpdateLoadUtils.loadString(context, path, updateID, isCache, isHome, suffixFeature, strategy);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (handler != null) {
				if (data != null) {
					Message msg = new Message();
					msg.what = LOAD_SUCCESS;
					msg.obj = data;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(LOAD_ERROR);
				}
			}

		}
	}

	/**
	 * DESCRIPTION:加载Image 内部类.
	 */
	private final class LoadImageTask implements Runnable {
		private String path;
		private Handler handler;

		/**
		 * Instantiates a new load image task.
		 * 
		 * @param path
		 *            the path
		 * @param handler
		 *            the handler
		 */
		public LoadImageTask(String path, Handler handler) {
			this.path = path;
			this.handler = handler;
		}

		/**
		 * Notify..
		 * 
		 * @param what
		 *            the what
		 * @param obj
		 *            the obj
		 */
		private void notifyHandler(int what, Object obj) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = what;
				msg.obj = obj;
				handler.sendMessage(msg);
			}
		}

		/**
		 * (非 Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);
			Image mImage = find(path);
			// 无缓存则重新读取文件，并加入缓存，否则直接从缓存读取
			if (mImage != null) {
				notifyHandler(LOAD_SUCCESS, mImage.getBitmap());
			} else {
				// On disk the image is stored as "<hash>.jpg" using cache-first loading. In memory
				// it is keyed by the raw path.
				Bitmap bitmap = CacheManager.getInstance().loadImage(path, "jpg", true, CacheManager.LOAD_STRATEGY_CACHE_PRIOR);
				if (bitmap != null) {
					add(new Image(path, bitmap));
					notifyHandler(LOAD_SUCCESS, bitmap);
				} else {

					if (handler != null) {
						handler.sendEmptyMessage(LOAD_ERROR);
					}
				}
			}
		}
	}
}
