/*
 * Screen that lists a paper issue's sections and their pages in one tall LinearLayout and scrolls
 * that layout by hand. ReadData comes from the "readData" intent extra. installData adds a header
 * row for each section, followed by one row per page, and records each section's row range. Two
 * inputs drive the same scroll offset: dragging the ScrollListView moves the content and updates
 * the ScrollBar, and moving the ScrollBar scrolls the content. Both label the bar, through
 * getIndex, with the section under the current position. Tapping a page row opens a CreadWindow
 * with that page's news list.
 */
package com.galvavio.phone.paper.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.ReadData;
import com.galvavio.phone.paper.view.widget.DelayFrameLayout;
import com.galvavio.phone.paper.view.widget.ScrollBar;
import com.galvavio.phone.paper.view.widget.ScrollListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 版面目录
 */
public class CreadActivity extends BaseActivity{
	protected static final String TAG = "CreadActivity";
	
	private boolean cread_first_open;
	private ImageView version;
	private ScrollBar scrollBar;
	private ScrollListView scrollListView;
	private LinearLayout contentLayout;
	
	private ReadData readData;
	private CreadWindow creadWindow;
	private DelayFrameLayout delayFrameLayout;
	/**
	 * Maps each section name to its row range; installData fills it and getIndex searches it.
	 */
	private Map<String, IndexRange> ranges;
	/**
	 * Total rows added, headers included; getIndex scales progress by it.
	 */
	private int itemSumCount;
	
	public CreadActivity() {
		ranges = new HashMap<String, IndexRange>();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.removeTitleBar(this);
		setContentView(R.layout.page_cread);
		
		// 获取数据
		readData = (ReadData) getIntent().getSerializableExtra("readData");

		// 初始化事件
		init();
		
		// 安装到视图
		delayFrameLayout.displayHint();
		installData();
		delayFrameLayout.hideHint();
	}
	
