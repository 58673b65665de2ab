package com.galvavio.phone.paper.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLUtils {
	public static void writeToFile(File target, String url) throws IOException {
		if (StringUtils.isEmpty(url) || !url.startsWith("http://")) {
			throw new IllegalArgumentException(LogUtils.formatError(url, "url format error."));
		}
		// 先判断文件是否创建
		if (!target.exists()) {
			target.createNewFile();
		}
		FileOutputStream out = null;
		InputStream in = null;
		URL mUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(3000);
		try {
			// The file is replaced only by a 200 answer's content; any other answer is an error.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				out = new FileOutputStream(target);
				in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, len);
				}
			} else {
				throw new IOException(LogUtils.formatError(url, "response code is " + connection.getResponseCode() + "."));
			}
		} finally {
			connection.disconnect();
			ObjectUtils.close(in);
			ObjectUtils.close(out);
		}
	}

	/**
	 * Returns null when the answer is not 200, when the server sends no Content-Length (-1), or
	 * when fewer bytes arrive than announced. For example, Content-Length 2048 with 1500 bytes
	 * read gives null.
	 */
	public static byte[] readByte(String url) throws IOException {
		if (StringUtils.isEmpty(url) || !url.startsWith("http://")) {
			throw new IllegalArgumentException(LogUtils.formatError(url, "url format error."));
		}
		byte[] result = null;
		URL mUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(3000);
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				long totalSize = connection.getContentLength();
				result = IOUtils.readByte(in);
				if (result.length < totalSize || totalSize == -1) {
					return null;
				}
			}
		} finally {
			connection.disconnect();
		}
		return result;
	}
	
	/**
	 * A null array from readByte makes the String constructor throw, and that also surfaces as
	 * UnsupportedEncodingException keyed by charsetName.
	 */
	public static String readString(String url, String charsetName) throws IOException {
		byte[] byteContent = readByte(url);
		String strContent = null;
		try {
			strContent = new String(byteContent, charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		return strContent;
	}
}
