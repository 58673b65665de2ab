/*
 * Keeps download controllers in three lists (running, waiting and paused) and caps how many run at
 * once. start either submits a controller to the shared pool or queues it. The controller later
 * reports PAUSED, STOPPED, ERROR, SUCCESS or DELETED through a ScheduleHandler message. Handling
 * that message moves the controller between lists and calls doSchedule to fill the freed slot from
 * the waiting list. pause, stop and delete only forward to the controller, so the lists change
 * when its message arrives.
 */
package com.galvavio.phone.paper.download;

import android.os.Handler;
import android.os.Message;

import com.galvavio.phone.paper.view.activity.App;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载调度器
 * 
 */

public class ControlScheduler implements Closeable {

	/**
	 * Distinct powers of two, used as Message.what codes in ScheduleHandler and compared with the
	 * controller's current status in start.
	 */
	public static final int SUCCESS = 1;
	public static final int PAUSED = 2;
	public static final int STOPPED = 4;
	public static final int ERROR = 8;
	public static final int DELETED = 16;

	private static int defaultMaxRunningSize = 5;// 默认每次运行时最大下载数量
	private List<TaskController> runningTasks = new ArrayList<TaskController>(5);
	private List<TaskController> waitTasks = new ArrayList<TaskController>(10);
	private List<TaskController> pauseTasks = new ArrayList<TaskController>(10);
	/**
	 * Lowering this does not stop running tasks; it only limits later start and doSchedule calls.
	 */
	private int maxRunningSize = defaultMaxRunningSize;

	private static ControlScheduler instance;

	public static ControlScheduler getInstance() {
		if (instance == null) {
			syncInit();
		}
		return instance;
	}

	private static synchronized void syncInit() {
		if (instance == null) {
			instance = new ControlScheduler();
		}
	}

	private ControlScheduler() {
	}

	public int getMaxRunningSize() {
		return maxRunningSize;
	}

	public void setMaxRunningSize(int maxRunningSize) {
		this.maxRunningSize = maxRunningSize;
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * calling start and runs handleMessage there.
	 */
	private final class ScheduleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TaskController taskController = (TaskController) msg.obj;
			switch (msg.what) {
			// A paused task stays in pauseTasks until it is started again or a later SUCCESS, ERROR
			// or DELETED message removes it.
			case PAUSED:// 如果任务暂停，则任务放入暂停队列，并调用doSchedule()获取下一个任务
				runningTasks.remove(taskController);
				pauseTasks.add(taskController);
				doSchedule();
				break;
			case ERROR:
			case SUCCESS:// 如果任务成功或失败，则从所有队列中移除任务，并调用doSchedule()获取下一个任务
				remove(taskController);
				doSchedule();
				break;
			case DELETED:
				remove(taskController);// 如果任务被删除，则从所有列表中移除任务，并调用doSchedule()获取下一个任务
				doSchedule();
				break;
			// A stopped task is dropped from runningTasks only and joins no other list, so find no
			// longer sees it.
			case STOPPED:
				runningTasks.remove(taskController);// 如果任务被停止，则从运行队列中移除任务，并调用doSchedule()获取下一个任务
				doSchedule();
				break;
			}
		}

	}

	private void doSchedule() {
		// Starts at most one waiting task per message. Example: with the limit at 5, five running
		// and two waiting, one SUCCESS drops running to 4. The first waiting task is then taken
		// and running returns to 5.
		if (runningTasks.size() < maxRunningSize && waitTasks.size() > 0) {
			TaskController nextTaskController = waitTasks.remove(0);
			start(nextTaskController);
		}
	}

	public void start(TaskController taskController) {
		if (taskController == null) {
			return;
		}
		// A controller keeps the first handler it was given, so restarting it reuses the same one.
		if (taskController.getScheduleHandler() == null) {
			taskController.setScheduleHandler(new ScheduleHandler());
		}
		// When all slots are taken, the task joins the end of waitTasks and is started in arrival
		// order. A resumed task leaves pauseTasks either way.
		pauseTasks.remove(taskController);
		if (runningTasks.size() < maxRunningSize) {
			// find keeps a controller from being added twice to the running or waiting list.
			if (!find(taskController)) {
				runningTasks.add(taskController);
			}
			// A paused controller is prepared again before being resubmitted to the pool.
			if (taskController.getCurrentStatus() == PAUSED) {
				taskController.prepare();
			}
			App.poolExecutor.execute(taskController);

		} else {
			if (!find(taskController)) {
				waitTasks.add(taskController);
			}
		}
	}

	public void pause(TaskController taskController) {
		if (taskController == null) {
			return;
		}
		taskController.pause();
	}

	public void stop(TaskController taskController) {
		if (taskController == null) {
			return;
		}
		taskController.stop();
	}

	public void delete(TaskController taskController) {
		if (taskController == null) {
			return;
		}
		taskController.delete();
	}

	public boolean isIdle() {
		return pauseTasks.size() == 0 && waitTasks.size() == 0
				&& runningTasks.size() == 0;
	}

	/**
	 * 判断任务是否在下载中
	 * 
	 * @param url
	 * @return
	 */
	public boolean isDownloading(String url) {
		// A null or empty url gives false. Otherwise every list is searched, so paused and waiting
		// tasks also count as downloading.
		if (url == null || "".equals(url)) {
			return false;
		}
		for (TaskController controller : runningTasks) {
			if (controller.getDataSource().getUrl().equals(url)) {
				return true;
			}
		}
		for (TaskController controller : waitTasks) {
			if (controller.getDataSource().getUrl().equals(url)) {
				return true;
			}
		}
		for (TaskController controller : pauseTasks) {
			if (controller.getDataSource().getUrl().equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断任务是否在下载中
	 * 
	 * @param id
	 * @return
	 */
	public boolean isDownloadingByID(String id) {
		if (id == null || "".equals(id)) {
			return false;
		}
		for (TaskController controller : runningTasks) {
			if (controller.getDataSource().getId().equals(id)) {
				return true;
			}
		}
		for (TaskController controller : waitTasks) {
			if (controller.getDataSource().getId().equals(id)) {
				return true;
			}
		}
		for (TaskController controller : pauseTasks) {
			if (controller.getDataSource().getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断任务控制器是否在任务队列中
	 * 
	 * @param controller
	 * @return
	 */
	public boolean find(TaskController controller) {
		return runningTasks.contains(controller) || waitTasks.contains(controller)
				|| pauseTasks.contains(controller);
	}

	public void remove(TaskController taskController) {
		// The calls short-circuit: the paused list is tried only if the running list lacked the
		// controller, and the waiting list only if neither had it.
		if (!runningTasks.remove(taskController) && !pauseTasks.remove(taskController)) {
			waitTasks.remove(taskController);
		}
	}

	@Override
	public void close() throws IOException {
		int i;
		synchronized (runningTasks) {
			// stop only forwards to the controller and does not touch the lists, so indexing over
			// them here skips no entry; any list change comes from later handler messages.
			for (i = 0; i < runningTasks.size(); i++) {
				stop(runningTasks.get(i));
			}
		}
		synchronized (pauseTasks) {
			for (i = 0; i < pauseTasks.size(); i++) {
				stop(pauseTasks.get(i));
			}
		}
		synchronized (waitTasks) {
			for (i = 0; i < waitTasks.size(); i++) {
				stop(waitTasks.get(i));
			}
		}
	}

}
