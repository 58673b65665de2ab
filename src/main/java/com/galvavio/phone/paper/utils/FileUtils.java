package com.galvavio.phone.paper.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * 此工具类负责对文件进行搜索和删除！
 * 
 */
public class FileUtils {

	/**
	 * 在指定名称和路径的文件加中查找指定的文件可能集合。
	 * 
	 * @param store
	 * @param dir
	 * @param name
	 * @param suffixFeature
	 * @throws FileNotFoundException
	 */
	public static void searchFiles(Collection<File> store, File dir, String name, String suffixFeature) throws FileNotFoundException {
		// A dir that does not exist is also reported as NullPointerException, not
		// FileNotFoundException.
		if (StringUtils.isEmpty(name) || dir == null || !dir.exists()) {
			throw new NullPointerException("dir or name is null, can't execute search.");
		} else {
			File file = new File(dir, name);
			FileUtils.searchFiles(store, file, suffixFeature);
		}
	}

	/**
	 * 在指定的文件路径中查找指定的文件可能集合
	 * 
	 * @param store
	 * @param path
	 * @param suffixFeature
	 * @throws FileNotFoundException
	 */
	public static void searchFiles(Collection<File> store, String path, String suffixFeature) throws FileNotFoundException {
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("path is null, can't execute search.");
		} else {
			File file = new File(path);
			FileUtils.searchFiles(store, file, suffixFeature);
		}
	}

	/**
	 * 在指定名称和路径的文件加中查找指定的文件可能集合。
	 * 
	 * @param store
	 * @param dirPath
	 * @param name
	 * @param suffixFeature
	 * @throws FileNotFoundException
	 */
	public static void searchFiles(Collection<File> store, String dirPath, String name, String suffixFeature) throws FileNotFoundException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dirPath or name is null, can't execute search.");
		} else {
			File file = new File(dirPath, name);
			FileUtils.searchFiles(store, file, suffixFeature);
		}
	}

	/**
	 * 在指定的文件或文件夹中查找指定的文件可能集合。 注意：此方法在不存在指定文件目录的情况下会抛出FileNotFoundException！
	 * 
	 * @param store
	 * @param target
	 * @param suffixFeature
	 * @throws FileNotFoundException
	 */
	public static void searchFiles(Collection<File> store, File target, String suffixFeature) throws FileNotFoundException {
		if (store == null) {
			throw new NullPointerException("store is null,can't execute search.");
		}
		if (target == null) {
			throw new NullPointerException("dir is null,can't execute search.");
		}
		if (suffixFeature == null) {
			throw new NullPointerException("suffixFeature is null,can't execute search.");
		}
		// Only the starting target is checked for existence; missing arguments are reported as
		// NullPointerException, not FileNotFoundException.
		if (!target.exists()) {
			throw new FileNotFoundException(LogUtils.formatError(target.getAbsolutePath(), "dir not found,can't execute search."));
		}
		if (target.isFile()) {
			// The suffix match is case-sensitive; matches are appended to store, which is never
			// cleared, so results add up across calls.
			if (target.getName().endsWith(suffixFeature)) {
				store.add(target);
			}
		} else if (target.isDirectory()) {
			File[] files = target.listFiles();
			// listFiles returns null for an unreadable directory, which is skipped without error.
			if ((files != null) && (files.length != 0)) {
				for (int i = 0; i < files.length; i++) {
					File temp = files[i];
					FileUtils.searchFiles(store, temp, suffixFeature);
				}
			}
		}
	}
	/**
	 * 删除文件或文件目录<br>
	 * # 注意： 此方法用于删磁盘的的一个文件或文件夹<br>
	 * # 当文件存在且能正常删除会正常返回，否则抛出异常
	 * 
	 * @param file
	 * @throws IOException
	 */
	public static void deleteFile(File file) throws IOException {
		if (file == null) {
			throw new NullPointerException("file is null,can't execute delete this file.");
		}
		// A missing file raises NullPointerException rather than IOException, so callers catching
		// only IOException will not see it.
		if (!file.exists()) {
			throw new NullPointerException(LogUtils.formatError(file.getAbsolutePath(), "file is not exists,can't execute delete file."));
		}
		if (file.isFile()) {
			if (!file.delete()) {
				throw new IOException(LogUtils.formatError(file.getAbsolutePath(), "target file delete failed,please check your limits of authority for write."));
			}
		} else if (file.isDirectory()) {
			// Children are deleted first because File.delete fails on a directory that is not
			// empty. A link to a directory is deleted as a link: what it points to stays.
			File link = new File(file.getAbsoluteFile().getParentFile().getCanonicalFile(), file.getName());
			File[] files = link.getCanonicalFile().equals(link.getAbsoluteFile()) ? file.listFiles() : null;
			if (files != null && files.length != 0) {
				for (int i = 0; i < files.length; i++) {
					File temp = files[i];
					// If a child fails, the exception stops the walk and entries deleted so far
					// stay deleted.
					FileUtils.deleteFile(temp);
				}
			}
			if (!file.delete()) {
				throw new IOException(LogUtils.formatError(file.getAbsolutePath(), "target file delete failed,please check your limits of authority for write."));
			}
		}
	}
	/**
	 * 根据文件夹和名称删除文件，此方法自行将此两个参数封装成一个文件对象、文件不存在将会抛出异常<br>
	 * # 注意： 此方法用于删磁盘的的一个文件或文件夹<br>
	 * # 当文件存在且能正常删除会正常返回，否则抛出异常
	 * 
	 * @param dirPath
	 * @param name
	 * @throws IOException
	 */
	public static void deleteFile(String dirPath, String name) throws IOException {
		if (StringUtils.isEmpty(dirPath) || StringUtils.isEmpty(name)) {
			throw new NullPointerException("dir or name is null,can't execute delete file by dirPath and name description.");
		} else {
			File file = new File(dirPath, name);
			FileUtils.deleteFile(file);
		}

	}
	/**
	 * 根据文件夹和名称删除文件，此方法自行将此两个参数封装成一个文件对象,此方法也处理文件夹形式<br>
	 * # 注意： 此方法用于删磁盘的的一个文件或文件夹<br>
	 * # 当文件存在且能正常删除会正常返回，否则抛出异常
	 * 
	 * @param dir
	 * @param name
	 * @throws IOException
	 */
	public static void deleteFile(File dir, String name) throws IOException {
		// dir must already exist; the named entry inside it is then checked again by deleteFile.
		if (StringUtils.isEmpty(name) || dir == null || !dir.exists()) {
			throw new NullPointerException("dir or name is null,can't execute delete file by dir and name description.");
		} else {
			File file = new File(dir, name);
			FileUtils.deleteFile(file);
		}
	}
	/**
	 * 根据文件路径删除文件，此方法会先将此参数封装成一个文件对象,此方法也处理文件夹形式<br>
	 * # 注意： 此方法用于删磁盘的的一个文件或文件夹<br>
	 * # 当文件存在且能正常删除会正常返回，否则抛出异常
	 * 
	 * @param path
	 * @throws IOException
	 */
	public static void deleteFile(String path) throws IOException {
		if (StringUtils.isEmpty(path)) {
			throw new NullPointerException("path is null,can't execute delete file by this path description.");
		} else {
			File file = new File(path);
			FileUtils.deleteFile(file);
		}
	}
}
