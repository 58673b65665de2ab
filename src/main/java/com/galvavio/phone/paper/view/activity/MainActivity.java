/*
 * Hosts a three-page screen (newest issue, downloads, history) in a ViewFlipper, switched by focus
 * changes on three navigation icons. The newest and history pages load JSON on their first visit
 * through DataDelayLoadManager, cache first, and parse it in a main-thread Handler. The refresh
 * icon reloads from the network only, and only when RemoteDataUpdateChecker reports an update. The
 * download page is built once at start from every Task stored in TaskDriver; queuing the newest
 * issue binds a new Task to the first empty TaskView. initDownload must run before either other
 * page is built, because history rows and the newest page's download button both use the download
 * container it sets.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.HistoryPageData;
import com.galvavio.phone.paper.bean.HistoryPageData.Data;
import com.galvavio.phone.paper.bean.MainPageData;
import com.galvavio.phone.paper.db.TaskDriver;
import com.galvavio.phone.paper.download.Task;
import com.galvavio.phone.paper.download.TaskQueryView.DownloadStatus;
import com.galvavio.phone.paper.download.TaskUtils;
import com.galvavio.phone.paper.loaddata.CacheManager;
import com.galvavio.phone.paper.loaddata.DataDelayLoadManager;
import com.galvavio.phone.paper.loaddata.JSONUtils;
import com.galvavio.phone.paper.loaddata.RemoteDataUpdateChecker;
import com.galvavio.phone.paper.utils.AccessDeviceUtils;
import com.galvavio.phone.paper.utils.NetworkUtils;
import com.galvavio.phone.paper.view.widget.DelayFrameLayout;
import com.galvavio.phone.paper.view.widget.DelayImageView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends BaseActivity {
	/**
	 * Page ids, compared with currentPage and the "currentPage" intent extra. They are not flipper
	 * indexes: the flipper holds newest at child 0, download at 1 and history at 2.
	 */
	public static final int NEWEST = 0;
	public static final int HISTORY = 1;
	public static final int DOWNLOAD = 2;

	private DelayFrameLayout pageNewestDelayLayout;
	private LinearLayout pageNewestCorrectLayout;
	private LinearLayout pageNewestErrorLayout;
	private TextView pageNewestDate;
	private DelayImageView pageNewestCover;
	private ImageView pageNewestRead;
	private ImageView pageNewestDownload;

	private DelayFrameLayout pageHistoryDelayLayout;
	private LinearLayout pageHistoryLayout;
	private LinearLayout pageHistoryErrorLayout;
	private ScrollView pageHistoryCorrectLayout;

	private LinearLayout pageDownloadLayout;

	/**
	 * One params object is shared by every history row and TaskView added here, so the
	 * bottomMargin set in onCreate applies to all of them.
	 */
	private LayoutParams layoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private ViewFlipper viewFlipper;
	private ImageView navNewest;
	private ImageView navDownload;
	private ImageView navHistory;
	private ImageView refresh;
	private ImageView helpImage;

	/**
	 * Each flag is reloaded from App.sharedPreferences whenever its page is shown, so the stored
	 * preference, not this field, decides whether the help image appears.
	 */
	public boolean newest_first_open = true;
	public boolean history_first_open = true;
	public boolean download_first_open = true;

	private int currentPage = NEWEST;

	/**
	 * Set true when a first load ends, whether it succeeded or failed. Later visits then only
	 * resync instead of loading again, so after a failed load the refresh icon is the only way to
	 * retry.
	 */
	private boolean newestFinished = false;
	private boolean historyFinished = false;

	/**
	 * True while a load for that page is running. refreshNewest and refreshHistory return early
	 * while it is set. Every load path releases it, and the same paths make the refresh icon
	 * visible again.
	 */
	private Boolean newestRefreshLock = false;
	private Boolean historyRefreshLock = false;

	private DelayFrameLayout pageDownloadDelayLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any view is added with these params.
		layoutParams.bottomMargin = 10;
		// Any exception during setup is printed and swallowed, which can leave the activity partly
		// built.
		try {
			// -1 means the extra is absent, and the page then stays at 0, the newest page. Other
			// values select the page through NEWEST, HISTORY and DOWNLOAD.
			int page = getIntent().getIntExtra("currentPage", -1);
			if (page != -1) {
				currentPage = page;
			}
			initMain();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both are null until a first load parses successfully, and each later successful parse
	 * replaces them. The newest page's click handlers read mainPageData directly.
	 */
	private MainPageData mainPageData = null;
	private HistoryPageData historyPageData = null;

	/**
	 * Looks up the newest-page views, wires the read, cover and download clicks, then starts a
	 * cache-first load. The handler fills the page or shows the error layout.
	 */
	private void initNewest() {
		pageNewestDelayLayout = (DelayFrameLayout) findViewById(R.id.page_newest);
		pageNewestCorrectLayout = (LinearLayout) findViewById(R.id.page_newest_correct);
		pageNewestErrorLayout = (LinearLayout) findViewById(R.id.global_network_error);
		pageNewestErrorLayout.setVisibility(View.INVISIBLE);

		pageNewestDate = (TextView) findViewById(R.id.page_newest_date);
		pageNewestCover = (DelayImageView) findViewById(R.id.page_newest_cover);
		pageNewestCover
				.setBackgroundImage(R.drawable.page_newest_center_image_bg_center);
		pageNewestRead = (ImageView) findViewById(R.id.page_newest_read);
		pageNewestDownload = (ImageView) findViewById(R.id.page_newest_download);
		pageNewestRead.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When offline, the toast appears only if the issue has not finished downloading.
				// The reader is opened in either case.
				if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					if (!App.taskQueryView.isFinished(mainPageData.getId())) {
						Toast.makeText(getApplicationContext(),
								R.string.slash_network_unavailabe,
								Toast.LENGTH_SHORT).show();
					}
				}

				Intent vread = new Intent(getApplicationContext(),
						VreadActivity.class);
				// SINGLE_TOP keeps repeated taps from stacking reader instances when one is
				// already on top.
				vread.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				vread.putExtra("id", mainPageData.getId());
				startActivity(vread);
			}
		});

		// The cover forwards its clicks to the read button, so both go through the same network
		// check and intent.
		pageNewestCover.getImageView().setClickable(true);
		pageNewestCover.getImageView().setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						pageNewestRead.performClick();
					}
				});
		pageNewestDownload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The free-space floor is 50 * 1024 * 1024 = 52,428,800 bytes.
				if (!AccessDeviceUtils.checkSDCard()) {
					Toast.makeText(getApplicationContext(), "SD卡不可用,请检查您的SD卡",
							Toast.LENGTH_SHORT).show();
				} else if (AccessDeviceUtils.getAvailableStore() < 50 * 1024 * 1024) {
					Toast.makeText(getApplicationContext(), "SD卡空间不足",
							Toast.LENGTH_SHORT).show();
				} else {
					if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
						// The button is hidden at once so the same issue cannot be queued twice;
						// syncNewest shows it again only when no stored Task has this id.
						pageNewestDownload.setVisibility(View.GONE);
						Task newestTask = new Task();
						newestTask.setId(mainPageData.getId());
						newestTask.setIssueDate(mainPageData.getIssue());
						newestTask.setUrl(mainPageData.getZip());
						newestTask.setCoverUrl(mainPageData.getCover());
						// The catalog comes from the issue id and the file name from the zip URL,
						// both through TaskUtils.
						newestTask.setCatalog(TaskUtils
								.getDownloadCatalog(newestTask.getId()));
						newestTask.setFileName(TaskUtils
								.getDownloadingFileName(newestTask.getUrl()));

						// The task is stored and registered as UNFINISHED before it is handed to a
						// view. autoStart is set just before that binding.
						TaskDriver.getInstance(getApplicationContext()).add(
								newestTask);
						App.taskQueryView.add(newestTask.getId(),
								DownloadStatus.UNFINISHED);
						newestTask.setAutoStart(true);
						// The task goes to the first TaskView with no data source, or to a new one
						// appended at the end.
						getDefaultTaskView().setDataSource(newestTask);
						Toast.makeText(
								getApplicationContext(),
								newestTask.getIssueDate() + "报纸已经添加到下载列表",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.network_error, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
		// The hint is shown and the lock taken before the load starts, so the refresh icon stays
		// unusable until the handler below runs.
		pageNewestDelayLayout.displayHint();
		newestRefreshLock = true;
		DataDelayLoadManager.getInstance(getApplicationContext()).loadString(
				getApplicationContext(), MainPageData.URL,
				MainPageData.UPDATE_URL, true, true, "json", new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Three outcomes are possible: a null parse result, a JSONException, or
						// success. Both failures and a non-success message show the error layout.
						// Every path sets finished, releases the lock, shows refresh and hides the
						// hint.
						if (msg.what == DataDelayLoadManager.LOAD_SUCCESS) {
							try {
								mainPageData = JSONUtils.parse((String) msg.obj,
										MainPageData.class,
										getApplicationContext());
								if (mainPageData == null) {
									pageNewestCorrectLayout
											.setVisibility(View.GONE);
									pageNewestErrorLayout
											.setVisibility(View.VISIBLE);
									newestFinished = true;
									newestRefreshLock = false;
									refresh.setVisibility(View.VISIBLE);
									pageNewestDelayLayout.hideHint();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								pageNewestCorrectLayout.setVisibility(View.GONE);
								pageNewestErrorLayout
										.setVisibility(View.VISIBLE);
								newestFinished = true;
								newestRefreshLock = false;
								refresh.setVisibility(View.VISIBLE);
								pageNewestDelayLayout.hideHint();
								return;
							}
							pageNewestDate.setText(mainPageData.getIssue());
							pageNewestCover.loadImage(mainPageData.getCover());
							// The download button is synced from TaskDriver before the page is
							// made visible.
							syncNewest();
							pageNewestCorrectLayout.setVisibility(View.VISIBLE);
							pageNewestErrorLayout.setVisibility(View.GONE);
						} else {
							pageNewestCorrectLayout.setVisibility(View.GONE);
							pageNewestErrorLayout.setVisibility(View.VISIBLE);
						}
						newestFinished = true;
						newestRefreshLock = false;
						refresh.setVisibility(View.VISIBLE);
						pageNewestDelayLayout.hideHint();
					}
				}, CacheManager.LOAD_STRATEGY_CACHE_PRIOR);
	}

	/**
	 * Shows the download button only if TaskDriver holds no Task with the current issue id. For
	 * example, a task deleted on the download page brings the button back on the next visit. The
	 * whole check is skipped while the correct layout is GONE (the error state), so mainPageData
	 * is not read then.
	 */
	private void syncNewest() {
		if (pageNewestCorrectLayout.getVisibility() != View.GONE) {
			Task task = TaskDriver.getInstance(getApplicationContext())
					.findById(mainPageData.getId());
			if (task != null) {
				pageNewestDownload.setVisibility(View.GONE);
			} else {
				pageNewestDownload.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Three branches: offline shows a toast; an available update starts a network-only reload with
	 * the same handler logic as initNewest; otherwise a toast says the content is already current.
	 * Each branch that ends synchronously releases the lock itself.
	 */
	private void refreshNewest() {

		// The lock is held only for the check; the flag is set true just after it.
		synchronized (newestRefreshLock) {
			if (newestRefreshLock)
				return;
		}
		newestRefreshLock = true;
		// Refresh is hidden while working and shown again on every exit path.
		refresh.setVisibility(View.INVISIBLE);
		pageNewestDelayLayout.displayHint();
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			newestFinished = true;
			newestRefreshLock = false;
			refresh.setVisibility(View.VISIBLE);
			pageNewestDelayLayout.hideHint();
			Toast.makeText(getApplicationContext(), R.string.network_error,
					Toast.LENGTH_SHORT).show();
		} else if (RemoteDataUpdateChecker.hasUpdate(MainPageData.UPDATE_URL,
				getApplicationContext())) {
			// LOAD_STRATEGY_ONLY_IN_NET skips the cache, so the refresh result comes from the
			// network only.
			DataDelayLoadManager.getInstance(getApplicationContext())
					.loadString(getApplicationContext(), MainPageData.URL,
							MainPageData.UPDATE_URL, true, true, "json",
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									if (msg.what == DataDelayLoadManager.LOAD_SUCCESS) {
										try {
											mainPageData = JSONUtils.parse(
													(String) msg.obj,
													MainPageData.class,
													getApplicationContext());
											if (mainPageData == null) {
												pageNewestCorrectLayout
														.setVisibility(View.GONE);
												pageNewestErrorLayout
														.setVisibility(View.VISIBLE);
												newestFinished = true;
												newestRefreshLock = false;
												refresh.setVisibility(View.VISIBLE);
												pageNewestDelayLayout
														.hideHint();
												return;
											}
										} catch (JSONException e) {
											e.printStackTrace();
											pageNewestCorrectLayout
													.setVisibility(View.GONE);
											pageNewestErrorLayout
													.setVisibility(View.VISIBLE);
											newestFinished = true;
											newestRefreshLock = false;
											refresh.setVisibility(View.VISIBLE);
											pageNewestDelayLayout.hideHint();
											return;
										}
										pageNewestDate.setText(mainPageData
												.getIssue());
										pageNewestCover.loadImage(mainPageData
												.getCover());
										syncNewest();
										pageNewestCorrectLayout
												.setVisibility(View.VISIBLE);
										pageNewestErrorLayout
												.setVisibility(View.GONE);
									} else {
										pageNewestCorrectLayout
												.setVisibility(View.GONE);
										pageNewestErrorLayout
												.setVisibility(View.VISIBLE);
									}
									newestFinished = true;
									newestRefreshLock = false;
									refresh.setVisibility(View.VISIBLE);
									pageNewestDelayLayout.hideHint();
								}
							}, CacheManager.LOAD_STRATEGY_ONLY_IN_NET);
		} else {
			newestFinished = true;
			newestRefreshLock = false;
			refresh.setVisibility(View.VISIBLE);
			pageNewestDelayLayout.hideHint();
			Toast.makeText(getApplicationContext(), "当前已是最新内容", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Builds the history page with two empty rows, then starts a cache-first load whose items are
	 * packed into rows in list order.
	 */
	private void initHistory() {
		pageHistoryDelayLayout = (DelayFrameLayout) findViewById(R.id.page_history_delay);
		pageHistoryLayout = (LinearLayout) findViewById(R.id.page_history_center);
		pageHistoryErrorLayout = (LinearLayout) findViewById(R.id.page_history_newwork_error);
		pageHistoryCorrectLayout = (ScrollView) findViewById(R.id.page_history_correct);
		for (int i = 0; i < 2; i++) {
			HistoryPageRow historyPageRow = new HistoryPageRow(this);
			// Rows receive the download container, so initDownload must already have set
			// pageDownloadLayout.
			historyPageRow.setPageDownloadLayout(pageDownloadLayout);
			pageHistoryLayout.addView(historyPageRow, i, layoutParams);
		}
		pageHistoryErrorLayout.setVisibility(View.GONE);
		// The container is cleared and refilled with exactly two fresh rows, so items always start
		// filling from the first row.
		pageHistoryLayout.removeAllViews();
		for (int i = 0; i < 2; i++) {
			HistoryPageRow historyPageRow = new HistoryPageRow(this);
			historyPageRow.setPageDownloadLayout(pageDownloadLayout);
			pageHistoryLayout.addView(historyPageRow, i, layoutParams);
		}
		pageHistoryDelayLayout.displayHint();
		// The first load holds the lock as a refresh does, so refresh stays hidden until it ends.
		historyRefreshLock = true;

		DataDelayLoadManager.getInstance(getApplicationContext()).loadString(
				getApplicationContext(), HistoryPageData.URL,
				HistoryPageData.UPDATE_URL, true, false, "json", new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == DataDelayLoadManager.LOAD_SUCCESS) {
							try {
								historyPageData = JSONUtils.parse(
										(String) msg.obj,
										HistoryPageData.class,
										getApplicationContext());
								if (historyPageData == null) {
									pageHistoryCorrectLayout
											.setVisibility(View.GONE);
									pageHistoryErrorLayout
											.setVisibility(View.VISIBLE);
									historyFinished = true;
									historyRefreshLock = false;
									refresh.setVisibility(View.VISIBLE);
									pageHistoryDelayLayout.hideHint();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								pageHistoryCorrectLayout.setVisibility(View.GONE);
								pageHistoryErrorLayout
										.setVisibility(View.VISIBLE);
								historyFinished = true;
								historyRefreshLock = false;
								refresh.setVisibility(View.VISIBLE);
								pageHistoryDelayLayout.hideHint();
								return;
							}
							// getDefaultRow returns the first row that is not full, or appends a
							// new one. The loop moves on whenever the current row fills. For
							// example, items fill row 0 until it is full, then row 1, and only
							// then are new rows appended. An empty list adds nothing but still
							// shows the correct layout.
							List<Data> datas = historyPageData.getData();
							int sum = datas.size();
							HistoryPageRow historyPageRow = getDefaultRow();
							for (int i = 0; i < sum; i++) {
								if (historyPageRow.isFull()) {
									historyPageRow = getDefaultRow();
								}
								historyPageRow.addHistoryItem(datas.get(i));
							}
							pageHistoryCorrectLayout.setVisibility(View.VISIBLE);
							pageHistoryErrorLayout.setVisibility(View.GONE);
						} else {
							pageHistoryCorrectLayout.setVisibility(View.GONE);
							pageHistoryErrorLayout.setVisibility(View.VISIBLE);
						}
						historyFinished = true;
						historyRefreshLock = false;
						refresh.setVisibility(View.VISIBLE);
						pageHistoryDelayLayout.hideHint();
					}
				}, CacheManager.LOAD_STRATEGY_CACHE_PRIOR);
	}

	/**
	 * Follows the same pattern as refreshNewest with its own offline message. The rows are rebuilt
	 * only after an update is confirmed, so an offline tap or a "no update" result leaves the
	 * current list in place.
	 */
	private void refreshHistory() {
		synchronized (historyRefreshLock) {
			if (historyRefreshLock)
				return;
		}
		historyRefreshLock = true;
		refresh.setVisibility(View.INVISIBLE);
		pageHistoryDelayLayout.displayHint();

		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			historyFinished = true;
			historyRefreshLock = false;
			refresh.setVisibility(View.VISIBLE);
			pageHistoryDelayLayout.hideHint();
			Toast.makeText(getApplicationContext(), "请连接网络获取最新数据",
					Toast.LENGTH_SHORT).show();
		} else if (RemoteDataUpdateChecker.hasUpdate(
				HistoryPageData.UPDATE_URL, getApplicationContext())) {
			// getDefaultRow appends after whatever rows exist, so without this reset the old items
			// would stay and the new ones would follow them.
			pageHistoryLayout.removeAllViews();
			for (int i = 0; i < 2; i++) {
				HistoryPageRow historyPageRow = new HistoryPageRow(this);
				historyPageRow.setPageDownloadLayout(pageDownloadLayout);
				pageHistoryLayout.addView(historyPageRow, i, layoutParams);
			}
			DataDelayLoadManager.getInstance(getApplicationContext())
					.loadString(getApplicationContext(),
							HistoryPageData.URL, HistoryPageData.UPDATE_URL,
							true, false, "json", new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									if (msg.what == DataDelayLoadManager.LOAD_SUCCESS) {
										try {
											historyPageData = JSONUtils.parse(
															(String) msg.obj,
															HistoryPageData.class,
															getApplicationContext());
											if (historyPageData == null) {
												pageHistoryCorrectLayout
														.setVisibility(View.GONE);
												pageHistoryErrorLayout
														.setVisibility(View.VISIBLE);
												historyFinished = true;
												historyRefreshLock = false;
												refresh.setVisibility(View.VISIBLE);
												pageHistoryDelayLayout
														.hideHint();
												return;
											}
										} catch (JSONException e) {
											e.printStackTrace();
											pageHistoryCorrectLayout
													.setVisibility(View.GONE);
											pageHistoryErrorLayout
													.setVisibility(View.VISIBLE);
											historyFinished = true;
											historyRefreshLock = false;
											refresh.setVisibility(View.VISIBLE);
											pageHistoryDelayLayout.hideHint();
											return;
										}
										List<Data> datas = historyPageData
												.getData();
										int sum = datas.size();
										HistoryPageRow historyPageRow = getDefaultRow();
										for (int i = 0; i < sum; i++) {
											if (historyPageRow.isFull()) {
												historyPageRow = getDefaultRow();
											}
											historyPageRow.addHistoryItem(datas
													.get(i));
										}
										pageHistoryCorrectLayout
												.setVisibility(View.VISIBLE);
										pageHistoryErrorLayout
												.setVisibility(View.GONE);
									} else {
										pageHistoryCorrectLayout
												.setVisibility(View.GONE);
										pageHistoryErrorLayout
												.setVisibility(View.VISIBLE);
									}
									historyFinished = true;
									historyRefreshLock = false;
									refresh.setVisibility(View.VISIBLE);
									pageHistoryDelayLayout.hideHint();
								}
							}, CacheManager.LOAD_STRATEGY_ONLY_IN_NET);
		} else {
			historyFinished = true;
			historyRefreshLock = false;
			refresh.setVisibility(View.VISIBLE);
			pageHistoryDelayLayout.hideHint();
			Toast.makeText(getApplicationContext(), "当前已是最新内容", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * HistoryPageRow.hideDowns maps issue ids to download icons that were hidden. Each entry whose
	 * Task is no longer in TaskDriver gets its icon shown again and is dropped from the map;
	 * entries whose task still exists stay hidden.
	 */
	private void syncHistory() {
		Iterator<Map.Entry<String, ImageView>> setIterator = HistoryPageRow.hideDowns
				.entrySet().iterator();
		while (setIterator.hasNext()) {
			Map.Entry<String, ImageView> entry = setIterator.next();
			Task dbTask = TaskDriver.getInstance(getApplicationContext())
					.findById(entry.getKey());
			if (dbTask == null) {
				entry.getValue().setVisibility(View.VISIBLE);
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				setIterator.remove();
			}
		}
	}

	/**
	 * Starts the download page with three empty TaskViews, then binds every stored Task to the
	 * first free view. For example, five tasks fill the three views and append two more; zero
	 * tasks leave three empty views. The hint is shown and hidden within this same synchronous
	 * call.
	 */
	private void initDownload() {
		pageDownloadDelayLayout = (DelayFrameLayout) findViewById(R.id.page_download_delay);
		pageDownloadDelayLayout.displayHint();
		pageDownloadLayout = (LinearLayout) findViewById(R.id.page_download_center);
		for (int i = 0; i < 3; i++) {
			TaskView view = new TaskView(this, pageDownloadLayout);
			pageDownloadLayout
					.addView(view, pageDownloadLayout.getChildCount(),
							layoutParams);
		}
		List<Task> tasks = TaskDriver.getInstance(getApplicationContext())
				.getAll();
		for (int i = 0; i < tasks.size(); i++) {
			Task dbTask = tasks.get(i);
			getDefaultTaskView().setDataSource(dbTask);
		}
		pageDownloadDelayLayout.hideHint();
	}

	/**
	 * The loop stops at the first child with no data source. If there are no children, or the last
	 * child checked already holds a task (all are in use), a new view is appended. For example,
	 * children [task, empty, empty] return the second one. The cast assumes every child is a
	 * TaskView.
	 */
	private TaskView getDefaultTaskView() {
		TaskView view = null;
		for (int j = 0; j < pageDownloadLayout.getChildCount(); j++) {
			view = (TaskView) pageDownloadLayout.getChildAt(j);
			if ((view == null) || (view.getDataSource() == null))
				break;
		}
		if ((view == null) || (view.getDataSource() != null)) {
			view = new TaskView(this, pageDownloadLayout);
			pageDownloadLayout
					.addView(view, pageDownloadLayout.getChildCount(),
							layoutParams);
		}
		return view;
	}

	/**
	 * Does for history rows what getDefaultTaskView does for task views, using isFull instead of
	 * an empty data source.
	 */
	private HistoryPageRow getDefaultRow() {
		HistoryPageRow row = null;
		for (int j = 0; j < pageHistoryLayout.getChildCount(); j++) {
			row = (HistoryPageRow) pageHistoryLayout.getChildAt(j);
			if ((row == null) || (!row.isFull()))
				break;
		}
		if ((row == null) || (row.isFull())) {
			row = new HistoryPageRow(this);
			row.setPageDownloadLayout(pageDownloadLayout);
			pageHistoryLayout.addView(row, pageHistoryLayout.getChildCount(),
					layoutParams);
		}
		return row;
	}

	/**
	 * Holds the dialog check box's state between its listener and the confirm button; it is
	 * written to preferences only on confirm.
	 */
	private boolean isChecked = false;

	/**
	 * Sets the content view, wires the help image, refresh icon and navigation listeners, builds
	 * the download page, then shows the page chosen by currentPage.
	 */
	private void initMain() {
		ActivityUtils.removeTitleBar(this);
		setContentView(R.layout.page_main);
		helpImage = (ImageView) findViewById(R.id.page_main_help);
		helpImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				helpImage.setVisibility(View.GONE);
			}
		});
		viewFlipper = (ViewFlipper) findViewById(R.id.page_main_middle);
		viewFlipper.setAnimateFirstView(true);
		viewFlipper.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
		navNewest = (ImageView) findViewById(R.id.page_main_navigation_icon_newest);
		navDownload = (ImageView) findViewById(R.id.page_main_navigation_icon_download);
		navHistory = (ImageView) findViewById(R.id.page_main_navigation_icon_history);
		refresh = (ImageView) findViewById(R.id.page_main_title_icon_refresh);
		refresh.setEnabled(true);
		// Hidden until a page load finishes and its handler shows it.
		refresh.setVisibility(View.INVISIBLE);
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Refresh does nothing on the download page.
				switch (currentPage) {
				case NEWEST:
					refreshNewest();
					break;
				case HISTORY:
					refreshHistory();
					break;
				}
			}
		});
		navNewest.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && currentPage != NEWEST) {
					currentPage = NEWEST;
					// The first visit loads the page; later visits only resync the download button
					// against TaskDriver.
					if (!newestFinished) {
						initNewest();
					} else {
						syncNewest();
					}
					// Refresh visibility follows the lock, so a load still running from an earlier
					// visit keeps it hidden.
					if (!newestRefreshLock) {
						refresh.setVisibility(View.VISIBLE);
					} else {
						refresh.setVisibility(View.INVISIBLE);
					}
					// The preference is cleared as soon as it reads true, so the help image shows
					// once per stored preference. The second check uses the value read before
					// clearing it.
					newest_first_open = App.sharedPreferences.getBoolean(
							"newest_first_open", true);
					if (newest_first_open) {
						SharedPreferences.Editor edit = App.sharedPreferences
								.edit();
						edit.putBoolean("newest_first_open", false);
						edit.commit();
					}
					if (newest_first_open) {
						newest_first_open = false;
						helpImage
								.setBackgroundResource(R.drawable.page_newest_help);
						helpImage.setVisibility(View.VISIBLE);
					}
					// Flipper child 0 is the newest page.
					viewFlipper.setDisplayedChild(0);
				}
			}
		});
		navDownload.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && currentPage != DOWNLOAD) {
					currentPage = DOWNLOAD;
					refresh.setVisibility(View.INVISIBLE);
					download_first_open = App.sharedPreferences.getBoolean(
							"download_first_open", true);
					if (download_first_open) {
						SharedPreferences.Editor edit = App.sharedPreferences
								.edit();
						edit.putBoolean("download_first_open", false);
						edit.commit();
					}
					if (download_first_open) {
						download_first_open = false;
						helpImage
								.setBackgroundResource(R.drawable.page_download_help);
						helpImage.setVisibility(View.VISIBLE);
					}
					// Flipper child 1 is the download page, even though DOWNLOAD is 2.
					viewFlipper.setDisplayedChild(1);
					// The dialog's setting lives in this activity's own preferences, apart from
					// App.sharedPreferences. The dialog appears when more than 9 tasks are tracked
					// (10 or more) unless the box was ticked and confirmed earlier.
					SharedPreferences preferences = getPreferences(Context.MODE_APPEND);
					boolean checkBox = preferences.getBoolean("isChecked", false);
					if ((!checkBox) && App.taskQueryView.getSize() > 9) {
						createDownloadConfirmDialog().show();
					}
				}
			}
		});
		navHistory.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && currentPage != HISTORY) {
					currentPage = HISTORY;
					if (!historyFinished) {
						initHistory();
					} else {
						syncHistory();
					}
					if (!historyRefreshLock) {
						refresh.setVisibility(View.VISIBLE);
					} else {
						refresh.setVisibility(View.INVISIBLE);
					}
					history_first_open = App.sharedPreferences.getBoolean(
							"history_first_open", true);
					if (history_first_open) {
						SharedPreferences.Editor edit = App.sharedPreferences
								.edit();
						edit.putBoolean("history_first_open", false);
						edit.commit();
					}
					if (history_first_open) {
						history_first_open = false;
						helpImage
								.setBackgroundResource(R.drawable.page_history_help);
						helpImage.setVisibility(View.VISIBLE);
					}
					// Flipper child 2 is the history page.
					viewFlipper.setDisplayedChild(2);
				}
			}
		});
		// Must run before initNewest or initHistory, since both rely on pageDownloadLayout.
		initDownload();
		// currentPage already equals the target page here, so the requestFocus calls below leave
		// the focus listeners' page logic idle. That is why each case repeats the help-image and
		// flipper steps itself.
		switch (currentPage) {
		case NEWEST:
			initNewest();
			navNewest.requestFocus();
			newest_first_open = App.sharedPreferences.getBoolean(
					"newest_first_open", true);
			if (newest_first_open) {
				SharedPreferences.Editor edit = App.sharedPreferences.edit();
				edit.putBoolean("newest_first_open", false);
				edit.commit();
			}
			if (newest_first_open) {
				newest_first_open = false;
				helpImage.setBackgroundResource(R.drawable.page_newest_help);
				helpImage.setVisibility(View.VISIBLE);
			}
			viewFlipper.setDisplayedChild(0);
			break;
		case HISTORY:
			initHistory();
			navHistory.requestFocus();
			history_first_open = App.sharedPreferences.getBoolean(
					"history_first_open", true);
			if (history_first_open) {
				SharedPreferences.Editor edit = App.sharedPreferences.edit();
				edit.putBoolean("history_first_open", false);
				edit.commit();
			}
			if (history_first_open) {
				history_first_open = false;
				helpImage.setBackgroundResource(R.drawable.page_history_help);
				helpImage.setVisibility(View.VISIBLE);
			}
			viewFlipper.setDisplayedChild(2);
			break;
		case DOWNLOAD:
			// Only the download page is built at this point; newest and history are loaded on
			// their first focus.
			navDownload.requestFocus();
			download_first_open = App.sharedPreferences.getBoolean(
					"download_first_open", true);
			if (download_first_open) {
				SharedPreferences.Editor edit = App.sharedPreferences.edit();
				edit.putBoolean("download_first_open", false);
				edit.commit();
			}
			if (download_first_open) {
				download_first_open = false;
				helpImage.setBackgroundResource(R.drawable.page_download_help);
				helpImage.setVisibility(View.VISIBLE);
			}
			viewFlipper.setDisplayedChild(1);
			SharedPreferences preferences = getPreferences(Context.MODE_APPEND);
			boolean checkBox = preferences.getBoolean("isChecked", false);
			if ((!checkBox) && App.taskQueryView.getSize() > 9) {
				createDownloadConfirmDialog().show();
			}
			break;
		// An unknown page id leaves the flipper alone and no page loaded until a navigation icon
		// gains focus.
		default:
		}
	}

	/**
	 * Builds a new dialog on each call. Confirming saves the box's state, so a ticked box stops
	 * later prompts. Cancel saves nothing, so the prompt returns on the next visit to the download
	 * page.
	 */
	public Dialog createDownloadConfirmDialog() {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		View view = layoutInflater.inflate(R.layout.page_download_hint_dialog,
				null, false);
		CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.page_download_hint_dialog_check);
		// A new dialog starts from its own box, not from one ticked in an earlier dialog.
		isChecked = checkBox.isChecked();
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean checked) {
				isChecked = checked;
			}
		});
		builder.setView(view);
		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						SharedPreferences.Editor editor = getPreferences(Context.MODE_APPEND)
								.edit();
						editor.putBoolean("isChecked", isChecked);
						editor.commit();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				});
		dialog = builder.create();
		dialog.setTitle("下载提示");
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Back shows the inherited appExitDialog instead of finishing the activity directly.
		appExitDialog.show();
	}
}
