/*
 * Shows one news page at a time in a WebView and steps between neighbouring pages whose file names
 * carry a number, such as n3.html. onCreate reads the ReadData and the starting URL from the
 * Intent, takes the page number from the file name, and calls loadUrl. loadUrl uses a pool thread
 * to pick either the downloaded local copy or the network URL, then hands it to showPage. The next
 * and previous buttons share inputLock: a click sets it and greys the buttons. onPageFinished
 * re-enables the buttons that nextEnabled and lastEnabled still allow and clears the lock.
 */
package com.galvavio.phone.paper.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.ReadData;
import com.galvavio.phone.paper.download.TaskUtils;
import com.galvavio.phone.paper.view.widget.DelayFrameLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>
 * 说明阅读部分Activity
 * </p>
 * 
 * <p>
 * 详细描述阅读部分Activity
 * </p>
 */
public class ReadActivity extends BaseActivity {

	// 父层WebView容器
	private DelayFrameLayout parent;
	// WebView
	private WebView webView;
	// 版面名称
	private TextView vNameText;
	// 当前页
	private int currentCount;
	/**
	 * Shows the index that ReadData.PageData reports for the page, not currentCount.
	 */
	private TextView currentCountText;
	// 分隔符
	private TextView divideText;
	// 总页数
	private TextView totalCountText;
	// 下一版
	private ImageView nextView;
	// 上一版
	private ImageView lastView;
	// 下一版是否可用
	private boolean nextEnabled = true;
	// 上一版是否可用
	private boolean lastEnabled = true;
	// 阅读数据
	private ReadData readData;
	// 当前真实URL
	private String currentUrl;
	// 输入锁，防止多次点击引起的bug或死锁
	private Boolean inputLock = false;

	private static final String TAG = "ReadActivity";
	/**
	 * Taken from shared preferences in init; true only on the first opening of this screen.
	 */
	private boolean read_first_open; // 阅读帮助信息标志

