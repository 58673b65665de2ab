/*
 * A frame layout holding an image view with a progress bar layered above it. The frame's size
 * comes from its background drawable. loadImage shows the progress bar and asks
 * DataDelayLoadManager to load the path, passing in this view's handler. The handler puts a
 * successful bitmap into the image and hides the progress bar. The handler is made with the
 * no-argument Handler constructor, so it is bound to the looper of the thread that builds the
 * view, and messages are handled on that thread.
 */
package com.galvavio.phone.paper.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvavio.phone.paper.loaddata.DataDelayLoadManager;
import com.galvavio.phone.paper.utils.StringUtils;

public class DelayImageView extends FrameLayout{
	/**
	 * the tag in this page
	 */
	protected static final String TAG = "DelayImageView";
	/**
	 * One params object is shared by the image and every progress bar, so each one fills the frame
	 * and is centered.
	 */
	private LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
	
	private ImageView imageView;
	private ProgressBar progressBar;
	private ProgressBar defaultProgressBar;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only a success carrying a bitmap swaps the image; any answer ends the progress bar.
			if (msg.what == DataDelayLoadManager.LOAD_SUCCESS && msg.obj != null) {
				Bitmap bm = (Bitmap)msg.obj;
				imageView.setImageBitmap(bm);
			}
			hideHint();
		}
	};
	
	public DelayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		imageView = new ImageView(getContext());
		// The image is inserted at index 0, so progress bars added later are drawn above it.
		addView(imageView, 0, params);
		
		defaultProgressBar = new ProgressBar(getContext());
		defaultProgressBar.setIndeterminate(true);
		progressBar = defaultProgressBar;
		addView(progressBar, params);
		// The default bar stays hidden until loadImage calls displayHint.
		progressBar.setVisibility(View.GONE);
	}

	public DelayImageView(Context context) {
		this(context, null);
	}
	
	/**
	 * Sizes the image view to the drawable's natural size and centers it. The same drawable also
	 * becomes this frame's background, and onMeasure takes the frame's size from that background.
	 */
	public void setBackgroundImage(int rid){
		Drawable bg = getResources().getDrawable(rid);
		int width = bg.getIntrinsicWidth();
		int height = bg.getIntrinsicHeight();
		
		LayoutParams frameParams = new LayoutParams(width, height);
		frameParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(frameParams);
		
		imageView.setBackgroundResource(rid);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		setBackgroundDrawable(bg);
	}
	
	public void setHintProgress(ProgressBar progressBar){
		if(progressBar != null){
			// A null argument keeps the current bar. Otherwise the old bar is removed first, so
			// only one progress bar is ever attached.
			removeView(this.progressBar);
			this.progressBar = progressBar;
			addView(progressBar, params);
		}
	}
	
	public void loadImage(String path){
		displayHint();
		// An empty path clears the image and ends the progress at once, without calling the
		// loader.
		if (StringUtils.isEmpty(path)) {
			imageView.setImageBitmap(null);
			hideHint();
		}else {
			DataDelayLoadManager.getInstance(getContext()).loadImage(path, handler);
		}
	}
	
	public void setImageBitmap(Bitmap bitmap){
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}
	}
	
	public ImageView getImageView(){
		return imageView;
	}
	
	//---------------handl states
	private void displayHint(){
		if(progressBar != null){
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	private void hideHint(){
		if(progressBar != null){
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(imageView != null){
			// Ignores the parent's measure specs and uses the background's natural size. This
			// means a background must be set before the first measure pass.
			setMeasuredDimension(getBackground().getIntrinsicWidth(),getBackground().getIntrinsicHeight());
		}
	}
	
	public interface LoadFailedListener{
		public void postFailed(DelayImageView displayView, ProgressBar waitProgress);
	}
}