	// 初始化事件
	private void init() {
		// 第一次使用
		final ImageView helpImage = (ImageView) findViewById(R.id.page_cread_help);
		// Reads App.sharedPreferences, which App.onCreate sets before any activity starts. The
		// default is true and false is written at once, so the help image shows only on the very
		// first open.
		cread_first_open = App.sharedPreferences.getBoolean("cread_first_open", true);
		if (cread_first_open) {
			SharedPreferences.Editor editor = App.sharedPreferences.edit();
			editor.putBoolean("cread_first_open", false);
			editor.commit();
		}
		
		if (cread_first_open) {
			cread_first_open = false;
			helpImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					helpImage.setVisibility(View.GONE);
				}
			});
			helpImage.setBackgroundResource(R.drawable.page_cread_help);
			helpImage.setVisibility(View.VISIBLE);
		}
		
		// 窗口
		creadWindow = new CreadWindow(this, readData);
		
		// 延时显示的图层
		delayFrameLayout = (DelayFrameLayout) findViewById(R.id.page_cread_delay);
				
		// 日期标题
		TextView dateTitle = (TextView) findViewById(R.id.page_cread_paper_date);
		dateTitle.setText(readData.getIssue());

		// 返回按钮
		ImageView back = (ImageView) findViewById(R.id.page_cread_back);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 版面按钮
		version = (ImageView) findViewById(R.id.page_cread_version);
		version.setClickable(true);
		version.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreadActivity.this.finish();
				CreadActivity.this.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
			}
		});

		// 滚动区域
		scrollListView = (ScrollListView) findViewById(R.id.page_cread_scroll);
		scrollListView.setVerticalScrollBarEnabled(false);
		
		// 内容
		contentLayout = (LinearLayout) findViewById(R.id.page_cread_content_Layout);

		scrollListView.setFocusable(false);
		contentLayout.setFocusable(false);

		// 滚动条
		scrollBar = (ScrollBar) findViewById(R.id.page_cread_bar);
		scrollBar.setBg(getResources().getDrawable(R.drawable.page_cread_scroll_bg));
		scrollBar.setCursor(getResources().getDrawable(R.drawable.page_cread_scroll_cursor));
		scrollBar.setThumb(getResources().getDrawable(R.drawable.page_cread_scroll_thumb));
		scrollBar.setOnSeekBarChangeListener(new ScrollBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(ScrollBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(ScrollBar seekBar) {
			}
			@Override
			public void onProgressChanged(ScrollBar seekBar, float progress, boolean fromUser) {
				int ch = contentLayout.getMeasuredHeight();
				int sh = scrollListView.getHeight();
				// Maps progress 0..1 onto the scrollable range. For example, content 3000 and view
				// 800 at progress 0.5 gives scrollTo(1100). Content shorter than the view stays at
				// the top.
				float moveTo = progress * Math.max(ch-sh, 0);
				seekBar.setText(getIndex(progress));
				contentLayout.scrollTo(0, (int) moveTo);
			}
		});
		
		// 滚动进度
		scrollListView.setOnScrollChangeListener(new ScrollListView.OnScrollChangeListener() {
			public void onStartTrackingTouch(ScrollListView mScrollListView) {
			}

			public void onProgressChanged(ScrollListView mScrollListView, int deltaY) {
				int ch = contentLayout.getMeasuredHeight();
				int sh = scrollListView.getHeight();
				// This check keeps ch-sh positive for the division below; content no taller than
				// the view is not scrolled at all.
				if (sh < ch) {
					contentLayout.scrollBy(0, deltaY);
					
					int scrollY = contentLayout.getScrollY();
					// Integer math gives progress in steps of 0.001. For example, scrollY 1100
					// with content 3000 and view 800 gives 500, which is 0.5. Overscroll during a
					// drag can push the value outside 0..1, hence the clamp.
					int ss = (scrollY * 1000) / (ch-sh);
					float percent = (float)(ss / 1000.0);
					if (percent < 0)
						percent = 0;
					else if (percent > 1)
						percent = 1;
					scrollBar.setText(getIndex(percent));
					scrollBar.setProgress(percent);
				}
			}

			public void onStopTrackingTouch(ScrollListView mScrollListView) {
				int ch = contentLayout.getMeasuredHeight();
				int sh = scrollListView.getHeight();
				int scrollY = contentLayout.getScrollY();
				// Overscroll allowed during the drag is undone on release. Content shorter than the
				// view goes back to the top.
				if(scrollY > ch-sh){
					contentLayout.scrollTo(0, Math.max(ch-sh, 0));
				} else if(scrollY < 0){
					contentLayout.scrollTo(0, 0);
				}
				scrollBar.setHide();
			}
		});
	}
	
	/**
	 * 获得当前页面的索引
	 * @param progress
	 * @return
	 */
	private String getIndex(float progress) {
		// Scales progress onto row numbers 0..itemSumCount-1 and returns the section whose
		// half-open range holds that row, or null. Example: sections of 3 and 2 pages give ranges
		// 0..4 and 4..7, with itemSumCount 7. Progress 0.5 gives row 3, the first section;
		// progress 1 gives row 6, the second section.
		int which = (int) ((itemSumCount-1)*progress);
		// HashMap order is unspecified, but the ranges do not overlap, so at most one entry
		// matches.
		Iterator<Map.Entry<String, IndexRange>> it = ranges.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, IndexRange> entry = it.next();
			IndexRange range = entry.getValue();
			if (which < range.end && which >= range.start)
				return entry.getKey();
		}
		return null;
	}

	/**
	 * 从页面数据安装目录数据
	 */
	private void installData() {
		Drawable bg = getResources().getDrawable(R.drawable.page_cread_content_item_bg);
		Drawable divider = getResources().getDrawable(R.drawable.page_cread_content_item_gay_divider);
		// One LayoutParams object, sized to the item background plus a divider, is shared by every
		// row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bg.getIntrinsicWidth(), bg.getIntrinsicHeight()+divider.getIntrinsicHeight());
		List<ReadData.IndexData> indexDatas = readData.getIndexData();
		itemSumCount = 0;
		// Expects at least one section; the first section's name labels the bar before any
		// scrolling happens.
		scrollBar.setText(indexDatas.get(0).getIndex());
		for (int i=0; i<indexDatas.size(); i++) {
			final ReadData.IndexData indexData = indexDatas.get(i);
			CreadContentItem indexItem = new CreadContentItem(getApplicationContext());
			indexItem.setLayoutParams(params);
			contentLayout.addView(indexItem, params);
			indexItem.setIndex(indexData.getIndex());
			
			List<ReadData.PageData> pageDatas = indexData.getPageData();
			IndexRange indexRange = new IndexRange();
			indexRange.start = itemSumCount;
			// The extra row is the section header, so a section with 3 pages spans 4 rows. A
			// repeated section name overwrites the earlier range in the map.
			indexRange.end = itemSumCount + pageDatas.size() + 1;
			ranges.put(indexData.getIndex(), indexRange);
			for (int j=0; j<pageDatas.size(); j++) {
				final ReadData.PageData pageData = pageDatas.get(j);
				final CreadContentItem contentItem = new CreadContentItem(getApplicationContext());
				contentItem.setLayoutParams(params);
				contentItem.setPageData(pageData);
				contentItem.getTitle().setBackgroundResource(R.drawable.page_cread_content_item_state_bg);// 选中状态
				contentItem.getTitle().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						contentItem.getTitle().invalidate();
						// Each listener captures its own pageData, so a tap shows the news of the
						// row that was tapped.
						creadWindow.show(pageData);
					}
				});
				contentLayout.addView(contentItem, params);
			}
			itemSumCount = itemSumCount + pageDatas.size() + 1;
		}
	}

	/**
	 * 点击返回按钮
	 */
	public void onBackPressed() {
		// Back first closes an open page window. Otherwise it brings MainActivity to the front,
		// reusing a running instance, and finishes this one.
		if (creadWindow != null && creadWindow.isShowing())// 窗口关闭
			creadWindow.dismiss();
		else {
			Intent main= new Intent(getApplicationContext(), MainActivity.class);
			main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(main);
			finish();
		}
	}
	
	protected void onPause() {
		// The window is closed whenever the activity pauses, so it does not stay open over
		// whatever comes next.
		if (creadWindow != null)
			creadWindow.dismiss();
		super.onPause();
	}
	
	/**
	 * 索引范围
	 *
	 */
	private final class IndexRange {
		/**
		 * start is inclusive and end is exclusive, both counted in rows with headers included.
		 */
		public int start;
		public int end;
	}
}
