/*
 * Shows a paged reader where each page is an image with hotspot data, loaded one page at a time
 * off the UI thread and shown through a Handler. onCreate either restores ReadData and the page
 * index from saved state or runs InitLoadDataTask to fetch the catalog. It reads a local file when
 * the download task has finished, and otherwise loads from the network with cache priority. Page
 * turns come from the next and last buttons, swipes on the hotspot view and the seek bar. Each one
 * claims lock, disables the controls, sets currentIndex and calls seekToPage, which runs the
 * shared LoadRemoteData runnable on App.poolExecutor. The runnable leaves its results in fields
 * and posts message 0, and the handler then shows the page or rolls back, re-enables the controls
 * and releases lock.
 */
package com.galvavio.phone.paper.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.HotImageData;
import com.galvavio.phone.paper.bean.ReadData;
import com.galvavio.phone.paper.download.TaskUtils;
import com.galvavio.phone.paper.loaddata.CacheManager;
import com.galvavio.phone.paper.loaddata.DataUpdateLoadUtils;
import com.galvavio.phone.paper.loaddata.JSONUtils;
import com.galvavio.phone.paper.utils.IOUtils;
import com.galvavio.phone.paper.utils.ImageUtils;
import com.galvavio.phone.paper.view.widget.DelayFrameLayout;

public class VreadActivity extends BaseActivity {

	private TextView vNameText;
	private TextView currentCountText;
	private TextView divideText;
	private TextView totalCountText;
	private DelayFrameLayout delayFrameLayout;
	private SeekBar progressBar;
	private ImageView nextView;
	private ImageView lastView;
	private ImageView catalog;
	
	private TextView progress_text;//提示页码
	private PopupWindow mPopupWindow;
	private HotspotImageView hotspotImage;
	
	private ReadData readData;

	/**
	 * Zero-based index of the page being loaded or shown. It matches the seek bar progress,
	 * because the bar max is pageNumber - 1.
	 */
	private int currentIndex = 0;

	/**
	 * Index of the last page actually displayed. The handler restores currentIndex to it when a
	 * load fails.
	 */
	private int currentIndexCopy = currentIndex;

	/**
	 * Whether the next button is re-enabled when a load ends. The handler reads this flag, not the
	 * view state.
	 */
	private boolean nextEnabled = true;
	
	private boolean lastEnabled = true;

	/**
	 * Set only to true in the code shown. It gates disabling the seek bar during a load and
	 * re-enabling it afterwards.
	 */
	private boolean barEnabled = true;

	/**
	 * True while a page load is in flight. Every page-turn path returns early while it is set, and
	 * handler message 0 clears it.
	 */
	private Boolean lock = false;
	
	/**
	 * Starts true, so the catalog button does nothing until the catalog data has been loaded.
	 */
	private Boolean catalogLock = true;

	private String id;
	
	/**
	 * bitmap, pageData and hotImageData are written by LoadRemoteData on a pool thread. Handler
	 * message 0 reads them and then nulls the first two.
	 */
	private Bitmap bitmap;
	
	private ReadData.PageData pageData;
	
	/**
	 * Created lazily and then reused for every page. seekToPage resets its index before each
	 * submission.
	 */
	private LoadRemoteData loadRemoteDataTask;
	
	private HotImageData hotImageData;
	
	private boolean vread_first_open = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消标题
		ActivityUtils.removeTitleBar(this);
		
