/*
 * Keeps a thread-safe, in-memory map from task id to download status. It is loaded from the task
 * database when constructed and updated later by callers such as the download controller. Stored
 * tasks whose status is neither FINISHED nor UNFINISHED are not loaded.
 */
package com.galvavio.phone.paper.download;

import android.content.Context;

import com.galvavio.phone.paper.db.TaskDriver;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 查任务专用的视图
 */
public class TaskQueryView {

	public enum DownloadStatus {
		FINISHED, UNFINISHED, UNDOWNLOAD
	}

	private ConcurrentHashMap<String, DownloadStatus> maps = new ConcurrentHashMap<String, DownloadStatus>();

	public TaskQueryView(Context context) {
		
		List<Task> data = TaskDriver.getInstance(context).getAll();
		for (Task task : data) {
			if(task.getStatus() == Task.FINISHED){
				add(task.getId(), DownloadStatus.FINISHED);
			}else if(task.getStatus() == Task.UNFINISHED){
				add(task.getId(), DownloadStatus.UNFINISHED);
			}
		}
	}

	/**
	 * A repeated id replaces the earlier status, and ConcurrentHashMap rejects a null id or
	 * status.
	 */
	public void add(String id, DownloadStatus status) {
		maps.put(id, status);
	}

	public void delete(String id) {
		maps.remove(id);
	}

	public DownloadStatus find(String id) {
		return maps.get(id);
	}

	public boolean isLoading(String id) {
		return find(id) == DownloadStatus.UNFINISHED;
	}

	public boolean isFinished(String id) {
		return find(id) == DownloadStatus.FINISHED;
	}

	public boolean isUnDownload(String id) {
		// An id never added, or since deleted, counts as not downloaded, the same as UNDOWNLOAD.
		return find(id) == DownloadStatus.UNDOWNLOAD || find(id) == null;
	}

	public int getSize(){
		return maps.size();
	}
}