	/**
	 * Needs the Intent extras "readData" and "target", and target must end in a numbered file
	 * name. Only one end is checked: the last page disables next, otherwise page 1 disables
	 * previous.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.removeTitleBar(this);
		setContentView(R.layout.page_read);
		// init must run first because it looks up nextView and lastView, which the end checks
		// below change.
		init();
		Intent data = getIntent();
		readData = (ReadData) data.getSerializableExtra("readData");
		currentUrl = data.getStringExtra("target");
		// Example: a target ending in /n7.html gives currentCount 7.
		currentCount = getSize(currentUrl);
		if (currentCount == readData.getNewsNumber()) {
			nextEnabled = false;
			nextView.setEnabled(false);
			nextView.setImageResource(R.drawable.page_next_unfocus);
		} else if (currentCount == 1) {
			lastEnabled = false;
			lastView.setEnabled(false);
			lastView.setImageResource(R.drawable.page_back_unfocus);
		}
		loadUrl(currentUrl);
	}

	private void init() {

		final ImageView helpImage = (ImageView) findViewById(R.id.page_read_help); // 添加阅读帮助
		// The flag is cleared in preferences at once, so the help overlay appears on the first
		// opening only, even if it is never tapped.
		read_first_open = App.sharedPreferences.getBoolean("read_first_open",
				true);
		if (read_first_open) {
			SharedPreferences.Editor editor = App.sharedPreferences.edit();
			editor.putBoolean("read_first_open", false);
			editor.commit();
		}
		// 如果是第一次进入阅读帮助界面，则要显示，否则不显示
		if (read_first_open) {
			read_first_open = false;
			helpImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					helpImage.setVisibility(View.GONE);
				}
			});
			helpImage.setBackgroundResource(R.drawable.page_read_help);
			helpImage.setVisibility(View.VISIBLE);
		}
		parent = (DelayFrameLayout) findViewById(R.id.page_read_webview_parent);
		webView = (WebView) findViewById(R.id.page_read_webview);
		webView.setWebViewClient(new ReadWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		// 设置缓存模式.
		// LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
		// LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
		// LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
		// LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 85 percent is the same scale showPage uses for real pages.
		webView.setInitialScale(85);
		webView.setDrawingCacheEnabled(false);
		webView.requestFocus();
		webView.setVerticalScrollBarEnabled(false);
		// Needs webView to be assigned, so it must stay after the lookup above.
		adaptZoomDensity();
		vNameText = (TextView) findViewById(R.id.page_read_version_name);
		vNameText.setText("");
		currentCountText = (TextView) findViewById(R.id.page_read_current_count);
		currentCountText.setText("");
		divideText = (TextView) findViewById(R.id.page_read_divide);
		divideText.setVisibility(View.INVISIBLE);
		totalCountText = (TextView) findViewById(R.id.page_read_total_count);
		totalCountText.setText("");
		ImageView back = (ImageView) findViewById(R.id.page_read_back);
		back.setClickable(true);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		nextView = (ImageView) findViewById(R.id.page_read_next);
		nextView.setClickable(true);
		// Both step buttons start disabled and only onPageFinished turns them on, so nothing can
		// be clicked before the first page loads.
		nextView.setEnabled(false);
		nextView.setImageResource(R.drawable.page_next_unfocus);
		nextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止加载WebView的时候用户多次触发
				synchronized (inputLock) {
					// A click while a page is still loading is dropped. The lock is released in
					// onPageFinished, or below when there is no further page.
					if (inputLock) {
						return;
					}
					inputLock = true;
					// Example: on page 4 of 5 this steps to 5, and getNextPage sees that 5 equals
					// the count and clears nextEnabled.
					if (currentCount + 1 <= readData.getNewsNumber()) {
						currentCount++;
						lastView.setEnabled(true);
						lastEnabled = true;
						lastView.setImageResource(R.drawable.page_back);
						// Both buttons are greyed during the load. The flags, not the view states,
						// decide which buttons onPageFinished turns back on.
						if (lastEnabled) {
							lastView.setEnabled(false);
							lastView.setImageResource(R.drawable.page_back_unfocus);
						}
						if (nextEnabled) {
							nextView.setEnabled(false);
							nextView.setImageResource(R.drawable
									.page_next_unfocus);
						}
						// getNextPage works from currentUrl, which still holds the old page until
						// loadUrl's pool thread replaces it.
						loadUrl(getNextPage());
					} else {
						nextView.setEnabled(false);
						nextEnabled = false;
						nextView.setImageResource(R.drawable.page_next_unfocus);
						Toast.makeText(getApplicationContext(), "已经是最后一篇",
								Toast.LENGTH_SHORT).show();
						inputLock = false;
					}
				}
			}
		});
		lastView = (ImageView) findViewById(R.id.page_read_last);
		lastView.setClickable(true);
		lastView.setEnabled(false);
		lastView.setImageResource(R.drawable.page_back_unfocus);
		lastView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止加载WebView的时候用户多次触发
				synchronized (inputLock) {
					if (inputLock) {
						return;
					}
					inputLock = true;
					// Example: on page 2 this steps to 1, and getLastPage clears lastEnabled
					// because the target is n1.html.
					if (currentCount - 1 > 0) {
						currentCount--;
						nextView.setEnabled(true);
						nextView.setImageResource(R.drawable.page_next);
						nextEnabled = true;
						if (lastEnabled) {
							lastView.setEnabled(false);
							lastView.setImageResource(R.drawable.page_back_unfocus);
						}
						if (nextEnabled) {
							nextView.setEnabled(false);
							nextView.setImageResource(R.drawable.page_next_unfocus);
						}
						loadUrl(getLastPage());
					} else {
						lastView.setEnabled(false);
						lastEnabled = false;
						lastView.setImageResource(R.drawable.page_back_unfocus);
						Toast.makeText(getApplicationContext(), "已经是最前一篇",
								Toast.LENGTH_SHORT).show();
						inputLock = false;
					}
				}
			}
		});

	}

	/**
	 * Builds the following page's URL by replacing the file name after the last slash: .../n4.html
	 * becomes .../n5.html. Returns null for an empty currentUrl. A name without a dot throws
	 * StringIndexOutOfBoundsException, and one that is not numeric throws NumberFormatException.
	 */
	private String getNextPage() {
		String s = currentUrl;
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		String pre = s.substring(0, s.lastIndexOf('/') + 1);
		String html = s.substring(s.lastIndexOf('/') + 1);
		// The first character of the file name is skipped, and only the characters up to the first
		// dot are parsed.
		int index = Integer.valueOf(html.substring(1, html.indexOf('.')));
		index++;
		html = "n" + index + ".html";
		if (getSize(pre + html) == readData.getNewsNumber()) {
			nextEnabled = false;
			nextView.setEnabled(false);
			nextView.setImageResource(R.drawable.page_next_unfocus);
		}
		return pre + html;
	}

	/**
	 * Mirror of getNextPage: .../n4.html becomes .../n3.html. From n1.html the number would reach
	 * 0, so it returns null.
	 */
	private String getLastPage() {
		String s = currentUrl;
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		String pre = s.substring(0, s.lastIndexOf('/') + 1);
		String html = s.substring(s.lastIndexOf('/') + 1);
		int index = Integer.valueOf(html.substring(1, html.indexOf('.')));
		index--;
		if (index > 0) {
			html = "n" + index + ".html";
			if (getSize(pre + html) == 1) {
				lastEnabled = false;
				lastView.setEnabled(false);
				lastView.setImageResource(R.drawable.page_back_unfocus);
			}
			return pre + html;
		}
		return null;
	}

