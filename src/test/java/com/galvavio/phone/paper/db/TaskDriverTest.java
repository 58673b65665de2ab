/*
 * Exercises TaskDriver against the app's SQLite database after a reset, then checks that
 * TaskQueryView, built from the stored rows, sorts ids into finished, loading and not downloaded.
 */
package com.galvavio.phone.paper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvavio.phone.paper.Device;
import com.galvavio.phone.paper.download.Task;
import com.galvavio.phone.paper.download.TaskQueryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download record: stored, found, updated and listed, and the query view rebuilt from it. */
@RunWith(RobolectricTestRunner.class)
public class TaskDriverTest {

	@Before
	public void setUp() throws Exception {
		Device.reset();
	}

	/**
	 * Builds an unsaved task whose url and issue date are derived from the id, so "01" gives a url
	 * ending 01/01.zip; two tasks made from one id share url and id.
	 */
	private static Task task(String id) {
		Task task = new Task();
		task.setId(id);
		task.setUrl("http://wireless.paper.example/aphone/" + id + "/" + id + ".zip");
		task.setIssueDate("2026-12-" + id);
		return task;
	}

	@Test
	public void storesUpdatesAndListsTasks() {
		TaskDriver driver = TaskDriver.getInstance(RuntimeEnvironment.getApplication());
		Task first = task("01");
		assertEquals(Task.UNFINISHED, first.getStatus());
		driver.add(first);
		driver.add(task("02"));

		Task found = driver.findById("01");
		assertEquals(first.getUrl(), found.getUrl());
		// The creation stamp set at construction comes back unchanged from the table.
		assertEquals(first.getCreateTime(), found.getCreateTime());

		found.setFinishedSize(5347737L);
		found.setStatus(Task.FINISHED);
		driver.update(found);
		Task updated = driver.findByUrl(first.getUrl());
		assertEquals(Task.FINISHED, updated.getStatus());
		assertEquals(5347737L, updated.getFinishedSize());

		// url, name and id are unique: a second record with the same id is refused
		driver.add(task("01"));
		// Still two rows: the duplicate add neither throws nor adds a row.
		assertEquals(2, driver.getAll().size());

		TaskQueryView view = new TaskQueryView(RuntimeEnvironment.getApplication());
		assertTrue(view.isFinished("01"));
		// An unfinished row counts as loading, and an id without a row as not downloaded.
		assertTrue(view.isLoading("02"));
		assertTrue(view.isUnDownload("03"));

		driver.deleteById("02");
		assertNull(driver.findById("02"));
		assertFalse(new TaskQueryView(RuntimeEnvironment.getApplication()).isLoading("02"));
	}
}
