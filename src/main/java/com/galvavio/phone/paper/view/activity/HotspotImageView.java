/*
 * Shows a page image in a DelayImageView and overlays clickable hotspot markers placed at
 * fractional positions of that image. Hotspots are collected through add and addAll, but their
 * ImageViews are only created on the first tap, and each later tap toggles them between visible
 * and invisible. A tap on a marker opens ReadActivity with that marker's target and the current
 * readData. Horizontal swipes longer than 24 pixels are intercepted by the frame and reported to
 * an OnMoveChangeListener, while shorter gestures reach the image as taps. reset clears the
 * markers so a new set of hotspots can be added.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.HotImageData;
import com.galvavio.phone.paper.bean.ReadData;
import com.galvavio.phone.paper.view.widget.DelayImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 热点图片
 */
public class HotspotImageView extends FrameLayout {
	private final static String TAG = "HotspotImageView";

	private Activity activity;
	private ReadData readData;

	private DelayImageView delayImageView;
	private List<Hotspot> hotspots;
	private List<ImageView> hotspotViews;
	/**
	 * hasInstallHotspot guards the one-time creation of marker views, and hasDisplayed tracks the
	 * current toggle state.
	 */
	private boolean hasInstallHotspot = false;
	private boolean hasDisplayed = false;

	// 区分滑动event
	private boolean isMove = false;
	/**
	 * These serve swipe interception only; the touch listener below keeps its own startX and stopX
	 * for tap detection.
	 */
	private float startX;
	private float stopX;

	// 横向slide监听
	private OnMoveChangeListener mOnMoveChangeListener;

	public interface OnMoveChangeListener {
		/**
		 * direction is the signed horizontal distance in pixels, positive for a rightward swipe.
		 */
		void onStopTrackingTouch(HotspotImageView view, int direction);

		void onStartTrackingTouch(HotspotImageView view);
	}

	public HotspotImageView(Context context) {
		this(context, null);
	}

	public HotspotImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		hotspotViews = new ArrayList<ImageView>();
		delayImageView = new DelayImageView(getContext());
		delayImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// With long-clicking enabled, View.onTouchEvent consumes ACTION_DOWN even though the
		// listener returns false for it, so the image keeps receiving the gesture up to ACTION_UP.
		delayImageView.setLongClickable(true);

