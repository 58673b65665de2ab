/*
 * Checks BeanUtils' reflection-based mapping through Item, whose String, int, Integer, short,
 * float and long properties are filled by name from MatrixCursor columns or JSON and read back
 * into ContentValues and JSON text.
 */
package com.galvavio.phone.paper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beans to and from database rows, content values and JSON. */
@RunWith(RobolectricTestRunner.class)
public class BeanUtilsTest {

	/**
	 * Public and static with public accessors, so reflection can build it without an enclosing
	 * instance and find a getter and setter for each column name.
	 */
	public static class Item {
		private String title;
		private int count;
		private Integer rank;
		private short size;
		private float score;
		private long time;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public Integer getRank() {
			return rank;
		}

		public void setRank(Integer rank) {
			this.rank = rank;
		}

		public short getSize() {
			return size;
		}

		public void setSize(short size) {
			this.size = size;
		}

		public float getScore() {
			return score;
		}

		public void setScore(float score) {
			this.score = score;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}

	/**
	 * A fresh cursor per call, positioned before its first row, since reading one moves its
	 * position.
	 */
	private static MatrixCursor rows() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "title", "count", "rank", "size", "score", "time" });
		cursor.addRow(new Object[] { "甲", 2, 1, 3, 1.5f, 5L });
		cursor.addRow(new Object[] { "乙", 4, 2, 6, 2.5f, 7L });
		return cursor;
	}

	@Test
	public void rowsBecomeBeansAndBeansBecomeValues() {
		List<Item> items = BeanUtils.convertCursorToList(rows(), Item.class);
		assertEquals(2, items.size());
		assertEquals("乙", items.get(1).getTitle());
		// The int 6 in the size column is narrowed into the short setter.
		assertEquals(6, items.get(1).getSize());
		assertEquals(7L, items.get(1).getTime());
		// Only the first row is read, hence count 2 and score 1.5.
		Item first = BeanUtils.convertCursorToObject(rows(), Item.class);
		assertEquals(2, first.getCount());
		assertEquals(1.5f, first.getScore(), 0f);

		first.setRank(null);
		ContentValues values = BeanUtils.ConvertObjectToContentValues(first);
		assertEquals("甲", values.getAsString("title"));
		assertEquals(Long.valueOf(5), values.getAsLong("time"));
		// A null property is left out of the values rather than stored as null.
		assertFalse(values.containsKey("rank"));
	}

	@Test
	public void jsonFillsShortAndFloatSettersAndPrimitiveGettersWriteTheirValues() {
		Item item = BeanUtils.parseJSON("{\"title\":\"甲\",\"count\":2,\"rank\":1,\"size\":3,\"score\":1.5,\"time\":5}", Item.class,
				RuntimeEnvironment.getApplication());
		assertEquals(3, item.getSize());
		assertEquals(1.5f, item.getScore(), 0f);
		String json = BeanUtils.convertObjectToJSON(item);
		// Primitive getters are written as quoted strings; the JSON itself is the failure message,
		// so a mismatch shows what was produced.
		assertTrue(json, json.contains("\"time\":\"5\""));
		assertTrue(json, json.contains("\"score\":\"1.5\""));
	}
}
