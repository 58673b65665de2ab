/*
 * Two null-tolerant helpers: one gives an object's text or a fallback, the other closes a stream
 * or file without ever throwing, even when the argument is null.
 */
package com.galvavio.phone.paper.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 对象工具类
 */
public class ObjectUtils {

	/**
	 * Returns the object's text, or the fallback when the object is null.
	 */
	public static String convertToString(Object object, String fallback) {
		return object == null ? fallback : object.toString();
	}

	/**
	 * Closes quietly: a null argument is ignored and an IOException is only printed.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
