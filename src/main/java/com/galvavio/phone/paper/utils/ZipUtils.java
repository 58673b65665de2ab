/*
 * Extracts a zip archive, given as a file or a stream, into a folder that is created if missing.
 * unZipFile opens the file and hands the stream to unZipStream. unZipStream walks the entries in
 * order, creates folders and writes each file entry, skipping entries that resolve outside the
 * target.
 */
package com.galvavio.phone.paper.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * 解压
	 * 
	 * @param zipFile
	 */
	public static void unZipFile(File zipFile, String dirPath) throws IOException {
		if (zipFile == null) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(zipFile);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException(LogUtils.formatError(zipFile.getAbsolutePath(), "file not found,can't unZip from it."));
		}
		try {
			unZipStream(in, dirPath);
		} finally {
			// unZipStream closes it too, except when it refuses the target folder first
			ObjectUtils.close(in);
		}
	}

	/**
	 * 解压缩
	 * 
	 * @param zipStream
	 */
	public static void unZipStream(InputStream zipStream, String unzipPath) throws IOException {
		if (zipStream == null) {
			return;
		}
		if (unzipPath == null) {
			throw new NullPointerException("dirPath is null,can't unZip to it.");
		}
		File file = new File(unzipPath);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				throw new IOException(LogUtils.formatError(file.getAbsolutePath(), "dir file create failed,please check your limits of authority for write."));
			}
		} else {
			if (!file.isDirectory()) {
				throw new RuntimeException(LogUtils.formatError(file.getAbsolutePath(), "target file is a file,can't unZip to it."));
			}
		}

		ZipInputStream zipIn = null;
		FileOutputStream fos = null;
		try {
			zipIn = new ZipInputStream(zipStream);
			// The trailing separator makes the prefix test match whole folder names. With target
			// /data/out, an entry resolving to /data/outside/x does not start with "/data/out/"
			// and is skipped.
			String dirCanonical = file.getCanonicalPath() + File.separator;
			ZipEntry zipEntry = null;
			String szName = "";
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				szName = zipEntry.getName();
				File f = new File(unzipPath + File.separator + szName);
				// 跳过指向解压目录之外的条目
				if (!f.getCanonicalPath().startsWith(dirCanonical)) {
					continue;
				}
				if (zipEntry.isDirectory()) {
					f.mkdirs();
				} else {
					// Parents are created here because an archive may list a file without first
					// listing its folder entry.
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					fos = new FileOutputStream(f);
					byte[] buffer = new byte[1024 * 2];
					int count = 0;
					// read returns at most the rest of the current entry and then -1, so each pass
					// writes one entry only.
					while ((count = zipIn.read(buffer, 0, buffer.length)) > 0) {
						fos.write(buffer, 0, count);
					}
					// Closed per entry because fos is reused; the finally block then only needs to
					// close the last one, if an entry failed mid-write.
					ObjectUtils.close(fos);
				}
			}
			zipIn.close();
		} catch (IOException e) {
			e.printStackTrace();
			// a damaged archive or a failed write is the caller's to handle
			throw e;
		} finally {
			ObjectUtils.close(fos);
			ObjectUtils.close(zipIn);
		}
	}
}
