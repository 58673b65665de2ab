package com.galvavio.phone.paper.config;

/**
 * 保存APP全局配置信息
 * 
 */
public class AppConfig {

	/**
	 * 版本号
	 */
	public static String version_code = "1.0";

	/**
	 * 终端分辨率
	 */
	public static String display_resolution_code = "1";

	/**
	 * 终端分辨率
	 */
	public static DisplayResolution displayResolution = new DisplayResolution(480, 800);
}