		delayImageView.setOnTouchListener(new View.OnTouchListener() {

			private boolean isClick = false;
			private float stopX;
			private float startX;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returns true only for an ACTION_UP that counts as a tap, letting this listener
				// consume it; all other actions fall through to the view's own handling.
				isClick = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					stopX = event.getX();
					int direction = (int) (stopX - startX);
					// At most 24 pixels counts as a tap, the complement of the frame's swipe
					// threshold of more than 24, so each release is either a tap or a swipe. For
					// example, down at 100 and up at 120 gives 20, a tap that toggles the markers.
					if (Math.abs(direction) <= 24) {
						isClick = true;
						if (!hasInstallHotspot) {
							installAllHotspot();
							hasInstallHotspot = true;
						}
						if (!hasDisplayed) {
							displayHotspot();
							hasDisplayed = true;
						} else {
							hideHotspot();
							hasDisplayed = false;
						}
					}
					break;
				}
				return isClick;
			}
		});
		// Index 0 keeps the image beneath the marker views, which installAllHotspot adds from
		// index 1 on.
		addView(delayImageView, 0);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setBackgroundImage(int rid) {
		delayImageView.setBackgroundImage(rid);
	}

	public void loadPanelImage(String path) {
		delayImageView.loadImage(path);
	}

	/**
	 * Appends to any hotspots already held rather than replacing them; a null list only makes sure
	 * the list exists.
	 */
	public void addAll(List<Hotspot> hotspots) {
		if (this.hotspots == null)
			this.hotspots = new ArrayList<Hotspot>();
		if (hotspots != null)
			this.hotspots.addAll(hotspots);
	}

	public void add(Hotspot hotspot) {
		if (hotspots == null)
			hotspots = new ArrayList<Hotspot>();
		hotspots.add(hotspot);
	}

	// 自动加入所有热点ImageView
	public void addAll(HotImageData hotImageData) {

		if (hotImageData != null) {
			List<HotImageData.HotspotData> hotspotDatas = hotImageData.getHotspotData();
			if (hotspotDatas != null) {
				String dir = hotImageData.getNewsVDir();
				for (int i = 0; i < hotspotDatas.size(); i++) {
					HotImageData.HotspotData hotspotData = hotspotDatas.get(i);
					HotspotImageView.Hotspot hotspot = new HotspotImageView.Hotspot();
					hotspot.setRatioX(hotspotData.getX());
					hotspot.setRatioY(hotspotData.getY());
					hotspot.setThumb(getResources().getDrawable(R.drawable.page_vread_nail));
					// Each marker's target is the HotImageData directory joined directly with the
					// hotspot's article value, and every marker uses the same nail drawable.
					hotspot.setClickListener(new ThumbOnClickListener(dir + hotspotData.getArticle()));
					add(hotspot);
				}
			}
		}
	}

	/**
	 * 加载图片
	 */
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			delayImageView.setImageBitmap(bitmap);
		}
	}

	public void displayHotspot() {
		if (hotspotViews != null) {
			for (int i = 0; i < hotspotViews.size(); i++) {
				ImageView imageView = hotspotViews.get(i);
				if (imageView.getVisibility() != View.VISIBLE) {
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void hideHotspot() {
		if (hotspotViews != null) {
			for (int i = 0; i < hotspotViews.size(); i++) {
				ImageView imageView = hotspotViews.get(i);
				if (imageView.getVisibility() == View.VISIBLE) {
					imageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * 在全部addAll()或add()后，
	 * 第一次点击img时，自动安装全部热点ImageView
	 */
	private void installAllHotspot() {
		// Only hotspots added before the first tap get views here, since hasInstallHotspot then
		// stays true until reset, which also clears the list.
		if (hotspots == null) {
			Log.w(TAG, "");
		} else {
			for (int i = 0; i < hotspots.size(); i++) {
				// i + 1 places each marker after the image at index 0.
				installHotspot(hotspots.get(i), i + 1);
			}
		}
	}

	/**
	 * 安装热点
	 */
	private void installHotspot(Hotspot hotspot, int index) {
		if (hotspot != null) {
			ImageView hotspotView = new ImageView(getContext());
			hotspotView.setImageDrawable(hotspot.thumb);
			hotspotView.setOnClickListener(hotspot.clickListener);
			hotspotView.setAlpha(255);
			// Markers start invisible, and the tap that installs them displays them straight away.
			hotspotView.setVisibility(View.INVISIBLE);

			hotspotViews.add(hotspotView);

			// 给缩略图布局
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// 获得缩放图的大小
			int bgwidth = delayImageView.getBackground().getIntrinsicWidth();
			int bgheight = delayImageView.getBackground().getIntrinsicHeight();
			int thumbwidth = hotspot.thumb.getIntrinsicWidth();
			int thumbheight = hotspot.thumb.getIntrinsicHeight();
			// Centers the marker on its fractional point using the background's intrinsic size,
			// not the laid-out size. For example, width 800, ratioX 0.25 and a 40 px thumb give a
			// left margin of 200 − 20 = 180. This requires delayImageView to have a background
			// drawable at this point.
			layoutParams.leftMargin = (int) (bgwidth * hotspot.ratioX - thumbwidth / 2);
			layoutParams.topMargin = (int) (bgheight * hotspot.ratioY - thumbheight / 2);
			layoutParams.gravity = Gravity.FILL;
			addView(hotspotView, index, layoutParams);
		}
	}

	public ReadData getReadData() {
		return readData;
	}

	public void setReadData(ReadData readData) {
		this.readData = readData;
	}

	/**
	 * 清空全部
	 */
	public void reset() {
		// Removes the marker views, clears both lists and resets the flags, so the next tap
		// installs views for whatever hotspots are added afterwards; readData and the image stay
		// as they are.
		hideHotspot();

		if (hotspots != null) {
			hotspots.clear();
		}
		if (hotspotViews != null) {
			for (int i = 0; i < hotspotViews.size(); i++) {
				removeView(hotspotViews.get(i));
			}
			hotspotViews.clear();
		}
		hasInstallHotspot = false;
		hasDisplayed = false;
	}

	private final class ThumbOnClickListener implements View.OnClickListener {
		private String target;

		ThumbOnClickListener(String target) {
			this.target = target;
		}

		@Override
		public void onClick(View v) {
			Intent read = new Intent(getContext(), ReadActivity.class);
			read.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			read.putExtra("target", target);
			// readData is read from the enclosing view at click time, so a later setReadData also
			// applies to markers already installed.
			read.putExtra("readData", readData);
			getContext().startActivity(read);
			if (activity != null) {
				activity.overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
			}
		}
	}

	/**
	 * 热点
	 */
	public static class Hotspot {
		// 热点的位置
		// 横向缩放倍率
		private double ratioX;
		// 竖向缩放倍率
		private double ratioY;
		private Drawable thumb;
		// 此热点的点击监听器
		private OnClickListener clickListener;

		public Hotspot() {}

		public Hotspot(double ratioX, double ratioY, Drawable thumb, OnClickListener clickListener) {
			this.ratioX = ratioX;
			this.ratioY = ratioY;
			this.thumb = thumb;
			this.clickListener = clickListener;
		}

		public double getRatioX() {
			return ratioX;
		}

		public void setRatioX(double ratioX) {
			this.ratioX = ratioX;
		}

		public double getRatioY() {
			return ratioY;
		}

		public void setRatioY(double ratioY) {
			this.ratioY = ratioY;
		}

		public Drawable getThumb() {
			return thumb;
		}

		public void setThumb(Drawable thumb) {
			this.thumb = thumb;
		}

		public OnClickListener getClickListener() {
			return clickListener;
		}

		public void setClickListener(OnClickListener clickListener) {
			this.clickListener = clickListener;
		}
	}

	/**
	 * 横向滑动超过24像素时拦截事件并通知监听器
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		isMove = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			if (mOnMoveChangeListener != null) {
				mOnMoveChangeListener.onStartTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopX = event.getX();
			// The int cast truncates the distance. Down at 100 and up at 40 give −60, which is
			// larger than 24 in size, so the gesture is intercepted and the listener receives −60.
			int dx = (int) (stopX - startX);

			if (Math.abs(dx) > 24) {
				isMove = true;
				if (mOnMoveChangeListener != null) {
					mOnMoveChangeListener.onStopTrackingTouch(this, dx);
				}
			}
			break;
		}

		// Returns true only on such an ACTION_UP, so the image receives a cancel instead of the
		// release and does not toggle the markers.
		return isMove;
	}

	public void setOnMoveChangeListener(OnMoveChangeListener mOnMoveChangeListener) {
		this.mOnMoveChangeListener = mOnMoveChangeListener;
	}

}
