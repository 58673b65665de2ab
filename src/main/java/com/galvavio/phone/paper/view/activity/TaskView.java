/*
 * Shows one download Task as a row in a list: cover, issue date, creation time, size in megabytes,
 * and either a progress bar with play and delete buttons or a finished panel with read and delete
 * buttons. setDataSource must be called after construction to fill the row. For unfinished tasks
 * it binds a TaskController to a DownloadHandler, so controller messages update the row. The play
 * button starts or pauses the download through ControlScheduler, and the lock flag ignores further
 * clicks until the handler reports back. Deleting, or a download error, swaps this row for a blank
 * TaskView at the end of the list and does the cleanup on App.poolExecutor.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.download.ControlScheduler;
import com.galvavio.phone.paper.download.Task;
import com.galvavio.phone.paper.download.TaskController;
import com.galvavio.phone.paper.utils.AccessDeviceUtils;
import com.galvavio.phone.paper.utils.FileUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.view.widget.DelayImageView;
import com.galvavio.phone.paper.view.widget.StaticProgressBar;

import java.io.File;
import java.io.IOException;

public class TaskView extends LinearLayout {

	/**
	 * Used whenever a replacement row is added; the constructor sets its bottom margin to 10.
	 */
	private LayoutParams layoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	private LinearLayout pageDownloadLayout;

	private Activity activity;

	/**
	 * Codes compared against Message.what in DownloadHandler.
	 */
	public static int PROGRESS_CHANGE = 1;

	public static int DOWNLOAD_SUCCESS = 2;

	public static int ERROR = 3;

	public static int PAUSED = 4;

	public static int STARTED = 5;

	public static int FINISH = 6;

	private Handler handler = null;

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private Task dataSource = null;

	public Task getDataSource() {
		return dataSource;
	}

	private TaskController controller = null;

	public TaskController getController() {
		return controller;
	}

	public void setController(TaskController controller) {
		this.controller = controller;
	}

	/**
	 * Fills the views from the task and picks a mode by status: finished tasks drop the controller
	 * and handler and show the finished panel; other tasks reuse or create both, bind them, and
	 * show the current progress.
	 */
	public void setDataSource(Task dataSource) {
		this.dataSource = dataSource;
		cover.loadImage(dataSource.getCoverUrl());
		cover.setVisibility(VISIBLE);
		issueDate.setText(dataSource.getIssueDate());
		issueDate.setVisibility(VISIBLE);
		timeLabel.setVisibility(VISIBLE);
		time.setText(dataSource.getCreateTime());
		time.setVisibility(VISIBLE);
		fileSizeLabel.setVisibility(VISIBLE);
		// Bytes become megabytes and are cut to one decimal by string slicing, not rounding;
		// 1,572,864 bytes gives 1.5 and is shown as "1.5M".
		String totalSize = String.valueOf(dataSource.getTotalSize()
				/ (1024f * 1024f));
		fileSize.setText(totalSize.substring(0, totalSize.indexOf('.') + 2)
				+ "M");
		fileSize.setVisibility(VISIBLE);
		if (dataSource.getStatus() == Task.FINISHED) {
			// Clearing these means a finished row no longer receives download messages.
			controller = null;
			handler = null;
			play.setVisibility(GONE);
			delete.setVisibility(GONE);
			progressLayout.setVisibility(GONE);
			finishedLayout.setVisibility(VISIBLE);
		} else {
			if (handler == null) {
				handler = new DownloadHandler();
			}
			if (controller == null) {
				controller = new TaskController();
			}
			controller.setDataSource(getContext(), dataSource);
			controller.setViewHandler(handler);
			play.setVisibility(VISIBLE);
			delete.setVisibility(VISIBLE);
			progressLayout.setVisibility(VISIBLE);
			finishedLayout.setVisibility(GONE);
			// A zero total leaves progress at 0, which avoids dividing by zero; 250 of 1000 bytes
			// gives 25.0, drawn as 25 on the bar and shown as "25.0%".
			float progressTemp = 0f;
			if (dataSource.getTotalSize() != 0) {
				progressTemp = ((float) dataSource.getFinishedSize() / (float) dataSource
						.getTotalSize()) * 100;
			}
			staticProgressBar.setProgress((int) progressTemp);
			String progressStr = String.valueOf(progressTemp);
			progressStr = progressStr.substring(0,
					progressStr.indexOf('.') + 2);
			downloadProgress.setText(progressStr + "%");
		}
		if (dataSource.isAutoStart()) {
			// Auto start goes through the play click, so the same storage, network and lock checks
			// apply.
			play.performClick();
		}
	}

	private DelayImageView cover;

	private TextView issueDate;

	private TextView timeLabel;

	private TextView time;

	private TextView fileSizeLabel;

	private TextView fileSize;

	private ImageView play;

	private ImageView delete;

	private LinearLayout progressLayout;

	private StaticProgressBar staticProgressBar;

	private TextView downloadProgress;

	private LinearLayout finishedLayout;

	private ImageView read;

	private ImageView postDelete;

	/**
	 * paused starts true, so the first play click starts the download. temppaused keeps the state
	 * from before the downloading-delete dialog. lock is true while a start or pause request
	 * awaits a handler reply.
	 */
	private Boolean paused = true;

	private Boolean temppaused;

	private Boolean lock = false;

	public TaskView(Activity activity, LinearLayout pageDownloadLayout) {
		this(activity, pageDownloadLayout, null);
	}

	public TaskView(final Activity activity,
			final LinearLayout pageDownloadLayout, AttributeSet attrs) {
		// The view uses the application context, but the Activity is kept because
		// AlertDialog.Builder needs an Activity window context.
		super(activity.getApplicationContext(), attrs);
		layoutParams.bottomMargin = 10;
		this.pageDownloadLayout = pageDownloadLayout;
		this.activity = activity;
		LayoutInflater.from(activity.getApplicationContext()).inflate(
				R.layout.page_download_center_row, this, true);
		driver = TaskDriver.getInstance(activity.getApplicationContext());
		cover = (DelayImageView) findViewById(R.id.page_download_cover);
		cover.setBackgroundImage(R.drawable.page_download_cover_bg);
		issueDate = (TextView) findViewById(R.id.page_download_date);
		// Details stay INVISIBLE, keeping their layout space, until setDataSource shows them.
		issueDate.setVisibility(INVISIBLE);
		timeLabel = (TextView) findViewById(R.id.page__download_time_label);
		timeLabel.setVisibility(INVISIBLE);
		time = (TextView) findViewById(R.id.page_download_time);
		time.setVisibility(INVISIBLE);
		fileSizeLabel = (TextView) findViewById(R.id.page__download_filesize_label);
		fileSizeLabel.setVisibility(INVISIBLE);
		fileSize = (TextView) findViewById(R.id.page_download_file_size);
		fileSize.setVisibility(INVISIBLE);
		play = (ImageView) findViewById(R.id.page_download_pause);
		play.setImageResource(R.drawable.page_download_play);
		play.setClickable(true);
		play.setVisibility(INVISIBLE);
		delete = (ImageView) findViewById(R.id.page_download_delete);
		delete.setClickable(true);
		delete.setVisibility(INVISIBLE);
		progressLayout = (LinearLayout) findViewById(R.id.page_download_progress_layout);
		staticProgressBar = (StaticProgressBar) findViewById(R.id.page_download_progressbar);
		staticProgressBar.setProgressCount(100);
		staticProgressBar.setProgress(0);
		downloadProgress = (TextView) findViewById(R.id.page_download_progress);
		downloadProgress.setText("0%");
		progressLayout.setVisibility(View.GONE);
		finishedLayout = (LinearLayout) findViewById(R.id.page_download_finshed_layout);
		read = (ImageView) findViewById(R.id.page_download_read);
		postDelete = (ImageView) findViewById(R.id.page_download_postdelete);
		finishedLayout.setVisibility(View.GONE);

		read.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network, reading is allowed only when taskQueryView reports the id as
				// finished.
				if (NetworkUtils.isNetworkAvailable(getContext())
						|| App.taskQueryView.isFinished(dataSource.getId())) {
					Intent vread = new Intent(getContext(), VreadActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required because getContext() here is the
					// application context, not an Activity.
					vread.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					vread.putExtra("id", dataSource.getId());
					getContext().startActivity(vread);
				} else {
					Toast.makeText(getContext(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}

			}

		});
		postDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createDownloadedConfirmDialog().show();

			}

		});
		play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires a usable SD card, a network connection and at least 52,428,800 bytes
				// (50 MiB) free. On failure a single toast is shown, checked in the order SD card,
				// free space, network.
				if (AccessDeviceUtils.checkSDCard()
						&& NetworkUtils.isNetworkAvailable(getContext())
						&& AccessDeviceUtils.getAvailableStore() >= 50 * 1024 * 1024) {
					synchronized (lock) {
						// A click while lock is set is dropped; the handler's PAUSED, STARTED or
						// ERROR message clears it.
						if (!lock) {
							lock = true;
							if (paused) {
								paused = false;
								play.setImageResource(R.drawable.page_download_pause);
								ControlScheduler.getInstance().start(controller);
							} else {
								paused = true;
								play.setImageResource(R.drawable.page_download_play);
								ControlScheduler.getInstance().pause(controller);
							}
						}
					}
				} else {
					if (!AccessDeviceUtils.checkSDCard()) {
						Toast.makeText(getContext(), "SD卡不可用,请检查您的SD卡",
								Toast.LENGTH_SHORT).show();
					} else if (AccessDeviceUtils.getAvailableStore() < 50 * 1024 * 1024) {
						Toast.makeText(getContext(), "SD卡空间不足",
								Toast.LENGTH_SHORT).show();
					} else if (!NetworkUtils.isNetworkAvailable(getContext())) {
						Toast.makeText(getContext(), "无法连接服务，请检查网络",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A running download is paused before the dialog opens, and its prior state is
				// saved so that cancelling can resume it.
				temppaused = paused;
				if (!paused) {
					play.performClick();
				}
				createDownloadingConfirmDialog().show();
			}

		});
	}

	public Dialog createDownloadingConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("删除提示");
		builder.setMessage("确认取消本期下载吗？");
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clicks play again only if the download was running when delete was
						// pressed.
						if (!temppaused) {
							play.performClick();
						}
					}
				});

		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The removed row is replaced by a blank TaskView appended at the end. The
						// scheduler deletion runs on a pool thread at priority 3, below the
						// default of 5.
						pageDownloadLayout.removeView(TaskView.this);
						TaskView taskView = new TaskView(activity,
								pageDownloadLayout);
						pageDownloadLayout.addView(taskView,
								pageDownloadLayout.getChildCount(),
								layoutParams);
						App.taskQueryView.delete(dataSource.getId());
						App.poolExecutor.execute(new Runnable() {
							@Override
							public void run() {
								Thread.currentThread().setPriority(3);
								ControlScheduler.getInstance().delete(
										controller);
							}
						});
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	public Dialog createDownloadedConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("删除提示");
		builder.setMessage("确认删除本期内容吗？");
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// For a downloaded issue, the database record and the catalog directory
						// are removed off the UI thread; an IOException is only printed.
						pageDownloadLayout.removeView(TaskView.this);
						TaskView taskView = new TaskView(activity,
								pageDownloadLayout);
						pageDownloadLayout.addView(taskView,
								pageDownloadLayout.getChildCount(),
								layoutParams);
						App.taskQueryView.delete(dataSource.getId());
						App.poolExecutor.execute(new Runnable() {
							@Override
							public void run() {
								Thread.currentThread().setPriority(3);
								driver.deleteById(dataSource.getId());
								try {
									FileUtils.deleteFile(new File(dataSource
											.getCatalog()));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * Obtained in the constructor and used to delete task records by id.
	 */
	private TaskDriver driver;

	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that called setDataSource, which is where the views are updated.
	 */
	private final class DownloadHandler extends Handler {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == PROGRESS_CHANGE) {
				// Size is recomputed on each progress message because the total may change during
				// the download.
				String totalSize = String.valueOf(dataSource.getTotalSize()
						/ (1024f * 1024f));
				fileSize.setText(totalSize.substring(0,
						totalSize.indexOf('.') + 2)
						+ "M");
				float progressTemp = 0f;
				if (dataSource.getTotalSize() != 0) {
					progressTemp = ((float) dataSource.getFinishedSize() / (float) dataSource
							.getTotalSize()) * 100;
				}
				staticProgressBar.setProgress((int) progressTemp);
				String progressStr = String.valueOf(progressTemp);
				progressStr = progressStr.substring(0,
						progressStr.indexOf('.') + 2);
				downloadProgress.setText(progressStr + "%");
			} else if (msg.what == DOWNLOAD_SUCCESS) {
				// lock stays true, so any later play click is ignored while the issue is being
				// installed.
				lock = true;
				play.setVisibility(GONE);
				delete.setVisibility(GONE);
				downloadProgress.setText("安装中...");
			} else if (msg.what == FINISH) {
				// Swaps the progress panel for the read and delete panel.
				progressLayout.setVisibility(GONE);
				finishedLayout.setVisibility(VISIBLE);
			} else if (msg.what == ERROR) {
				// Releases the lock, replaces the row with a blank one, then removes the task from
				// the database and from taskQueryView on a pool thread.
				synchronized (lock) {
					lock = false;
				}
				Toast.makeText(getContext(), "抱歉，下载出错", Toast.LENGTH_SHORT)
						.show();
				pageDownloadLayout.removeView(TaskView.this);
				TaskView taskView = new TaskView(activity, pageDownloadLayout);
				pageDownloadLayout.addView(taskView,
						pageDownloadLayout.getChildCount(), layoutParams);
				App.poolExecutor.execute(new Runnable() {
					@Override
					public void run() {
						driver.deleteById(dataSource.getId());
						App.taskQueryView.delete(dataSource.getId());
					}
				});
			} else if (msg.what == PAUSED) {
				// A confirmed pause or start releases the lock so that the next play click toggles
				// again.
				if (lock) {
					lock = false;
				}
			} else if (msg.what == STARTED) {
				if (lock) {
					lock = false;
				}
			}
		}
	}
}
