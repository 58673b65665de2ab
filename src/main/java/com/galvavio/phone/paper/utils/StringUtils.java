/*
 * A single null-or-empty test; a string of spaces counts as not empty.
 */
package com.galvavio.phone.paper.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