	/**
	 * Returns the number in the file name after the last slash, for example 12 for .../n12.html,
	 * and -1 only for a null URL.
	 */
	private int getSize(String url) {
		int size = -1;
		if (url != null) {
			String s = url.substring(url.lastIndexOf('/') + 1);
			size = Integer.valueOf(s.substring(1, s.indexOf('.')));
		}
		return size;
	}

	/**
	 * Shows the delay hint, then chooses on a pool thread what the WebView loads. A null url
	 * leaves currentUrl and the WebView unchanged.
	 */
	private void loadUrl(final String url) {
		if (parent != null) {
			parent.displayHint();
		}
		App.poolExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// MIN_PRIORITY + 2 is 3, below the normal priority of 5.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 2);
				if (url != null) {
					// Set before the page is shown, so onPageFinished reads the new file name.
					currentUrl = url;
					// Once the issue has been downloaded, the page is read from the download
					// catalog under html/s/ with the same file name. A missing file shows the
					// bundled error image.
					if (App.taskQueryView.isFinished(readData.getId())) {
						String pre = TaskUtils.getDownloadCatalog(readData
								.getId());
						if (!pre.endsWith("/")) {
							pre += "/";
						}
						pre += "html/s/";
						String s = url.substring(url.lastIndexOf('/') + 1);
						File file = new File(pre + s);
						if (file.exists()) {
							showPage(85, "file://" + pre + s);
						} else {
							showPage(100, "file:///android_asset/error.gif");
						}
					} else {
						// Any status other than 200, including -1 for a failed connection, shows
						// the error image.
						if (getRespStatus(url) == HttpURLConnection.HTTP_OK) {
							showPage(85, url);
						} else {
							showPage(100, "file:///android_asset/error.gif");
						}
					}
				}
			}
		});
	}

	/**
	 * The pool thread only picks the page; the WebView is driven on the main thread.
	 */
	private void showPage(final int scale, final String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// scale is a percentage: 85 for pages and 100 for the error image.
				webView.setInitialScale(scale);
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * Maps screen density to the WebView default zoom: low gives CLOSE, high gives FAR, and medium
	 * or any other density keeps MEDIUM.
	 */
	public void adaptZoomDensity() {
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		default:
			break;
		}
		webView.getSettings().setDefaultZoom(zoomDensity);
	}

	private final class ReadWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps link navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Only a toast. The buttons and the lock are still handled in onPageFinished.
			Toast.makeText(getApplicationContext(), R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (parent != null) {
				if (readData != null) {
					// Header data is looked up by the current file name, such as n3.html.
					String vHtml = currentUrl.substring(currentUrl
							.lastIndexOf('/') + 1);
					ReadData.PageData pageData = readData.getPageData(vHtml);
					if (pageData != null) {
						String version = pageData.getVersion();
						// A name longer than 12 characters becomes its first 11 plus "...", so 15
						// characters show as 14. A 12-character name stays whole.
						if (!TextUtils.isEmpty(version) && version.length() > 12) {
							version = version.substring(0, 11) + "...";
						}
						vNameText.setText(version);
						totalCountText
								.setText(pageData.getNewsNumber() + "");
						currentCountText
								.setText(pageData.getIndex(vHtml) + "");
						divideText.setVisibility(View.VISIBLE);
					}
				}
				if (nextEnabled) {
					nextView.setEnabled(true);
					nextView.setImageResource(R.drawable.page_next);
				}
				if (lastEnabled) {
					lastView.setEnabled(true);
					lastView.setImageResource(R.drawable.page_back);
				}
				parent.hideHint();

			}
			// The lock is cleared on every finished load, even when parent is null, so the buttons
			// accept clicks again.
			synchronized (inputLock) {
				if (inputLock) {
					inputLock = false;
				}
			}
		}
	}

	/**
	 * Returns the HTTP status using 1-second connect and read timeouts, or -1 when the URL is
	 * malformed or the connection fails. It does network work, so it is only called from loadUrl's
	 * pool thread.
	 */
	private int getRespStatus(String url) { // 使用状态码来区分有无网络
		int status = -1;
		HttpURLConnection conn = null;
		try {
			URL mUrl = new URL(url);
			conn = (HttpURLConnection) mUrl.openConnection();
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(1000);
			status = conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return status;
	}
}
