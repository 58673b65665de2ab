/*
 * Writes bytes, strings, stream contents and serialized objects to files or streams, and reads
 * them back as bytes, strings or objects. Path and folder-plus-name overloads check their
 * arguments, create a missing folder with mkdirs, build a File and pass it to the File overload.
 * File writers create a missing file, refuse a directory and open it for overwrite, then hand off
 * to the stream overload, which writes and closes. String methods encode or decode with the given
 * charset around the matching byte method. Every stream a caller passes in is closed by the call,
 * including after a failure where the code uses finally.
 */
package com.galvavio.phone.paper.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class IOUtils {
	public static final String TAG = "IOUtils";

	/**
	 * Null or empty content returns before target is checked, so the stream stays open and
	 * untouched. Otherwise the whole array goes out in one write and target is then closed, so a
	 * caller cannot write to the same stream afterwards.
	 */
	public static void writeByte(OutputStream target, byte[] content) throws IOException {
		if (content == null || content.length == 0) {
			return;
		}
		if (target == null) {
			throw new NullPointerException("OutputStream is null.");
		} else {
			target.write(content);
			ObjectUtils.close(target);
		}
	}

	/**
	 * Creates a missing file, refuses a directory, then truncates and refills it. The
	 * empty-content check sits in the stream overload, after the file is opened, so an empty array
	 * still truncates an existing file: a 500-byte file ends at 0 bytes.
	 */
	public static void writeByte(File target, byte[] content) throws IOException {
		if (target == null) {
			throw new NullPointerException("target is null,can't write to.");
		}
		// 先判断文件是否创建
		String targetName = target.getAbsolutePath();
		if (!target.exists()) {
			try {
				// This does not create parent folders; a missing parent ends in the IOException
				// below. Only the folder-plus-name overloads call mkdirs.
				target.createNewFile();
			} catch (IOException e) {
				throw new IOException(LogUtils.formatError(targetName, "target file create failed,please check your limits of authority for write."));
			}
		}
		// Reached when the path already exists as a directory; the RuntimeException is unchecked,
		// so it is not covered by the throws clause.
		if (!target.isFile()) {
			throw new RuntimeException(LogUtils.formatError(targetName, "target file is a dirtory,can't write to."));
		}
		OutputStream outputStream = new FileOutputStream(target);
		try {
			writeByte(outputStream, content);
		} finally {
			// the delegate leaves the stream open for empty content or a failed write
			ObjectUtils.close(outputStream);
		}
	}

	/**
	 * A null folder or an empty name is reported as a NullPointerException. mkdirs also creates
	 * every missing ancestor, so a deep new path works in one call.
	 */
	public static void writeByte(File dir, String name, byte[] content) throws IOException {
		if (dir == null || StringUtils.isEmpty(name)) {
			throw new NullPointerException("file name is null.");
		} else {
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new IOException(LogUtils.formatError(dir.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
				}
			}
		}
		File file = new File(dir, name);
		writeByte(file, content);
	}

	public static void writeByte(String path, byte[] content) throws IOException {
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("file is null.");
		}
		File file = new File(path);
		writeByte(file, content);
	}

	/**
	 * Same as the File-folder overload, but the folder comes from a path string, which must not be
	 * empty.
	 */
	public static void writeByte(String dirPath, String name, byte[] content) throws IOException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("file is null.");
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException(LogUtils.formatError(dir.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		File file = new File(dir, name);
		writeByte(file, content);
	}

	/**
	 * Empty content returns before encoding, so neither charsetName nor target is checked and the
	 * stream is left open. Otherwise the bytes go to the stream overload, which closes target.
	 */
	public static void writeString(OutputStream target, String content, String charsetName) throws IOException {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		byte[] byteContent = null;
		try {
			byteContent = content.getBytes(charsetName);
		} catch (Exception e) {
			// The catch takes every exception from getBytes, so a null charset name also ends here
			// as UnsupportedEncodingException keyed by the name.
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		writeByte(target, byteContent);
	}

	/**
	 * Unlike writeByte with an empty array, empty content here returns before the file is touched,
	 * so an existing file keeps its content.
	 */
	public static void writeString(File file, String content, String charsetName) throws IOException {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		byte[] byteContent = null;
		try {
			byteContent = content.getBytes(charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		writeByte(file, byteContent);
	}

	public static void writeString(String path, String content, String charsetName) throws IOException {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		byte[] byteContent = null;
		try {
			byteContent = content.getBytes(charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		writeByte(path, byteContent);
	}

	public static void writeString(File dir, String name, String content, String charsetName) throws IOException {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		byte[] byteContent = null;
		try {
			byteContent = content.getBytes(charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		writeByte(dir, name, byteContent);
	}

	public static void writeString(String dirPath, String name, String content, String charsetName) throws IOException {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		byte[] byteContent = null;
		try {
			byteContent = content.getBytes(charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		writeByte(dirPath, name, byteContent);
	}

	/**
	 * A null inputStream returns before the file is created. The copy overwrites the file in 1 KB
	 * chunks, and both streams are closed whether the copy ends or fails, so the caller's input is
	 * consumed and closed.
	 */
	public static void writeStream(File target, InputStream inputStream) throws IOException {
		if (target == null) {
			throw new NullPointerException("file is null,can't write to.");
		}
		if (inputStream == null) {
			return;
		}
		// 先判断文件是否创建
		if (!target.exists()) {
			try {
				target.createNewFile();
			} catch (IOException e) {
				throw new IOException(LogUtils.formatError(target.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		if (!target.isFile()) {
			throw new RuntimeException(LogUtils.formatError(target.getAbsolutePath(), "target file is a dirtory,can't write to."));
		}
		OutputStream outputStream = new FileOutputStream(target);
		byte[] buffer = new byte[1024];
		int length = -1;
		try {
			// read returns -1 only at end of stream. Each pass writes just the length bytes
			// actually read, since a read may fill less than the buffer.
			while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} finally {
			ObjectUtils.close(inputStream);
			ObjectUtils.close(outputStream);
		}
	}

	public static void writeStream(String path, InputStream inputStream) throws IOException {
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("path is null,can't write to.");
		}
		File file = new File(path);
		writeStream(file, inputStream);
	}

	public static void writeStream(String dirPath, String name, InputStream inputStream) throws IOException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("file is null,can't write to.");
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException(LogUtils.formatError(dir.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		File file = new File(dir, name);
		writeStream(file, inputStream);
	}

	public static void writeStream(File dir, String name, InputStream inputStream) throws IOException {
		if (dir == null || StringUtils.isEmpty(name)) {
			throw new NullPointerException("file is null,can't write to.");
		}
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException(LogUtils.formatError(dir.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		File file = new File(dir, name);
		writeStream(file, inputStream);
	}

	/**
	 * A null object returns before target is even checked. The file then holds exactly one
	 * serialized object, replacing earlier content because the append flag is false;
	 * readObject(File) reads that single object back.
	 */
	public static void writeObject(Object object, File target) throws IOException {
		if (object == null) {
			return;
		}
		if (target == null) {
			throw new NullPointerException("file is null,can't write to.");
		}
		// 先判断文件是否创建
		if (!target.exists()) {
			try {
				target.createNewFile();
			} catch (IOException e) {
				throw new IOException(LogUtils.formatError(target.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		if (!target.isFile()) {
			throw new RuntimeException(LogUtils.formatError(target.getAbsolutePath(), "target file is a dirtory,can't write to."));
		}
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target, false));
		try {
			out.writeObject(object);
		} finally {
			ObjectUtils.close(out);
		}
	}

	public static void writeObject(Object object, String path) throws IOException {
		// Same test as StringUtils.isEmpty in the sibling overloads: null or "" both throw.
		if (path == null || "".equals(path)) {
			throw new NullPointerException("path is null,can't write to.");
		}
		File file = new File(path);
		writeObject(object, file);
	}

	public static void writeObject(Object object, String dirPath, String name) throws IOException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dirPath or name is null,can't write to.");
		}
		File dir = new File(dirPath);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException(LogUtils.formatError(dir.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		File file = new File(dir, name);
		writeObject(object, file);
	}

	public static void writeObject(Object object, File dir, String name) throws IOException {
		if (dir == null || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dir or name is null,can't write to.");
		}
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException(LogUtils.formatError(dir.getAbsolutePath(), "target file create failed,please check your limits of authority for write."));
			}
		}
		File file = new File(dir, name);
		writeObject(object, file);
	}

	/**
	 * Collects the entire stream in memory until read returns -1, so its content must fit in
	 * memory. An empty stream gives a zero-length array, not null. The input is closed even when a
	 * read fails.
	 */
	public static byte[] readByte(InputStream in) throws IOException {
		if (in == null) {
			throw new NullPointerException("InputStream is null,can't read from it.");
		}
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				writer.write(buffer, 0, len);
			}
		} finally {
			ObjectUtils.close(in);
		}
		byte[] result = writer.toByteArray();
		ObjectUtils.close(writer);
		return result;
	}

	/**
	 * A missing file is reported as a NullPointerException, not a FileNotFoundException. A
	 * directory passes this check and fails when FileInputStream opens it.
	 */
	public static byte[] readByte(File file) throws IOException {
		if (file == null || !file.exists()) {
			throw new NullPointerException("file is null,can't read from it.");
		}
		InputStream reader = new FileInputStream(file);
		return readByte(reader);
	}

	/**
	 * dirPath is not checked for existence here; a missing folder fails at the file check in
	 * readByte(File).
	 */
	public static byte[] readByte(String dirPath, String name) throws IOException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dirPath or name is null,can't read from it.");
		}
		File file = new File(dirPath, name);
		return readByte(file);
	}

	/**
	 * Unlike the path-string overload, the folder must already exist or a NullPointerException is
	 * thrown.
	 */
	public static byte[] readByte(File dir, String name) throws IOException {
		if (dir == null || !dir.exists() || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dir or name is null,can't read from it.");
		}
		File file = new File(dir, name);
		return readByte(file);
	}

	public static byte[] readByte(String path) throws IOException {
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("path is null,can't read from it.");
		}
		File file = new File(path);
		return readByte(file);
	}

	/**
	 * The catch also covers the read, so a failure such as a missing file surfaces as
	 * UnsupportedEncodingException keyed by charsetName, not by the path.
	 */
	public static String readString(InputStream in, String charsetName) throws IOException {
		String result = null;
		try {
			result = new String(readByte(in), charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		return result;
	}

	public static String readString(File file, String charsetName) throws IOException {
		String result = null;
		try {
			result = new String(readByte(file), charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		return result;
	}

	public static String readString(String dirPath, String name, String charsetName) throws IOException {
		String result = null;
		try {
			result = new String(readByte(dirPath, name), charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		return result;
	}

	public static String readString(File dir, String name, String charsetName) throws IOException {
		String result = null;
		try {
			result = new String(readByte(dir, name), charsetName);
		} catch (Exception e) {
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		return result;
	}

	public static String readString(String path, String charsetName) throws IOException {
		String result = null;
		try {
			result = new String(readByte(path), charsetName);
		} catch (Exception e) {
			// Only this overload prints the stack trace before wrapping the failure.
			e.printStackTrace();
			throw new UnsupportedEncodingException(LogUtils.formatError(charsetName, "this encode is not supported."));
		}
		return result;
	}

	/**
	 * Reads exactly one object and closes the stream, and with it the file underneath, so a second
	 * object cannot be read from the same stream. ClassNotFoundException passes through when the
	 * object's class is not available.
	 */
	public static Object readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		if (objectInputStream == null) {
			throw new NullPointerException("objectInputStream is null,can't read from it.");
		}
		Object result = null;
		try {
			result = objectInputStream.readObject();
		} finally {
			ObjectUtils.close(objectInputStream);
		}

		return result;
	}

	public static Object readObject(File target) throws IOException, ClassNotFoundException {
		if (target == null) {
			throw new NullPointerException("target is null,can't read from it.");
		}
		if (!target.exists()) {
			// A missing target is reported as a NullPointerException carrying the absolute path.
			throw new NullPointerException(LogUtils.formatError(target.getAbsolutePath(), "target is not exists,can't read from it."));
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(target);
		} catch (Exception e) {
			// Any failure to open, such as a directory or a file without read permission, becomes
			// FileNotFoundException keyed by the path.
			throw new FileNotFoundException(LogUtils.formatError(target.getAbsolutePath(), "target is not found."));
		}
		// The constructor reads the stream header immediately. An empty or non-serialized file
		// fails here with an IOException, and the file is closed.
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(in);
		} catch (IOException e) {
			ObjectUtils.close(in);
			throw e;
		}
		return readObject(ois);
	}

	/**
	 * The folder is not checked for existence; readObject(File) reports a missing result.
	 */
	public static Object readObject(String dirPath, String name) throws IOException, ClassNotFoundException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dirPath or name is null,can't read from it.");
		}
		File file = new File(dirPath, name);
		return readObject(file);
	}

	/**
	 * The folder must exist, otherwise a NullPointerException is thrown before the file is looked
	 * up.
	 */
	public static Object readObject(File dir, String name) throws IOException, ClassNotFoundException {
		if (dir == null || !dir.exists() || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dir or name is null,can't read from it.");
		}
		File file = new File(dir, name);
		return readObject(file);
	}

	public static Object readObject(String path) throws IOException, ClassNotFoundException {
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("path is null,can't read from it.");
		}
		File file = new File(path);
		return readObject(file);
	}
}
