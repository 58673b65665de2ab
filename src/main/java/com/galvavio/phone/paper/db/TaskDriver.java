/*
 * Stores and reads download Task records in the table created by DBHelp, through one shared
 * instance. Every public operation locks the helper, opens the writable database and runs one
 * insert, update, delete or query. It then closes the helper, so no connection stays open between
 * calls. Queries hand their cursor to a converter that copies columns into Task objects and closes
 * both the cursor and the helper when done.
 */
package com.galvavio.phone.paper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvavio.phone.paper.download.Task;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库工具类
 * 
 */
public class TaskDriver implements Closeable {

	private static TaskDriver driver;
	private DBHelp dbHelp;

	/**
	 * The instance is built with the first context passed; contexts given on later calls are
	 * ignored. syncInit repeats the null check under the class lock so two first callers cannot
	 * both construct it.
	 */
	public static TaskDriver getInstance(Context context) {
		if (driver == null) {
			syncInit(context);
		}
		return driver;
	}

	private synchronized static void syncInit(Context context) {
		if (driver == null) {
			driver = new TaskDriver(context);
		}
	}

	private TaskDriver(Context context) {
		// Database version 1 with no cursor factory; the helper opens the file on the first
		// getWritableDatabase call.
		dbHelp = new DBHelp(context, DBHelp.dbName, null, 1);
	}

	public void add(Task task) {
		// All operations share this helper, so locking on it keeps one operation's open and close
		// from interleaving with another thread's.
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// Because url, name and id are unique, a row repeating any of them is not inserted;
			// SQLiteDatabase.insert reports that by returning -1 rather than throwing.
			db.insert(DBHelp.downloadTaskTableName, null,
					convertToContentValues(task));
			dbHelp.close();

		}
	}

	public void update(Task task) {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// Rows are matched on the id column, not on downloadTaskID. Every mapped column,
			// including id itself, is overwritten with the Task's values.
			db.update(DBHelp.downloadTaskTableName,
					convertToContentValues(task), "id=?", new String[] { String.valueOf(task.getId()) });
			dbHelp.close();
		}
	}

	public void deleteById(String id) {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete(DBHelp.downloadTaskTableName, "id=?", new String[] { id });
			dbHelp.close();
		}
	}

	public void deleteByUrl(String url) {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete(DBHelp.downloadTaskTableName, "url=?", new String[] { url });
			dbHelp.close();
		}
	}

	public void deleteByName(String name) {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete(DBHelp.downloadTaskTableName, "name=?", new String[] { name });
			dbHelp.close();
		}
	}

	public Task findById(String id) {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			Cursor cursor = db.query(DBHelp.downloadTaskTableName, null, "id=?", new String[] { id }, null, null, null);
			// At most one row can match because the column is unique, and null comes back when
			// none does. convertToTask closes the cursor and the helper before the lock is
			// released.
			return convertToTask(cursor);
		}
	}

	public Task findByName(String name) {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			Cursor cursor = db.query(DBHelp.downloadTaskTableName, null, "name=?", new String[] { name }, null, null, null);
			return convertToTask(cursor);
		}
	}
	
	public Task findByUrl(String url) {
        synchronized (dbHelp) {
            SQLiteDatabase db = dbHelp.getWritableDatabase();
            Cursor cursor = db.query(DBHelp.downloadTaskTableName, null, "url=?", new String[] { url }, null, null, null);
            return convertToTask(cursor);
        }
    }

	public List<Task> getAll() {
		synchronized (dbHelp) {
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// Returns every row as a new Task; an empty table gives an empty list, never null.
			Cursor cursor = db.query(DBHelp.downloadTaskTableName, null, null, null, null, null, null);
			return convertToTaskList(cursor);
		}
	}

	private ContentValues convertToContentValues(Task task) {
		// downloadTaskID is left out, so SQLite assigns it on insert and update leaves it
		// unchanged.
		ContentValues values = new ContentValues();
		values.put("url", task.getUrl());
		values.put("name", task.getName());
		values.put("id", task.getId());
		values.put("status", task.getStatus());
		values.put("coverUrl", task.getCoverUrl());
		values.put("issueDate", task.getIssueDate());
		values.put("totalSize", task.getTotalSize());
		values.put("catalog", task.getCatalog());
		values.put("fileName", task.getFileName());
		values.put("finishedSize", task.getFinishedSize());
		values.put("createTime", task.getCreateTime());
		values.put("alterTime", task.getAlterTime());
		return values;
	}

	private Task convertToTask(Cursor cursor) {
		Task downloadTask = null;
		try {
			// Only the first row is read. Each value is looked up by column name, so the order of
			// these setters does not matter.
			if (cursor.moveToFirst()) {
				downloadTask = new Task();
				downloadTask.setTotalSize(cursor.getInt(cursor
						.getColumnIndex("totalSize")));
				downloadTask.setFinishedSize(cursor.getInt(cursor
						.getColumnIndex("finishedSize")));
				downloadTask.setUrl(cursor.getString(cursor
						.getColumnIndex("url")));
				downloadTask.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				downloadTask.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				downloadTask.setStatus(cursor.getInt(cursor
						.getColumnIndex("status")));
				downloadTask.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverUrl")));
				downloadTask.setIssueDate(cursor.getString(cursor.getColumnIndex("issueDate")));
				downloadTask.setCreateTime(cursor.getString(cursor
						.getColumnIndex("createTime")));
				downloadTask.setAlterTime(cursor.getString(cursor
						.getColumnIndex("alterTime")));
				downloadTask.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
				downloadTask.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
			}
		} catch (Exception e) {
			// An exception while reading is printed, and whatever Task was built so far, possibly
			// partly filled, is still returned.
			e.printStackTrace();
		} finally {
			cursor.close();
			dbHelp.close();
		}
		return downloadTask;
	}

	private List<Task> convertToTaskList(Cursor cursor) {
		List<Task> taskList = new ArrayList<Task>();
		try {
			// The cursor starts before the first row, so moveToNext visits each row once,
			// including the first.
			while (cursor.moveToNext()) {
				Task task = new Task();
				task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				task.setName(cursor.getString(cursor.getColumnIndex("name")));
				task.setId(cursor.getString(cursor.getColumnIndex("id")));
				task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				task.setCoverUrl(cursor.getString(cursor.getColumnIndex("coverUrl")));
				task.setIssueDate(cursor.getString(cursor.getColumnIndex("issueDate")));
				task.setTotalSize(cursor.getInt(cursor
						.getColumnIndex("totalSize")));
				task.setFinishedSize(cursor.getInt(cursor
						.getColumnIndex("finishedSize")));
				task.setCreateTime(cursor.getString(cursor
						.getColumnIndex("createTime")));
				task.setAlterTime(cursor.getString(cursor
						.getColumnIndex("alterTime")));
				task.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
				task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
				taskList.add(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			dbHelp.close();
		}
		return taskList;
	}

	@Override
	public void close() throws IOException {
		// Only closes the shared helper; the singleton stays set, and the next operation reopens
		// the database through getWritableDatabase.
		if (dbHelp != null) {
			dbHelp.close();
		}
	}
}
