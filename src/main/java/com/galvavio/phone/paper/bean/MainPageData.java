/*
 * Plain holder for one home-page entry (id, issue, cover and zip strings) plus the addresses of
 * the home listing and its update listing; it does no parsing or checking.
 */
package com.galvavio.phone.paper.bean;

public class MainPageData {

	private String id;
	private String issue;
	private String cover;
	private String zip;

	/**
	 * Public and non-final, so any code can reassign these addresses at runtime.
	 */
	public static String URL = "http://wireless.paper.example/aphone/home.json";
	public static String UPDATE_URL = "http://wireless.paper.example/aphone/home_update.json";

	public MainPageData() {
	}

	public MainPageData(String id, String issue, String cover, String zip) {
		this.id = id;
		this.issue = issue;
		this.cover = cover;
		this.zip = zip;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

}
