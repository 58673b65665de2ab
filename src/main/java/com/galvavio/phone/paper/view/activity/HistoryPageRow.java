/*
 * Fills one row of up to three back-issue slots from HistoryPageData.Data items, and each
 * addHistoryItem call takes the next slot in order and wires its cover, read icon and download
 * icon. Reading opens VreadActivity by issue id. Downloading builds a Task, stores it through
 * TaskDriver, marks it UNFINISHED in App.taskQueryView and binds it to a TaskView in the layout
 * given through setPageDownloadLayout. That layout should be set before a download is tapped;
 * without it the task is stored but no TaskView shows it. The static hideDowns map is shared by
 * every row and maps issue ids to the download icons hidden for them.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.HistoryPageData;
import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.download.Task;
import com.galvavio.phone.paper.download.TaskQueryView;
import com.galvavio.phone.paper.download.TaskUtils;
import com.galvavio.phone.paper.utils.AccessDeviceUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.view.widget.DelayImageView;

import java.util.HashMap;
import java.util.Map;

public class HistoryPageRow extends LinearLayout {
	private Activity activity;
	/**
	 * Index of the next free slot, 0 to 2; it reaches 3 after the third item, which makes isFull
	 * true and turns every later add into a no-op.
	 */
	private int cursor = 0;
	private LinearLayout pageDownloadLayout;
	/**
	 * Entries are added both when a download is queued and when a row is bound for an issue that
	 * TaskDriver already holds.
	 */
	static public Map<String, ImageView> hideDowns = new HashMap<String, ImageView>();

	public void setPageDownloadLayout(LinearLayout pageDownloadLayout) {
		this.pageDownloadLayout = pageDownloadLayout;
	}

	public HistoryPageRow(Activity activity) {
		this(activity, null);
	}

	public HistoryPageRow(Activity activity, AttributeSet attrs) {
		// The superclass and the inflater get the application context, while the Activity is kept
		// separately for starting VreadActivity.
		super(activity.getApplicationContext(), attrs);
		this.activity = activity;
		LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.page_history_center_row, this, true);
	}

	/**
	 * 添加历史报纸
	 */
	public void addHistoryItem(final HistoryPageData.Data data) {
		// Null data and a full row are ignored, so the slot switch below only ever sees 0, 1 or 2.
		if (data == null || cursor > 2 || cursor < 0) {
			return;
		}

		// 视图
		DelayImageView cover;
		TextView date;
		ImageView read;
		ImageView down;
		switch (cursor) {
		case 0:
			cover = (DelayImageView) findViewById(R.id.page_history_center_image_one);
			date = (TextView) findViewById(R.id.page_history_center_icon_date_one);
			read = (ImageView) findViewById(R.id.page_history_center_icon_read_one);
			down = (ImageView) findViewById(R.id.page_history_center_icon_download_one);
			break;
		case 1:
			cover = (DelayImageView) findViewById(R.id.page_history_center_image_two);
			date = (TextView) findViewById(R.id.page_history_center_icon_date_two);
			read = (ImageView) findViewById(R.id.page_history_center_icon_read_two);
			down = (ImageView) findViewById(R.id.page_history_center_icon_download_two);
			break;
		case 2:
			cover = (DelayImageView) findViewById(R.id.page_history_center_image_three);
			date = (TextView) findViewById(R.id.page_history_center_icon_date_three);
			read = (ImageView) findViewById(R.id.page_history_center_icon_read_three);
			down = (ImageView) findViewById(R.id.page_history_center_icon_download_three);
			break;
		default:
			return;
		}

		// 更新界面
		cover.setBackgroundImage(R.drawable.page_history_center_image_bg);
		cover.loadImage(data.getCover());
		cover.setVisibility(View.VISIBLE);

		date.setVisibility(View.VISIBLE);
		date.setText(data.getIssue());

		read.setClickable(true);
		read.setVisibility(View.VISIBLE);
		cover.getImageView().setClickable(true);
		read.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reading is blocked only when there is no network and the issue is not marked
				// finished, so a fully downloaded issue still opens offline.
				if (!NetworkUtils.isNetworkAvailable(getContext()) && !App.taskQueryView.isFinished(data.getId())) {
					Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Intent vread = new Intent(getContext(), VreadActivity.class);
					vread.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					vread.putExtra("id", data.getId());
					activity.startActivity(vread);
				}
			}
		});
		// Tapping the cover behaves exactly like tapping the read icon.
		cover.getImageView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkAvailable(getContext()) && !App.taskQueryView.isFinished(data.getId())) {
					Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					Intent vread = new Intent(getContext(), VreadActivity.class);
					vread.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					vread.putExtra("id", data.getId());
					activity.startActivity(vread);
				}
			}
		});

		down.setClickable(true);
		down.setVisibility(View.VISIBLE);

		down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in the order SD card, free space, network; the first failure shows
				// its toast and nothing is queued.
				if (!AccessDeviceUtils.checkSDCard()) {
					Toast.makeText(getContext(), "SD卡不可用,请检查您的SD卡", Toast.LENGTH_SHORT).show();
				} else if (AccessDeviceUtils.getAvailableStore() < 52428800L) {
					// 可用空间不足50MB
					Toast.makeText(getContext(), "SD卡空间不足", Toast.LENGTH_SHORT).show();
				} else if (!NetworkUtils.isNetworkAvailable(getContext())) {
					Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					// Hiding the icon at once and recording it in hideDowns keeps repeated taps
					// from queuing the same issue twice.
					down.setVisibility(View.INVISIBLE);
					hideDowns.put(data.getId(), down);

					Task task = new Task();
					task.setId(data.getId());
					task.setIssueDate(data.getIssue());
					task.setUrl(data.getZip());
					task.setCoverUrl(data.getCover());
					// The catalog is derived from the issue id and the file name from the zip URL,
					// both through TaskUtils.
					task.setCatalog(TaskUtils.getDownloadCatalog(task.getId()));
					task.setFileName(TaskUtils.getDownloadingFileName(task.getUrl()));

					TaskDriver.getInstance(getContext()).add(task);
					App.taskQueryView.add(task.getId(), TaskQueryView.DownloadStatus.UNFINISHED);
					task.setAutoStart(true);

					// The confirmation toast appears only when a TaskView could be obtained, that
					// is, when pageDownloadLayout was set.
					TaskView taskView = getDefaultTaskView();
					if (taskView != null) {
						taskView.setDataSource(task);
						Toast.makeText(getContext(), task.getIssueDate() + "报纸已经添加到下载列表", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		// When a row is built for an issue that TaskDriver already holds, the download icon starts
		// hidden.
		if (TaskDriver.getInstance(getContext()).findById(data.getId()) != null) {
			down.setVisibility(View.INVISIBLE);
			hideDowns.put(data.getId(), down);
		}
		cursor++;
	}

	/**
	 * Returns the first child of pageDownloadLayout whose TaskView has no data source. If every
	 * child is in use or the layout is empty, it appends a new TaskView at the end with a 10 px
	 * top margin. It returns null when no layout was set. For example, with children [busy, free,
	 * busy] the second is reused, while with [busy, busy] a third is added.
	 */
	private TaskView getDefaultTaskView() {
		if (pageDownloadLayout != null) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 10;
			TaskView taskView = null;
			for (int j = 0; j < pageDownloadLayout.getChildCount(); j++) {
				taskView = (TaskView) pageDownloadLayout.getChildAt(j);
				if (taskView == null || taskView.getDataSource() == null) {
					break;
				}
			}
			// After the loop taskView is the free one found, or null for an empty layout, or the
			// last child, which is busy when no break happened.
			if (taskView == null || taskView.getDataSource() != null) {
				taskView = new TaskView(activity, pageDownloadLayout);
				pageDownloadLayout.addView(taskView, pageDownloadLayout.getChildCount(), layoutParams);
			}
			return taskView;
		}
		return null;
	}

	/**
	 * 本行显示的item已满吗？
	 */
	public boolean isFull() {
		return cursor == 3;
	}

}
