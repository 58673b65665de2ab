/*
 * Creates the SQLite schema for download tasks: one table keyed by an autoincrement integer, with
 * url, name and id each unique, so a second row repeating any of them is rejected. onCreate runs
 * only when the database does not exist yet, and onUpgrade does nothing, so a version change
 * leaves the table as it is.
 */
package com.galvavio.phone.paper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库
 * 
 */
public class DBHelp extends SQLiteOpenHelper {
	public static final String dbName = "nfrb";
	public static final String downloadTaskTableName = "download_task";

	public DBHelp(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTable = "create table if not exists "
				+ downloadTaskTableName + "(downloadTaskID integer primary key autoincrement"// taskID
				+ ",url  varchar(256) unique"// 下载链接
				+ ",name varchar(80) unique"// 标题
				+ ",id   varchar(20) unique"// 任务id
				+ ",status integer"// 状态
				+ ",coverUrl varchar(256)"// 封面地址
				+ ",issueDate varchar(40)"// 发行日期
				+ ",totalSize integer"// 总大小
				+ ",finishedSize integer"// 已完成大小
				+ ",catalog varchar(256)"// 下载版面
				+ ",fileName varchar(256)"// 文件名称
				+ ",createTime varchar(40)"// 任务创建时间
				+ ",alterTime  varchar(40)" + ");";// 任务最后修改时间
		db.execSQL(createTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
