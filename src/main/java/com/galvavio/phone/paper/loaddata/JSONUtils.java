package com.galvavio.phone.paper.loaddata;

import android.content.Context;

import com.galvavio.phone.paper.utils.BeanUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TODO JSON工具类<BR>
 * 
 */
public class JSONUtils {

	/**
	 * Gets the jSON object..
	 * 
	 * @param str
	 *            the str
	 * @return the jSON object
	 * @throws JSONException
	 *             the jSON exception
	 */
	public static JSONObject getJSONObject(String str) throws JSONException {
		// The input is a bare "root" member without braces. For example, "root":{"a":1} becomes
		// {"root":{"a":1}}. Returns null if there is no root object.
		return new JSONObject("{" + str + "}").optJSONObject("root");

	}

	/**
	 * Parses the..
	 * 
	 * @param <T>
	 *            the generic type
	 * @param str
	 *            the str
	 * @param classz
	 *            the classz
	 * @param context
	 *            the context
	 * @return the t
	 * @throws JSONException
	 *             the jSON exception
	 */
	public static <T> T parse(String str, Class<T> classz, Context context) throws JSONException {
		T t = null;
		// Null or empty input returns null without parsing.
		if (str != null && !"".equals(str)) {
			t = BeanUtils.convertJSONToObject(classz, getJSONObject(str), context);
		}
		return t;
	}

}
