/*
 * Downloads one task's archive on a background thread, resuming from whatever part of the file is
 * already on disk, then unpacks it and records the task as finished. A controller moves through
 * the integer states below. setDataSource takes it from IDLE to INITIALIZED, prepare opens the
 * file and a ranged connection and reaches PREPARED, and run copies bytes while STARTED. pause,
 * stop and delete, called from another thread, mostly just change currentStatus, and the copy loop
 * checks it after each chunk and does the matching work. Outcomes go to the scheduler's and the
 * view's Handlers, and reset returns the controller to IDLE so it can take a new task.
 */
package com.galvavio.phone.paper.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.utils.FileUtils;
import com.galvavio.phone.paper.utils.ObjectUtils;
import com.galvavio.phone.paper.utils.ZipUtils;
import com.galvavio.phone.paper.view.activity.App;
import com.galvavio.phone.paper.view.activity.TaskView;
import com.galvavio.phone.paper.view.receiver.InformInfoReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class TaskController implements Runnable {

	private static final String TAG = "TaskController";
	/**
	 * The states are distinct powers of two, but the code only compares them with == and never
	 * combines them as flags.
	 */
	public static final int IDLE = 1;
	public static final int INITIALIZED = 2;
	public static final int PREPARING = 4;
	public static final int PREPARED = 8;
	public static final int STARTED = 16;
	public static final int PAUSED = 32;
	public static final int STOPPED = 64;

	public static final int DOWNLOAD_SUCCESS = 128;
	public static final int ERROR = 256;
	public static final int DELETED = 512;
	public static final int FINISH = 1024;

	/**
	 * pause acts only while pauseFinished is true, and stop only while both are true; the copy
	 * loop sets each to true once it has carried out a pause or a stop.
	 */
	private boolean pauseFinished = true;
	private boolean stopFinished = true;

	private RandomAccessFile randomAccessFile;
	private InputStream in;

	private Handler viewHandler; // 与view视图通信
	private Handler scheduleHandler; // 与Schedule调度通信

	private TaskDriver taskDriver;
	private Context context;

	private Task dataSource;
	private File downloadingFile; // 正在下载的文件

	// volatile: the interface thread changes it while the download thread's loop reads it
	private volatile int currentStatus = IDLE; // 当前状态

	/**
	 * Precondition: the controller is IDLE, so a task can only be given to a fresh or reset
	 * controller; a null argument or any other state throws IllegalStateException.
	 */
	public void setDataSource(Context context, Task dataSource) {

		// 如果手动设置的资源错误
		if (context == null || dataSource == null) {
			throw new IllegalStateException("设置任务控制者数据源出错");
		}

		// 如果在非空闲状态设置
		if (currentStatus != IDLE) {
			throw new IllegalStateException("设置任务控制者数据源出错");
		}

		this.dataSource = dataSource;
		this.context = context;
		taskDriver = TaskDriver.getInstance(context);
		setCurrentStatus(INITIALIZED);
	}

	/**
	 * 
	 * 准备下载:创建下载文件并建立连接，以便断点续传
	 */
	public void prepare() {

		// 如果是初始化状态或者已停止状态则准备
		if (currentStatus == INITIALIZED || currentStatus == STOPPED) {

			// 设置下载的文件名:目录+文件名
			downloadingFile = new File(dataSource.getCatalog(),
					dataSource.getFileName());

			try {

				// An existing file is kept, and its length becomes the resume point for the
				// request below.
				if (!downloadingFile.exists()) {
					boolean isCreate = downloadingFile.createNewFile();
					if (!isCreate) {
						throw new IllegalStateException("任务控制者准备出错");
					}
				}

				// 记录下已下载的大小，用于断点续传
				long length = downloadingFile.length();
				// A stopped task prepared again releases the stream and file it had open.
				ObjectUtils.close(randomAccessFile);
				ObjectUtils.close(in);
				randomAccessFile = new RandomAccessFile(downloadingFile, "rw");

				// 从已下载部分的末尾继续写
				randomAccessFile.seek(length);

				// 建立连接,设置断点,并获取文件总大小设置进任务
				URL url = new URL(dataSource.getUrl());
				URLConnection conn = url.openConnection();
				// Example: with 3000 bytes already on disk the header is "bytes=3000-"; a 206
				// reply with a content length of 7000 gives a total of 10000 and a finished size
				// of 3000.
				conn.setRequestProperty("RANGE", "bytes=" + length + "-");
				conn.connect();
				// A server that ignores the range sends the whole file (200, not 206): start over.
				if (length > 0 && conn instanceof HttpURLConnection
						&& ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					length = 0;
					// setLength(0) also moves the write position back to 0, so the full body is
					// written from the start of the file.
					randomAccessFile.setLength(0);
				}
				dataSource.setTotalSize(length + conn.getContentLength());
				dataSource.setFinishedSize(length);
				in = conn.getInputStream();

				// 准备完成
				setCurrentStatus(PREPARED);
			} catch (Exception e) {
				// Both Handlers are notified before reset, because reset drops them and any later
				// notification would be lost.
				e.printStackTrace();

				// 通知调度有错误
				notifySchedule(ControlScheduler.ERROR);

				// 通知view有错误
				notifyView(TaskView.ERROR);

				reset();
			}
		} else {
			// Any other state, including PREPARED, throws; a stopped task must go through prepare
			// again before it can run.
			throw new IllegalStateException("任务控制者准备出错");
		}
	}

	/**
	 * 
	 * 下载准备好的资源
	 */
	@Override
	public void run() {

		// 如果不是已开始状态,则下载文件
		if (currentStatus != TaskController.STARTED) {

			// 如果是准备好了资源或者是暂停后的重新开始则下载
			if (currentStatus == TaskController.PREPARED
					|| currentStatus == TaskController.PAUSED) {
				// A run() on a controller that is already STARTED returns without doing anything.
				// PAUSED continues from the same open stream and file position, and any other
				// state throws.
				setCurrentStatus(TaskController.STARTED);

				// 通知View我已开始
				notifyView(TaskView.STARTED);

				// Reads take at most 1024 bytes, and the state checks below run once per chunk, so
				// a pause, stop or delete takes effect after at most one more write.
				byte buffer[] = new byte[1024];
				int offset = 0;

				long tempLength = 0; // 用于判断循环次数
				try {

					// 开始写文件,并且停止时会保存进度到本地数据库
					while ((offset = in.read(buffer, 0, buffer.length)) > 0) {
						randomAccessFile.write(buffer, 0, offset);
						dataSource
								.setFinishedSize(dataSource.getFinishedSize()
										+ offset);
						// tempLength counts chunks, not bytes.
						tempLength++;

						// 暂停了
						if (currentStatus == TaskController.PAUSED) {

							// 通知调度器:我暂停了
							notifySchedule(ControlScheduler.PAUSED);

							// 通知View我暂停了
							notifyView(TaskView.PAUSED);
							// On a pause the loop exits with the stream and file left open and
							// positioned, so a later run() resumes reading where it stopped.
							pauseFinished = true;
							break;
						}

						// 停止了
						else if (currentStatus == TaskController.STOPPED) {
							// A stop requested while running is saved to the database here, on the
							// download thread; a stop requested while paused is saved by stop()
							// itself.
							taskDriver.update(dataSource);
							notifySchedule(ControlScheduler.STOPPED);
							stopFinished = true;
							break;
						}

						// 出错了
						else if (currentStatus == TaskController.ERROR) {
							// 通知调度器:我出错了
							notifySchedule(ControlScheduler.ERROR);

							// 通知View我出错了
							notifyView(TaskView.ERROR);

							break;
						}

						// 删除了
						else if (currentStatus == TaskController.DELETED) {

							// 删除本地文件
							try {
								// A delete during the download is carried out here: the stream and
								// file are closed before the task's directory, which holds the
								// archive, is removed.
								ObjectUtils.close(randomAccessFile);
								ObjectUtils.close(in);
								TaskDriver.getInstance(context).deleteById(
										dataSource.getId());
								FileUtils.deleteFile(new File(dataSource
										.getCatalog()));
							} catch (IOException e) {
								e.printStackTrace();
							}
							notifySchedule(ControlScheduler.DELETED);
							break;
						}

						// 频繁更新UI会造成一定的卡顿:通知View更新UI
						if (tempLength == 1 || tempLength % 10 == 0) {
							// Progress reaches the view on the first chunk and then on every
							// tenth, e.g. chunks 1, 10, 20 and 30, which is about once per 10 KB.
							notifyView(TaskView.PROGRESS_CHANGE);
						}
					}

					// 下载完毕
					if (offset <= 0) {
						// The stream has ended here. Every break above leaves offset positive, so
						// a pause, stop, error or delete skips this block.
						setCurrentStatus(TaskController.DOWNLOAD_SUCCESS);

						// 通知View下载完毕
						notifyView(TaskView.DOWNLOAD_SUCCESS);
						
						// 解压
						unZip();

						// 更新任务
						dataSource.setStatus(Task.FINISHED);
						// This line is reached only if unZip returns normally. A failed unpack
						// throws IOException into the catch below, so the task is not marked
						// finished.
						taskDriver.update(dataSource);
						
						//使用查询视图
						App.taskQueryView.add(dataSource.getId(), TaskQueryView.DownloadStatus.FINISHED);
						
						// 通知调度自己完成了
						notifySchedule(ControlScheduler.SUCCESS);

						// 通知View完成
						notifyView(TaskView.FINISH);
						// notifyReceiver must run before reset, because reset clears context and
						// notifyReceiver does nothing without one.
						notifyReceiver();
						
						reset();
					}

				} catch (IOException e) {
					// Any read, write or unpack failure ends here. ERROR is set for the
					// notifications, but reset then puts the controller back to IDLE.
					setCurrentStatus(ERROR);

					// 通知调度有错误
					notifySchedule(ControlScheduler.ERROR);

					// 通知view有错误, then release the stream and the file, as a failed prepare does
					notifyView(TaskView.ERROR);
					reset();

					e.printStackTrace();
				}
			} else {
				throw new IllegalStateException("任务控制者运行出错");
			}
		}
	}

	/**
	 * Only the state is marked here; the copy loop notices it after its current chunk and reports
	 * the pause itself. In any state other than STARTED this does nothing.
	 */
	public void pause() {

		// 如果是开始的状态
		if (currentStatus == TaskController.STARTED && pauseFinished) {
			setCurrentStatus(TaskController.PAUSED);
		}
	}

	public void stop() {

		// 如果是开始或者是暂停的状态
		if ((currentStatus == TaskController.STARTED
				|| currentStatus == TaskController.PAUSED) && pauseFinished
				&& stopFinished) {

			// A paused controller has no running loop to notice STOPPED, so the stop is saved and
			// reported here. A running controller is stopped by the loop instead.
			if (currentStatus == TaskController.PAUSED) {

				// 更新数据库
				setCurrentStatus(TaskController.STOPPED);
				taskDriver.update(dataSource);
				notifySchedule(ControlScheduler.STOPPED);
				stopFinished = true;
			} else {
				setCurrentStatus(TaskController.STOPPED);
			}
		}
	}

	/**
	 * While STARTED, only the state changes and the download thread does the cleanup after its
	 * current chunk, so files are not removed under a running write. In any other state the
	 * cleanup runs here, on the caller's thread.
	 */
	public void delete() {

		// 有线程活跃的时候:交给下载线程删除
		if (currentStatus == TaskController.STARTED) {
			setCurrentStatus(TaskController.DELETED);

		} else { // 删除非活跃状态

			// 删除本地文件
			try {
				ObjectUtils.close(randomAccessFile);
				ObjectUtils.close(in);
				TaskDriver.getInstance(context).deleteById(dataSource.getId());
				FileUtils.deleteFile(new File(dataSource.getCatalog()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			setCurrentStatus(TaskController.DELETED);
		}
	}

	/**
	 * After this, notifyView, notifySchedule and notifyReceiver do nothing, because the Handlers
	 * and context are gone. dataSource is kept, so getDataSource still returns the last task.
	 */
	public void reset() {
		setCurrentStatus(IDLE);
		viewHandler = null;
		scheduleHandler = null;
		context = null;
		downloadingFile = null;
		taskDriver = null;
		ObjectUtils.close(randomAccessFile);
		ObjectUtils.close(in);
		randomAccessFile = null;
		in = null;
	}

	/**
	 * 
	 * 通知视图状态变化
	 * 
	 * @param message
	 */
	public void notifyView(int message) {

		// The message is dropped when no Handler is set, for example after reset.
		if (viewHandler != null) {
			Message msg = new Message();
			msg.what = message;
			viewHandler.sendMessage(msg);
		}
	}

	public void notifySchedule(int message) {

		if (scheduleHandler != null) {
			Message msg = new Message();
			msg.what = message;
			// The controller itself travels in obj, so the scheduler can tell which task sent the
			// message.
			msg.obj = this;
			scheduleHandler.sendMessage(msg);
		}
	}
	
	public void notifyReceiver() {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction(InformInfoReceiver.action);
			// The broadcast text is the task's issue date followed by a fixed "paper downloaded"
			// phrase.
			intent.putExtra(InformInfoReceiver.string_extra_name, dataSource.getIssueDate()+"报纸下载完成");
			this.context.sendBroadcast(intent);
		}
	}

	/**
	 * A damaged archive is deleted, so a new download starts afresh, and the error is handed on,
	 * so run() reports the download as failed, not finished.
	 */
	private void unZip() throws IOException {

		try {
			// On success the archive is deleted, leaving only the unpacked files in the task's
			// directory.
			ZipUtils.unZipFile(downloadingFile, dataSource.getCatalog());
			downloadingFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			downloadingFile.delete();
			throw new IOException(e);
		}
	}

	/**
	 * Every write to the state goes through this method, and the field is volatile, so the copy
	 * loop sees a change on its next check.
	 */
	public synchronized void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
	}

	public void setScheduleHandler(Handler scheduleHandler) {
		this.scheduleHandler = scheduleHandler;
	}

	public Task getDataSource() {
		return dataSource;
	}

	public Handler getScheduleHandler() {
		return scheduleHandler;
	}

	/**
	 * 
	 * 获取当前状态的字符串形式
	 * 
	 * @param status
	 * @return
	 */
	public static String getStateString(int status) {
		// Unknown status codes give an empty string; each known code maps to a Chinese label for
		// its state.
		String result = "";

		switch (status) {
		case IDLE:
			result = "闲置";
			break;
		case INITIALIZED:
			result = "已初始化";
			break;
		case PREPARING:
			result = "正准备";
			break;
		case PREPARED:
			result = "已准备";
			break;
		case STARTED:
			result = "已开始";
			break;
		case PAUSED:
			result = "已暂停";
			break;
		case STOPPED:
			result = "已停止";
			break;
		case DOWNLOAD_SUCCESS:
			result = "下载成功";
			break;
		case ERROR:
			result = "出错";
			break;
		case DELETED:
			result = "已删除";
			break;
		case FINISH:
			result = "完成";
			break;
		default:
			break;
		}

		return result;
	}
}
