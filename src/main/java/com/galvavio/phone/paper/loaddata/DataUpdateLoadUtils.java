package com.galvavio.phone.paper.loaddata;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

/**
 * TODO 数据加载工具<BR>
 * 判断更新加载
 * 
 */
public class DataUpdateLoadUtils {

	/**
	 * 如果updateID为空直接加载.
	 * 
	 * @param context
	 *            the context
	 * @param path
	 *            the path
	 * @param updateID
	 *            the update id
	 * @param isCache
	 *            the is cache
	 * @param isHome
	 *            (是否为首页 true 为加载最新数据)
	 * @param suffixFeature
	 *            the suffix feature
	 * @param strategy
	 *            the strategy
	 * @return the string
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public static String loadString(Context context, String path, String updateID, boolean isCache, boolean isHome, String suffixFeature, int strategy) throws UnsupportedEncodingException {
		// A null updateID uses the given strategy. Otherwise, if the remote timestamp changed, the
		// home page deletes the whole cache and loads from the network, and other pages load from
		// the network only. If it is unchanged, the given strategy is used. hasUpdate stores the
		// new timestamp, so an immediate second check returns false.
		return updateID != null ? RemoteDataUpdateChecker.hasUpdate(updateID, context) ? isHome ? CacheManager.getInstance().loadString(path, suffixFeature, isCache, CacheManager.LOAD_STRATEGY_ONLY_IN_NET_DELETE_CACHE) : CacheManager.getInstance().loadString(path, suffixFeature, isCache, CacheManager.LOAD_STRATEGY_ONLY_IN_NET) : CacheManager.getInstance().loadString(path, suffixFeature, isCache, strategy) : CacheManager.getInstance().loadString(path, suffixFeature, isCache, strategy);

	}

	/**
	 * Load image..
	 * 
	 * @param context
	 *            the context
	 * @param path
	 *            the path
	 * @param isCache
	 *            the is cache
	 * @param suffixFeature
	 *            the suffix feature
	 * @param strategy
	 *            the strategy
	 * @return the bitmap
	 */
	public static Bitmap loadImage(Context context, String path, boolean isCache, String suffixFeature, int strategy) {
		// Passes straight through to CacheManager with the same arguments.
		return CacheManager.getInstance().loadImage(path, suffixFeature, isCache, strategy);
	}

}
