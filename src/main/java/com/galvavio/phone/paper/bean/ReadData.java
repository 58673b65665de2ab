/*
 * Models one issue's reading data as a serializable tree: ReadData holds IndexData sections, each
 * holding PageData, each holding NewsData titles and vHtml keys. Static helpers build the address
 * of an issue's data.json or data_update.json, either remote or under the local download catalog
 * from TaskUtils. Page lookups flatten every section's pages into one new list on each call, then
 * search it by position or by vHtml. Set isLocal and id before setPageDir and setNewsVDir, since
 * both branch on isLocal and the local branch builds paths from id.
 */
package com.galvavio.phone.paper.bean;

import com.galvavio.phone.paper.download.TaskUtils;
import com.galvavio.phone.paper.utils.LogUtils;
import com.galvavio.phone.paper.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReadData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String issue;
	private int indexNumber;
	private int pageNumber;
	private String pageDir;
	private int newsNumber;
	private String newsVDir;
	private List<IndexData> indexData;
	private boolean isLocal=false;

	public static String getDataUrl(String id,boolean isLocal){
		if(StringUtils.isEmpty(id)){
			throw new NullPointerException("id is null,can't get data url.");
		}
		StringBuilder builder=new  StringBuilder();
		if(!isLocal){
			builder.append("http://wireless.paper.example/aphone/");
			builder.append(id);
			builder.append("/data.json");
		}else{
			String pre=TaskUtils.getDownloadCatalog(id);
			// The slash is added only when missing, so a catalog with or without a trailing slash
			// yields one separator.
			if(!pre.endsWith("/")){
				pre+="/";
			}
			builder.append(pre);
			builder.append("json");
			builder.append("/data.json");
		}
		return builder.toString();
	}
	
	/**
	 * Same layout as getDataUrl but ending in data_update.json, for the update file of the same
	 * issue.
	 */
	public static String getUpDateDataUrl(String id,boolean isLocal){
		if(StringUtils.isEmpty(id)){
			throw new NullPointerException("id is null,can't get update data url.");
		}
		
		StringBuilder builder=new  StringBuilder();
		if(!isLocal){
			builder.append("http://wireless.paper.example/aphone/");
			builder.append(id);
			builder.append("/data_update.json");
		}else{
			String pre=TaskUtils.getDownloadCatalog(id);
			if(!pre.endsWith("/")){
				pre+="/";
			}
			builder.append(pre);
			builder.append("json");
			builder.append("/data_update.json");
		}
		return builder.toString();
	}
	

	public ReadData() {
	}

	/**
	 * Concatenates the pages of every section in section order into a fresh list; returns null,
	 * not an empty list, when indexData is null or empty.
	 */
	public List<PageData> getAllPageData() {
		if (indexData != null && indexData.size() != 0) {
			List<PageData> pages = new ArrayList<ReadData.PageData>();
			for (int i = 0; i < indexData.size(); i++) {
				pages.addAll(indexData.get(i).getPageData());
			}
			return pages;
		}
		return null;
	}

	/**
	 * The index counts across all sections: with sections of 3 and 4 pages, index 4 is the second
	 * page of the second section. An index out of range throws IndexOutOfBoundsException.
	 */
	public PageData getPageData(int index) {
		List<PageData> allPage = getAllPageData();
		if(allPage!=null){
			return allPage.get(index);
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the first page, in flattened order, whose news list has an item with exactly this
	 * vHtml, or null when none matches.
	 */
	public PageData getPageData(String vhtml){
		List<PageData> pages=getAllPageData();
		if(pages!=null){
			for(int i=0;i<pages.size();i++){
				if(pages.get(i).contains(vhtml)){
					return pages.get(i);
				}
			}
		}
		return null;
	}
	
	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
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

	public int getIndexNumber() {
		return indexNumber;
	}

	public void setIndexNumber(int indexNumber) {
		this.indexNumber = indexNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getPageDir() {
		return pageDir;
	}

	public void setPageDir(String pageDir) {
		if (!isLocal) {
			if (pageDir.startsWith("http://")) {
				this.pageDir = pageDir;
			} else {
				throw new IllegalArgumentException(LogUtils.formatError(
						pageDir, "this is not url."));
			}
		} else {
			this.pageDir= TaskUtils.getDownloadCatalog(id) + "/json/page/";
 		}
	}

	public int getNewsNumber() {
		return newsNumber;
	}

	public void setNewsNumber(int newsNumber) {
		this.newsNumber = newsNumber;
	}

	public String getNewsVDir() {
		return newsVDir;
	}

	public void setNewsVDir(String newsVDir) {
		// Same rule as setPageDir, except that the local value is the catalog plus "/html/s/".
		if (!isLocal) {
			if (newsVDir.startsWith("http://")) {
				this.newsVDir = newsVDir;
			} else {
				throw new IllegalArgumentException(LogUtils.formatError(
						newsVDir, "this is not url."));
			}
		} else {
			this.newsVDir = TaskUtils.getDownloadCatalog(id) + "/html/s/";
		}

	}

	public List<IndexData> getIndexData() {
		return indexData;
	}

	public void setIndexData(List<IndexData> indexData) {
		this.indexData = indexData;
	}

	public static class IndexData implements Serializable {

		private static final long serialVersionUID = 1L;
		private String index;
		private int pageNumber;
		private List<PageData> pageData;

		public IndexData() {
		}

		public IndexData(String index, int pageNumber, List<PageData> pageData) {
			this.index = index;
			this.pageNumber = pageNumber;
			this.pageData = pageData;
		}

		public String getIndex() {
			return index;
		}

		public void setIndex(String index) {
			this.index = index;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		public List<PageData> getPageData() {
			return pageData;
		}

		public void setPageData(List<PageData> pageData) {
			this.pageData = pageData;
		}

	}


	public static class PageData implements Serializable {

		private static final long serialVersionUID = 1L;
		private String version;
		private String json;
		private int newsNumber;
		private List<NewsData> newsData;

		public PageData() {
		}

		public PageData(String version, String json, int newsNumber,
				List<NewsData> newsData) {
			this.version = version;
			this.json = json;
			this.newsNumber = newsNumber;
			this.newsData = newsData;
		}
		
		/**
		 * Uses equals on each item's vHtml, so the match is exact and case-sensitive; a null or
		 * empty news list gives false.
		 */
		public boolean contains(String vhtml){
			if(newsData!=null&&newsData.size()!=0){
				for(int i=0;i<newsData.size();i++){
					if(newsData.get(i).getvHtml().equals(vhtml)){
						return true;
					}
				}
			}
			return false;
		}
		
		public List<String> getAllHtml(){
			// Returns null instead of an empty list when there is no news, and getIndex turns that
			// into -1.
			if(newsData!=null&&newsData.size()!=0){
				List<String> html=new ArrayList<String>();
				for(int i=0;i<newsData.size();i++){
					html.add(newsData.get(i).getvHtml());
				}
				return html;
			}
			return null;
		}

		// 1-based position of the page's news item, 0 if absent, -1 if there is no news
		public int getIndex(String vhtml){
			List<String> all=getAllHtml();
			if(all!=null&&all.size()!=0){
				// For news keys [a, b, c], "b" yields 2 and "z" yields 0, because indexOf's -1
				// becomes 0.
				return (all.indexOf(vhtml))+1;
			}
			return -1;
		}
		
		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getJson() {
			return json;
		}

		public void setJson(String json) {
			this.json = json;
		}

		public int getNewsNumber() {
			return newsNumber;
		}

		public void setNewsNumber(int newsNumber) {
			this.newsNumber = newsNumber;
		}

		public List<NewsData> getNewsData() {
			return newsData;
		}

		public void setNewsData(List<NewsData> newsData) {
			this.newsData = newsData;
		}
	}


	public static class NewsData implements Serializable {

		private static final long serialVersionUID = 1L;
		private String title;
		private String vHtml;

		public NewsData() {
		}

		public NewsData(String title, String vHtml) {
			this.title = title;
			this.vHtml = vHtml;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getvHtml() {
			return vHtml;
		}

		public void setvHtml(String vHtml) {
			this.vHtml = vHtml;
		}
	}
}
