/*
 * Application subclass that, once created, publishes the application context and the "app"
 * preferences as static fields for the rest of the program. It also holds a shared pool of
 * low-priority worker threads and a static TaskQueryView slot.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.galvavio.phone.paper.download.TaskQueryView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class App extends Application{

	protected static final String TAG = "App";
	
	// 程序上下文
	public static Context context = null;

	public static SharedPreferences sharedPreferences = null;
	
	public static TaskQueryView taskQueryView = null;
	
	private static final AtomicInteger mCount = new AtomicInteger(1);
	
	/**
	 * Five core threads and at most 64. Extra threads start only once the 10-slot queue is full,
	 * and they end after 3 idle seconds. A task that arrives with 64 threads busy and a full queue
	 * is rejected by the pool's default policy.
	 */
	public static ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(5, 32*2,
			3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setPriority(Thread.MIN_PRIORITY);
					t.setName("APP-"+mCount.getAndIncrement());
					// The handler field is read when a thread is built, not when the class is set
					// up, so its later declaration still gives a non-null handler here.
					t.setUncaughtExceptionHandler(uncaughtExceptionHandler);
					return t;
				}
	});

	public static Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			ex.printStackTrace();
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();

		App.context = getApplicationContext();
		App.sharedPreferences = getSharedPreferences("app", Context.MODE_APPEND);
	}
}
