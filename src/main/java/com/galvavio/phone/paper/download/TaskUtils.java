/*
 * Builds download paths under a fixed folder on external storage. Each task gets its own
 * directory, named after its id's hash code, and a working file name derived from the source URL.
 * The root folder is created when the class loads, and each task directory the first time it is
 * asked for.
 */
package com.galvavio.phone.paper.download;

import android.os.Environment;

import java.io.File;

public class TaskUtils {
	
	// 下载正在下载的后缀
	public  static final String DOWNLOADING_FILE_SUFFIX_NAME = "temp.zip";
	// 下载的根目录
	public  static final String DOWNLOAD_ROOT_CATALOG = Environment
			.getExternalStorageDirectory() + "/galvavio/download/";
	
	public static final String getDownloadCatalog(String id){
		
		// A null or empty id gives null, and no directory is made.
		if("".equals(id) || id == null){
			return null;
		}else{
			String intString = String.valueOf(id.hashCode());
			File dir = new File(DOWNLOAD_ROOT_CATALOG,intString);
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			return dir.getAbsolutePath();
		}
	}
	
	public static final String getDownloadFilePrefixName(String sourceURL){
		
		if("".equals(sourceURL) || sourceURL == null){
			return null;
		}else{
			
			// The file name without its extension; a name with no '.' is kept whole.
			int startIndex = sourceURL.lastIndexOf("/") + 1;
			int stopIndex = sourceURL.lastIndexOf(".");
			// Example: ".../paper.zip" gives "paper", and getDownloadingFileName then gives
			// "paper.temp.zip".
			return sourceURL.substring(startIndex,stopIndex < startIndex ? sourceURL.length() : stopIndex);
		}
	}
	
	public static final String getDownloadingFileName(String sourceURL){
		return getDownloadFilePrefixName(sourceURL) + "." + DOWNLOADING_FILE_SUFFIX_NAME;
	}
	
	
	
	static {
		// 创建根目录
		File dir = new File(DOWNLOAD_ROOT_CATALOG);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
}
