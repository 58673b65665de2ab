/*
 * A vertical drag bar built from three drawables: a track (bg), a thumb, and a cursor label that
 * is drawn to the thumb's left while active. progress runs from 0 to 1 and places the thumb top
 * between 0 and the track height minus the thumb height. onDraw saves the thumb's bounds,
 * enlarged, as the touch target. onTouchEvent uses those bounds to decide whether a press grabs
 * the thumb, then turns vertical drags into progress changes for the listener. bg, thumb and
 * cursor are used without null checks in measuring and drawing, so all three must be set first.
 */
package com.galvavio.phone.paper.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galvavio.phone.paper.utils.ImageUtils;

public class ScrollBar extends View {
	private Drawable bg;
	private Drawable cursor;
	private int gap = 5;
	private Drawable thumb;
	private String text;
	private boolean isActive = false;
	/**
	 * The thumb's hit area in view coordinates, rewritten on every draw.
	 */
	private Rect perception = new Rect();
	private Paint paint = new Paint();
	private float progress = 0;
	
	/**
	 * -1 marks that no press is being tracked.
	 */
	private float startX = -1;
	private float startY = -1;
	
	//------------listener
	private OnSeekBarChangeListener mOnSeekBarChangeListener;
	
	//----------------------
	public ScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollBar(Context context) {
		this(context, null);
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		// Setting progress from code also shows the cursor until setHide or a touch clears it.
		isActive = true;
		invalidate();
	}
	
	public void setHide(){
		isActive = false;
		invalidate();
	}

	public void setBg(Drawable bg) {
		this.bg = bg;
	}

	public void setThumb(Drawable thumb) {
		this.thumb = thumb;
	}

	
	public void setCursor(Drawable cursor) {
		this.cursor = cursor;
	}
	
	public void setGap(int gap) {
		this.gap = gap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		{
			//draw bg
			float w = this.getWidth();
			// Centers the track under the thumb, whose right edge sits at the view's right edge.
			// Example: width 100, thumb 40, track 10 gives left = 100 - (15 + 10) = 75. The track
			// then spans 75 to 85, centered on the thumb's middle at 80.
			float left = w - ((thumb.getIntrinsicWidth() - bg.getIntrinsicWidth()) / 2 + bg.getIntrinsicWidth());
			float top = 0.f;
			canvas.save();
			Bitmap bitmap = ImageUtils.drawableToBitmap(bg);
			canvas.drawBitmap(bitmap, left, top, null);
			canvas.restore();
		}
		
		{
			//draw cursor
			if(isActive){
				drawCursor(text, canvas);
			}
		}
		
		{
			//draw thumb
			float left = cursor.getIntrinsicWidth() + gap;
			// Example: track 500, thumb 40, progress 0.5 gives top = 0.5 × 460 = 230.
			float top = (int)(progress * (bg.getIntrinsicHeight() - thumb.getIntrinsicHeight()));
			
			canvas.save();
			canvas.drawBitmap(ImageUtils.drawableToBitmap(thumb), left, top, null);
			canvas.restore();	
			
			perception.left = (int) left;
			perception.top = (int) top;
			perception.right = perception.left + thumb.getIntrinsicWidth();
			perception.bottom = perception.top + thumb.getIntrinsicHeight();
			
			//expand this rect，to make it more easy to operate
			expandPerception(50, 50);
		}
	}

	private void drawCursor(String text, Canvas canvas) {
		//draw cursor
		int left = 0;
		// Centers the cursor on the thumb vertically. Example: thumb 40, cursor 60, progress 0.5
		// gives 230 + (40 - 60) / 2 = 220.
		int top = (int)(progress * (bg.getIntrinsicHeight() - thumb.getIntrinsicHeight()) 
				+ (thumb.getIntrinsicHeight() - cursor.getIntrinsicHeight()) / 2);
		canvas.save();
		canvas.drawBitmap(ImageUtils.drawableToBitmap(cursor), left, top, null);
		canvas.restore();	
		
		//draw text
		if(!TextUtils.isEmpty(text)){
			canvas.save();
			if(text.length() == 1){
				// Integer division. A one-character label starts a third of the way across the
				// cursor, a longer one an eighth of the way. The baseline sits three quarters down
				// the cursor.
				canvas.translate(cursor.getIntrinsicWidth() / 3 + left, cursor.getIntrinsicHeight() / 4 * 3 + top);
			}else {
				canvas.translate(cursor.getIntrinsicWidth() / 8 + left, cursor.getIntrinsicHeight() / 4 * 3 + top);
			}
			paint.setColor(Color.WHITE);
			paint.setTextSize(40);
			canvas.drawText(text, 0, 0, paint);
			canvas.restore();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's specs. The width is the cursor, the gap and the thumb side by side,
		// and the height is the track.
		int w = cursor.getIntrinsicWidth() + gap + thumb.getIntrinsicWidth();
		int h = bg.getIntrinsicHeight();
		super.setMeasuredDimension(w, h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			startX = event.getX();
			startY = event.getY();
			// A press grabs the thumb only inside the enlarged rect from the last draw. A press
			// elsewhere hides the cursor.
			if(point_in_rect(perception, startX, startY)){
				isActive = true;
				invalidate();
				if(mOnSeekBarChangeListener != null){
					mOnSeekBarChangeListener.onStartTrackingTouch(ScrollBar.this);
				}
			}else {
				if(isActive){
					isActive = false;
					invalidate();
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			if (isActive && startY != -1 && startX != -1) {
				float moveSize = event.getY() - startY;
				float totalLength = bg.getIntrinsicHeight() - thumb.getIntrinsicHeight() ;
				
				// Adds this step's vertical movement to the thumb's current offset. A step that
				// would leave 0 to totalLength is dropped, not clamped. Example: with totalLength
				// 460 and progress 0.9 (414), a 60-pixel step gives 474 and progress stays 0.9.
				float currentLength = totalLength * progress + moveSize;
				if (currentLength >= 0 && currentLength <= totalLength) {
					progress = (currentLength / totalLength);
					invalidate();
					
					if(mOnSeekBarChangeListener != null){
						mOnSeekBarChangeListener.onProgressChanged(this, progress, true);
					}
				}
				// The start point moves on every event, so each step measures only the movement
				// since the previous event.
				startX = event.getX();
				startY = event.getY();
			}
			break;
		}
		case MotionEvent.ACTION_UP:{
			if (isActive) {
				isActive = false;
				invalidate();
			}
			startX = -1;
			startY = -1;
			if(mOnSeekBarChangeListener != null){
				// Fires on every release, including presses that never grabbed the thumb.
				mOnSeekBarChangeListener.onStopTrackingTouch(ScrollBar.this);
			}
			break;
		}
		}
		// Consuming every event makes sure this view keeps getting the move and up events of a
		// gesture.
		return true;
	}
	
	//-----------------------
	private boolean point_in_rect(Rect rect, float x, float y){
		return x >= rect.left &&
				x <= rect.right &&
				y >= rect.top &&
				y <= rect.bottom;
	} 
	
	private void expandPerception(int dx, int dy) {
		perception.left -= dx / 2;
		perception.top -= dy / 2;
		perception.right += dx / 2;
		perception.bottom += dy / 2;
	}
	
	//----------------------
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l){
		mOnSeekBarChangeListener = l;
	}
	
	public interface OnSeekBarChangeListener{
		void onProgressChanged(ScrollBar seekBar, float progress, boolean fromUser);
		void onStartTrackingTouch(ScrollBar seekBar);
	    void onStopTrackingTouch(ScrollBar seekBar);
	}
}
