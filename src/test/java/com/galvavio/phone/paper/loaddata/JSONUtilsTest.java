/*
 * Feeds JSONUtils.parse text that starts with "root": and has no outer braces, together with a
 * bean class and the application context, then checks the filled beans: issue data with nested
 * sections, pages and news, a page picture, and the history list.
 */
package com.galvavio.phone.paper.loaddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.galvavio.phone.paper.bean.HistoryPageData;
import com.galvavio.phone.paper.bean.HotImageData;
import com.galvavio.phone.paper.bean.ReadData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's bare "root" member turned into the beans the screens read. */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void parsesIssueDataWithNestedIndexesPagesAndNews() throws Exception {
		// Two sections hold 2 and 1 pages, so the issue has 3 pages, numbered 0 to 2 across
		// sections, each listing one news file.
		String json = "\"root\":{\"id\":\"20261216\",\"issue\":\"2026-12-16\",\"indexNumber\":2,\"pageNumber\":3,"
				+ "\"pageDir\":\"http://wireless.paper.example/aphone/20261216/page/\",\"newsNumber\":3,"
				+ "\"newsVDir\":\"http://wireless.paper.example/aphone/20261216/news/\",\"indexData\":["
				+ "{\"index\":\"要闻\",\"pageNumber\":2,\"pageData\":["
				+ "{\"version\":\"第一版\",\"json\":\"p1.json\",\"newsNumber\":1,\"newsData\":[{\"title\":\"甲\",\"vHtml\":\"n1.html\"}]},"
				+ "{\"version\":\"第二版\",\"json\":\"p2.json\",\"newsNumber\":1,\"newsData\":[{\"title\":\"乙\",\"vHtml\":\"n2.html\"}]}]},"
				+ "{\"index\":\"体育\",\"pageNumber\":1,\"pageData\":["
				+ "{\"version\":\"第三版\",\"json\":\"p3.json\",\"newsNumber\":1,\"newsData\":[{\"title\":\"丙\",\"vHtml\":\"n3.html\"}]}]}]}";
		ReadData data = JSONUtils.parse(json, ReadData.class, context);
		assertEquals("2026-12-16", data.getIssue());
		assertEquals(3, data.getPageNumber());
		assertEquals("体育", data.getIndexData().get(1).getIndex());
		// pages count across sections, and a news file finds its page and position
		assertEquals("p3.json", data.getPageData(2).getJson());
		// A lookup by news file searches every page's newsData; n2.html sits on the second page.
		assertEquals("第二版", data.getPageData("n2.html").getVersion());
		// n3.html is the only item on its page, yet its position reads 1, so positions count from
		// one.
		assertEquals(1, data.getPageData("n3.html").getIndex("n3.html"));
		assertEquals("乙", data.getPageData(1).getNewsData().get(0).getTitle());
	}

	@Test
	public void pageKeepsItsPictureAsUrlOrOnceLocalAsPath() throws Exception {
		String json = "\"root\":{\"picturePhoneUrl\":\"http://x/p1.png\",\"hotspotNumber\":0,\"newsVDir\":\"http://x/\",\"hotspotData\":[]}";
		HotImageData page = JSONUtils.parse(json, HotImageData.class, context);
		assertEquals("http://x/p1.png", page.getPicturePhoneUrl());
		// Once the page is marked local its picture field holds a file path, and the getter
		// returns it exactly as set.
		page.setLocal(true);
		page.setPicturePhoneUrl("/sdcard/galvavio/download/1/page/p1.png");
		assertEquals("/sdcard/galvavio/download/1/page/p1.png", page.getPicturePhoneUrl());
	}

	@Test
	public void parsesHistoryListAndRejectsEmptyInput() throws Exception {
		String json = "\"root\":{\"data\":["
				+ "{\"id\":\"a\",\"issue\":\"2026-12-15\",\"cover\":\"http://x/a.jpg\",\"zip\":\"http://x/a.zip\"},"
				+ "{\"id\":\"b\",\"issue\":\"2026-12-14\",\"cover\":\"http://x/b.jpg\",\"zip\":\"http://x/b.zip\"}]}";
		HistoryPageData history = JSONUtils.parse(json, HistoryPageData.class, context);
		assertEquals(2, history.getData().size());
		assertEquals("2026-12-14", history.getData().get(1).getIssue());
		// The zip link comes from the MainPageData members that each history entry inherits.
		assertEquals("http://x/a.zip", history.getData().get(0).getZip());
		// Empty text yields null rather than an exception.
		assertNull(JSONUtils.parse("", HistoryPageData.class, context));
	}
}
