/*
 * Holds one serializable image with clickable hotspots: a picture location, a hotspot count, a
 * news directory and a list of hotspot points, each with x, y and an article reference. The
 * picture setter checks its argument against the isLocal flag. So setLocal(true) must come before
 * setPicturePhoneUrl whenever the picture is a local path, or the path is rejected.
 */
package com.galvavio.phone.paper.bean;

import com.galvavio.phone.paper.utils.LogUtils;

import java.io.Serializable;
import java.util.List;

public class HotImageData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String picturePhoneUrl;
	/**
	 * Stored as given; nothing checks it against the size of hotspotData.
	 */
	private int hotspotNumber;
	private String newsVDir;
	private List<HotspotData> hotspotData;

	private boolean isLocal;

	public HotImageData() {
	}

	public String getPicturePhoneUrl() {
		return picturePhoneUrl;
	}

	public void setPicturePhoneUrl(String picturePhoneUrl) {
		if (!isLocal) {
			if (picturePhoneUrl.startsWith("http://")) {
				this.picturePhoneUrl = picturePhoneUrl;
			} else {
				throw new IllegalArgumentException(LogUtils.formatError(picturePhoneUrl, "this is not url."));
			}
		} else {
			this.picturePhoneUrl = picturePhoneUrl;
		}
	}

	public int getHotspotNumber() {
		return hotspotNumber;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public void setHotspotNumber(int hotspotNumber) {
		this.hotspotNumber = hotspotNumber;
	}

	public String getNewsVDir() {
		return newsVDir;
	}

	public void setNewsVDir(String newsVDir) {
		this.newsVDir = newsVDir;
	}

	public List<HotspotData> getHotspotData() {
		return hotspotData;
	}

	public void setHotspotData(List<HotspotData> hotspotData) {
		this.hotspotData = hotspotData;
	}

	public static class HotspotData implements Serializable {

		private static final long serialVersionUID = 1L;
		private double x;
		private double y;
		private String article;

		public HotspotData() {
		}

		public HotspotData(double x, double y, String article) {
			this.x = x;
			this.y = y;
			this.article = article;
		}

		public double getX() {
			return x;
		}

		public void setX(double x) {
			this.x = x;
		}

		public double getY() {
			return y;
		}

		public void setY(double y) {
			this.y = y;
		}

		public String getArticle() {
			return article;
		}

		public void setArticle(String article) {
			this.article = article;
		}

	}
}