		setContentView(R.layout.page_vread);
		try{
			init();
			id = getIntent().getStringExtra("id");
			delayFrameLayout.displayHint();
			// Data restored from saved state skips the initial load and shows the page that was
			// open, as a finished load does. Otherwise InitLoadDataTask fetches it.
			if(savedInstanceState != null) {
				readData = (ReadData) savedInstanceState.getSerializable("readData");
				currentIndex = currentIndexCopy = savedInstanceState.getInt("currentIndex");
			}
			if(readData != null){
				delayFrameLayout.hideHint();
				// Run once the window is up, as a finished load is: setMax shows the page hint.
				handler.post(new Runnable() {
					@Override
					public void run() {
						initPopWindow();
						progressBar.setMax(readData.getPageNumber() -1);
						catalogLock = false;
						catalog.setVisibility(View.VISIBLE);
						lock = true;
						seekToPage(currentIndex);
					}
				});
			}else{
				new InitLoadDataTask().execute(id);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化进度条所提示的部分
	 */
	private void initPopWindow(){
		// The popup and progress_text are created only once. onProgressChanged dereferences both,
		// so this must run before any setMax or setProgress call.
		if(mPopupWindow == null){
			View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_cread_popwind, null);
			mPopupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progress_text = (TextView)popupView.findViewById(R.id.pop_text);
			
		
		}
	}
	
	private void seekToPage(final int index){
		// Indices outside 0..pageNumber-1 start no load. With 10 pages, index 0 greys out the last
		// button and index 9 greys out the next button; any other index leaves the buttons as the
		// caller set them.
		if(index >= 0 && index < readData.getPageNumber()){
			
			if(index == 0){
				lastEnabled = false;
				lastView.setEnabled(false);
				lastView.setImageResource(R.drawable.page_back_unfocus);
			}else if(index == readData.getPageNumber() -1){
				nextEnabled =false;
				nextView.setEnabled(false);
				nextView.setImageResource(R.drawable.page_next_unfocus);
			}
			
			// The loading hint stays up until the handler hides it.
			delayFrameLayout.displayHint();
			if(loadRemoteDataTask == null)
				loadRemoteDataTask = new LoadRemoteData(index);
			// The runnable is shared, so its index is set here before each execute, and run()
			// reads it when it starts.
			loadRemoteDataTask.setIndex(index);
			App.poolExecutor.execute(loadRemoteDataTask);
		}
	}
	
	private void init(){
		final ImageView helpImage = (ImageView) findViewById(R.id.page_vread_help);
		// The flag is read before it is cleared, so the help overlay appears only on the first
		// open across launches. commit writes it synchronously.
		vread_first_open = App.sharedPreferences.getBoolean("vread_first_open", true);
		if(vread_first_open){
			SharedPreferences.Editor editor = App.sharedPreferences.edit();
			editor.putBoolean("vread_first_open", false);
			editor.commit();
		}
		
		if(vread_first_open){
			vread_first_open = false;
			helpImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					helpImage.setVisibility(View.GONE);
				}
			});
			helpImage.setBackgroundResource(R.drawable.page_vread_help);
			helpImage.setVisibility(View.VISIBLE);
		}
		
		ImageView back = (ImageView) findViewById(R.id.page_vread_back);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VreadActivity.this.onBackPressed();
			}
		});
		
		catalog = (ImageView) findViewById(R.id.page_vread_catalog);
		catalog.setVisibility(View.INVISIBLE);
		catalog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (catalogLock) {
					if(catalogLock)
						return;
					catalogLock = true;
					catalog.setVisibility(View.INVISIBLE);
					Intent cread = new Intent(getApplicationContext(), CreadActivity.class);
					cread.putExtra("readData", readData);
					cread.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(cread);
				}
				
				catalogLock = false;
				catalog.setVisibility(View.VISIBLE);
			}
		});
		
		vNameText = (TextView) findViewById(R.id.page_vread_version_name);
		vNameText.setText("");
		
		currentCountText = (TextView) findViewById(R.id.page_vread_current_count);
		currentCountText.setText("");
		
		divideText = (TextView) findViewById(R.id.page_vread_divide);
		divideText.setVisibility(View.INVISIBLE);
		
		totalCountText = (TextView) findViewById(R.id.page_vread_total_count);
		totalCountText.setText("");
		
		delayFrameLayout = (DelayFrameLayout) findViewById(R.id.page_vread_delaylayout);
		
		hotspotImage = (HotspotImageView) findViewById(R.id.page_vread_content);
		hotspotImage.setBackgroundImage(R.drawable.page_vread_center_content_bg);
		hotspotImage.setActivity(this);
		hotspotImage.setOnMoveChangeListener(new HotspotImageView.OnMoveChangeListener() {

			@Override
			public void onStartTrackingTouch(HotspotImageView mHotspotImageView) {
			}

			@Override
			public void onStopTrackingTouch(HotspotImageView mHotspotImageView,
					int move) {
				// A positive move goes to the previous page. Zero or a negative move goes to the
				// next page.
				if(move > 0)
					jumpToBackPage();
				else
					jumpToNextPage();
			}
		});
		
		
		progressBar = (SeekBar) findViewById(R.id.page_vread_progress);
		// The bar is sized to the intrinsic width of its progress drawable and centred.
		int width = progressBar.getProgressDrawable().getIntrinsicWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(params);
		progressBar.setProgress(0);
		// The bar stays disabled until the first page load completes and the handler enables it.
		progressBar.setEnabled(false);
		// The bar follows currentIndex, which onSaveInstanceState keeps. A position restored with
		// the views would fire onProgressChanged before the page hint can be shown.
		progressBar.setSaveEnabled(false);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Progress when the current drag began, or -1 before any drag. It is used to snap the
			// bar back if a load is still running.
			private int startProgress = -1;
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Dropping the thumb on the page already shown only hides the popup and starts no
				// reload.
				if(currentIndex == progress){
					mPopupWindow.dismiss();
					return;
				}
				
				synchronized (lock) {
					if(lock){
						if(startProgress != -1)
							seekBar.setProgress(startProgress);
						mPopupWindow.dismiss();
						return;
					}
					
					lock = true;
					
					// These flags decide what the handler re-enables after the load. For example,
					// dragging from page 0 to 5 sets both flags, so both buttons return once page
					// 5 is shown. The checks below keep the views disabled until then.
					if(progress > 0){
						lastView.setEnabled(true);
						lastEnabled = true;
						lastView.setImageResource(R.drawable.page_back);
					}
					
					if(progress < readData.getPageNumber()){
						nextView.setEnabled(true);
						nextEnabled = true;
						nextView.setImageResource(R.drawable.page_next);
					}
					
					if(lastEnabled){
						lastView.setEnabled(false);
						lastView.setImageResource(R.drawable.page_back_unfocus);
					}
					
					if(nextEnabled){
						nextView.setEnabled(false);
						nextView.setImageResource(R.drawable.page_next_unfocus);
					}
					
					if(barEnabled)
						progressBar.setEnabled(false);
					
					currentIndex = progress;
					seekToPage(currentIndex);
				}
				
				//让popUp不见
				if(mPopupWindow.isShowing())
					mPopupWindow.dismiss();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				startProgress = seekBar.getProgress();
				initPopWindow();//初始化进度条滚动的提示
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is zero-based but the label is one-based, so progress 0 shows page 1.
				progress++;
				progress_text.setText("第"+progress+"页");
				// The popup is placed at a fixed offset from the bottom-left of the window that
				// holds the bar.
				mPopupWindow.showAtLocation((View) findViewById(R.id.page_vread_progress), Gravity.LEFT|Gravity.BOTTOM, 180, 120);
			}
		});
		
		nextView = (ImageView) findViewById(R.id.page_vread_next);
		nextView.setClickable(true);
		// Both buttons start disabled. The handler enables them once the first page has loaded.
		nextView.setEnabled(false);
		nextView.setImageResource(R.drawable.page_next_unfocus);
		nextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToNextPage();
			}
		});
		
		lastView = (ImageView) findViewById(R.id.page_vread_last);
		lastView.setClickable(true);
		lastView.setEnabled(false);
		lastView.setImageResource(R.drawable.page_back_unfocus);
		lastView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToBackPage();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones read back in onCreate.
		outState.putSerializable("readData", readData);
		outState.putInt("currentIndex", currentIndex);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Ignored while a load holds lock. From index 3 it loads page 2. From index 0 the target is
	 * -1, so it shows a toast and releases lock without loading.
	 */
	protected void jumpToBackPage(){
		synchronized (lock) {
			if(lock)
				return;
			
			lock = true;
			int target = currentIndex -1;
			if(target >= 0){
				currentIndex--;
				// The flag set here is what the handler reads to bring the next button back. The
				// view itself is disabled again just below for the duration of the load.
				nextView.setEnabled(true);
				nextView.setImageResource(R.drawable.page_next);
				nextEnabled = true;

				if(lastEnabled){
					lastView.setEnabled(false);
					lastView.setImageResource(R.drawable.page_back_unfocus);
				}
				
				if(nextEnabled){
					nextView.setEnabled(false);
					nextView.setImageResource(R.drawable.page_next_unfocus);
				}
				if(barEnabled)
					progressBar.setEnabled(false);
				
				seekToPage(currentIndex);
				
			}else{
				lastView.setEnabled(false);
				lastEnabled = false;
				lastView.setImageResource(R.drawable.page_back_unfocus);
				Toast.makeText(getApplicationContext(), "已经是最前一页", Toast.LENGTH_SHORT).show();
				lock = false;
			}
		}
	}
	
	
	/**
	 * Ignored while a load holds lock. With 10 pages, index 8 loads page 9. At index 9 the target
	 * is 10, so it shows a toast and releases lock.
	 */
	public void jumpToNextPage() {
		synchronized (lock) {
			if(lock)
				return;
			
			lock = true;
			
			int target = currentIndex +1;
			if(target < readData.getPageNumber()){
				currentIndex++;
				lastView.setEnabled(true);
				lastEnabled = true;
				lastView.setImageResource(R.drawable.page_next);
				
				if(lastEnabled){
					lastView.setEnabled(false);
					lastView.setImageResource(R.drawable.page_back_unfocus);
				}

				if(nextEnabled){
					nextView.setEnabled(false);
					nextView.setImageResource(R.drawable.page_next_unfocus);
				}
				
				if(barEnabled)
					progressBar.setEnabled(false);
				
				seekToPage(currentIndex);
				
			}else{
				nextView.setEnabled(false);
				nextEnabled = false;
				nextView.setImageResource(R.drawable.page_next_unfocus);
				Toast.makeText(getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT).show();
				lock = false;
			}
		}
	}
	
	private final class InitLoadDataTask extends AsyncTask<String, Void, Void> {
		
		private boolean isLocal = false;
		
		@Override
		protected Void doInBackground(String... params) {
			// With a null or empty id nothing is loaded, readData stays null, and onPostExecute
			// shows the connection toast.
			if(params != null && params[0] != null && !"".equals(params[0])){
				try{
					isLocal = App.taskQueryView.isFinished(params[0]);
					String path = ReadData.getDataUrl(params[0], isLocal);
					String readDataStr;
					if(isLocal){
						readDataStr = IOUtils.readString(path, "utf-8");
					}else{
						readDataStr = DataUpdateLoadUtils.loadString(getApplicationContext(), path, null, true, false, "json", CacheManager.LOAD_STRATEGY_CACHE_PRIOR);	
					}
					// Assigned on the background thread. onPostExecute runs on the UI thread after
					// this finishes and reads it there.
					readData = JSONUtils.parse(readDataStr, ReadData.class, getApplicationContext());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(readData != null){
				readData.setLocal(isLocal);
				readData.setNewsVDir(readData.getNewsVDir());
				readData.setPageDir(readData.getPageDir());
				// The bar max is pageNumber - 1, so progress equals the zero-based page index.
				// With 10 pages, max is 9. setMax fires onProgressChanged too, which needs the popup.
				initPopWindow();
				progressBar.setMax(readData.getPageNumber() -1);
				catalogLock = false;
				catalog.setVisibility(View.VISIBLE); 
				// Loads the page at currentIndex, which is the first page on a fresh start. The
				// load holds lock, as every later page load does, until the handler releases it.
				lock = true;
				seekToPage(currentIndex);
			}else{
				Toast.makeText(getApplicationContext(), "无法连接服务,请检查网络", Toast.LENGTH_SHORT).show();
				delayFrameLayout.hideHint();
			}
		}
	}
	
	private class LoadRemoteData implements Runnable{

		private int index;
		
		public LoadRemoteData(int index){
			this.index = index;
		}
		
		public void setIndex(int index){
			this.index = index;
		}
		
		@Override
		public void run() {
			pageData = readData.getPageData(index);
			// Local state is checked again for each page, so a download that finishes during
			// reading switches later pages to local files.
			boolean isLocal = App.taskQueryView.isFinished(id);
			readData.setLocal(isLocal);
			readData.setNewsVDir(readData.getNewsVDir());
			readData.setPageDir(readData.getPageDir());
			// The page JSON location is the page directory followed by that page's json name.
			String json = readData.getPageDir() + pageData.getJson();
			try {
				String jsonStr;
				if(isLocal){
					jsonStr = IOUtils.readString(json, "utf-8");
				}else{
					jsonStr = DataUpdateLoadUtils.loadString(getApplicationContext(), json, null, true, false, "json", CacheManager.LOAD_STRATEGY_CACHE_PRIOR);
				}
				
				hotImageData = JSONUtils.parse(jsonStr, HotImageData.class, getApplicationContext());
				
				if(isLocal){
					// The local image path is the download directory plus "page/" plus the file
					// name after the last '/' of the picture URL. A URL ending in /img/p1.jpg maps
					// to <dir>/page/p1.jpg.
					String pre = TaskUtils.getDownloadCatalog(readData.getId());
					if(!pre.endsWith("/"))
						pre += "/";
					pre += "page/";
					String name = hotImageData.getPicturePhoneUrl().substring(hotImageData.getPicturePhoneUrl().lastIndexOf('/') + 1);
					bitmap = ImageUtils.getNativeImage(pre + name);
				}else{
					bitmap = DataUpdateLoadUtils.loadImage(getApplicationContext(), hotImageData.getPicturePhoneUrl(), true, "jpg", CacheManager.LOAD_STRATEGY_CACHE_PRIOR);		
				}
				// Message 0 is sent on success and on failure alike, so the handler always runs
				// and releases lock. Failure shows up there as a null field.
				handler.sendEmptyMessage(0);
			}catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
		}
	
	}
	
	/**
	 * Created with the no-argument constructor while the activity is built, so messages run on
	 * that thread's looper and can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Because the handler nulls both fields after every message, data left over from
				// an earlier page cannot make a failed load look successful.
				if(hotImageData == null || bitmap == null){
					delayFrameLayout.hideHint();
					Toast.makeText(getApplicationContext(), "加载数据失败，请您重试", Toast.LENGTH_SHORT).show();
					// On failure the index rolls back to the last page actually shown, so the
					// counter and bar stay on a displayed page, and the buttons follow it.
					currentIndex = currentIndexCopy;
					// The buttons follow the restored page. With 10 pages and a fallback to index
					// 9, next stays off and last comes back.
					nextEnabled = currentIndex < readData.getPageNumber() - 1;
					lastEnabled = currentIndex > 0;
				}else{
					String vName = pageData.getVersion();
					// Version names longer than 12 characters are cut to the first 11 plus "...".
					// A 13-character name becomes 11 characters plus "...".
					if (!TextUtils.isEmpty(vName)&&vName.length() > 12) {
						vName = vName.substring(0, 11) + "...";
					}
					vNameText.setText(vName);
					currentCountText.setText("0");
					divideText.setVisibility(View.VISIBLE);
					totalCountText.setText(String.valueOf(readData.getPageNumber()));
					currentCountText.setText(String.valueOf(currentIndex + 1));
					hotspotImage.reset();
					hotspotImage.addAll(hotImageData);
					hotspotImage.setReadData(readData);
					hotspotImage.setImageBitmap(bitmap);
					// Only a successful display moves the fallback index forward.
					currentIndexCopy = currentIndex;
				}
				delayFrameLayout.hideHint();
				hotImageData = null;
				bitmap = null;
				
				
				if(nextEnabled){
					nextView.setEnabled(true);
					nextView.setImageResource(R.drawable.page_next);
				}
				
				if(lastEnabled){
					lastView.setEnabled(true);
					lastView.setImageResource(R.drawable.page_back);
				}
				
				if(barEnabled){
					progressBar.setEnabled(true);
					
					initPopWindow();
					// setProgress below fires onProgressChanged, which shows the page popup.
					// Message 1 hides it again two seconds later.
					handler.sendEmptyMessageDelayed(1, 2000);
					
					progressBar.setProgress(currentIndex);
				}
				// Lock is released last, after the views and flags are updated, so no new turn can
				// start on a half-updated screen.
				synchronized (lock) {
					if(lock)
						lock = false;
				}
				break;
				
			case 1://进度条提示消失
				if(mPopupWindow.isShowing())
					mPopupWindow.dismiss();
				break;
			}
		}
	};

}
