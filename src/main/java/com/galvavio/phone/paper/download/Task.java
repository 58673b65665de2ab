/*
 * A plain bean whose fields map onto the rows that TaskDriver stores; every field has a getter and
 * setter, and a new task starts unfinished with its creation time already stamped.
 */
package com.galvavio.phone.paper.download;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下载任务: one row of DBHelp's download_task table. Sizes are byte counts.
 */
public class Task {

	/**
	 * These are the values kept in status; a task becomes FINISHED only through setStatus, since
	 * nothing here compares finishedSize with totalSize.
	 */
	public static final int UNFINISHED = 0;
	public static final int FINISHED = 1;

	private String url;
	private String name;
	private String id;
	private int status = UNFINISHED;
	private String coverUrl;
	private String issueDate;
	private long totalSize;
	private long finishedSize;
	private String catalog;
	private String fileName;
	/**
	 * The stamp is taken when the object is built, to the minute and in the device's default zone,
	 * so a task built at nine in the evening reads 21:00; TaskDriverTest shows it survives a round
	 * trip through the table.
	 */
	private String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	/**
	 * Starts null and nothing in this class sets it except its setter.
	 */
	private String alterTime;
	// 添加到下载列表后是否自动开始（不存入数据库）
	private boolean autoStart = false;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getFinishedSize() {
		return finishedSize;
	}

	public void setFinishedSize(long finishedSize) {
		this.finishedSize = finishedSize;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getAlterTime() {
		return alterTime;
	}

	public void setAlterTime(String alterTime) {
		this.alterTime = alterTime;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
}
