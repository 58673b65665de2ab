/*
 * Lists the available versions, each tied to a display resolution, and finds one by its index code
 * or by resolution. Each Version gets its resolution only inside setIndex. So the lookup by
 * resolution and getAllDisplayResolutions depend on setIndex having been called with a known code.
 */
package com.galvavio.phone.paper.bean;

import com.galvavio.phone.paper.config.DisplayResolution;

import java.util.ArrayList;
import java.util.List;

public class VersionData {

	public static  String URL="http://wireless.paper.example/aphone/version.json";

	private List<Version> versionData;

	public VersionData() {
	}

	/**
	 * Collects each version's resolution in list order. Entries are null for versions whose index
	 * was not "1" or "2". The whole result is null when versionData is null or empty.
	 */
	public List<DisplayResolution> getAllDisplayResolutions() {
		if (versionData != null && versionData.size() != 0) {
			List<DisplayResolution> lists = new ArrayList<DisplayResolution>();
			for (int i = 0; i < versionData.size(); i++) {
				lists.add(versionData.get(i).getDisplayResolution());
			}
			return (lists.size() != 0) ? lists : null;
		}

		return null;
	}

	/**
	 * Matches by equals on the stored index, so "1" finds the 480x800 entry; the first match wins,
	 * and null means none matched.
	 */
	public Version getVersion(String drcode) {
		if (versionData != null && versionData.size() != 0) {
			for (int i = 0; i < versionData.size(); i++) {
				Version vs = versionData.get(i);
				if (vs.getIndex().equals(drcode)) {
					return vs;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first version whose resolution fullMatch accepts, scanning in list order, or
	 * null.
	 */
	public Version getVersion(DisplayResolution displayResolution) {
		if (versionData != null && versionData.size() != 0) {
			for (int i = 0; i < versionData.size(); i++) {
				Version vs = versionData.get(i);
				if (vs.getDisplayResolution()
						.fullMatch(displayResolution)) {
					return vs;
				}
			}
		}
		return null;
	}

	public List<Version> getVersionData() {
		return versionData;
	}

	public void setVersionData(List<Version> versionData) {
		this.versionData = versionData;
	}

	public static class Version {

		private String index;
		private DisplayResolution displayResolution;
		private String version;
		private String downloadUrl;
		private String updateTime;

		public String getIndex() {
			return index;
		}

		// the index code also selects the display resolution
		public void setIndex(String index) {
			this.index = index;
			// Any other code leaves displayResolution as it was, which is null on a new Version; a
			// null index throws NullPointerException.
			if (index.equals("1")) {
				this.displayResolution=new DisplayResolution(480, 800);
			} else if (index.equals("2")) {
				this.displayResolution=new DisplayResolution(540, 960);
			}
		}

		public DisplayResolution getDisplayResolution() {
			return displayResolution;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}

		public void setDownloadUrl(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		public String getUpdateTime() {
			return updateTime;
		}

		public void setUpdateTime(String updateTime) {
			this.updateTime = updateTime;
		}
	}
}
