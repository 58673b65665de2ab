/*
 * Formats the "[key]:description" error text that the other utilities put into their exceptions.
 */
package com.galvavio.phone.paper.utils;

public class LogUtils {
	
	public static String formatError(String errorKey, String errorDescription) {
		return "[" + ObjectUtils.convertToString(errorKey, "null") + "]:" + ObjectUtils.convertToString(errorDescription, "null");
	}
}
