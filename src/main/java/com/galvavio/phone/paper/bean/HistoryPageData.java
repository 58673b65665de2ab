/*
 * Holds the list of past issues parsed from the history JSON; each entry is a MainPageData
 * subclass, so it answers the same getters as the home entry, such as getIssue and getZip.
 */
package com.galvavio.phone.paper.bean;

import java.util.List;

/**
 * Entry for the history listing; the URLs sit beside MainPageData's and are non-final statics
 * like them.
 */
public class HistoryPageData {

	public static String URL = "http://wireless.paper.example/aphone/history.json";
	public static String UPDATE_URL = "http://wireless.paper.example/aphone/history_update.json";

	private List<Data> data;

	public List<Data> getData() {
		return data;
	}

	public void setData(List<Data> data) {
		this.data = data;
	}

	/**
	 * One past issue: the same members as the home entry.
	 */
	public static class Data extends MainPageData {
	}
}
