/*
 * A ScrollView whose own touch handling does not call the superclass, so touch does not scroll its
 * content. Vertical drags are reported to a listener as pixel steps instead. onInterceptTouchEvent
 * takes the gesture from child views once the finger has moved more than the touch slop from where
 * it went down. After that, onTouchEvent reports each step bigger than the slop.
 */
package com.galvavio.phone.paper.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class ScrollListView extends ScrollView{

	/**
	 * Reset at the start of every intercept call, so it reflects only the current event.
	 */
	boolean isMove = false;
	private float lastY;
	private float startY;
	
	private int mTouchSlop;
	//------------listener
	private OnScrollChangeListener mOnScrollChangeListener;
	public ScrollListView(Context context) {
		super(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		isMove = false;
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			lastY = y;
			startY = lastY;
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			lastY = y;
			
			// Measured from the down point, not the last event, so a slow drag is still
			// intercepted once its total passes the slop.
			int move = (int) (lastY - startY);
			if(Math.abs(move) > mTouchSlop){
				isMove = true;
			}else {
				isMove = false;
			}
			
			break;
		}
		case MotionEvent.ACTION_UP:{
			lastY = y;
			break;
		}
		}
		return isMove;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			lastY = y;
			startY = lastY;
			if(mOnScrollChangeListener != null){
				mOnScrollChangeListener.onStartTrackingTouch(this);
			}
			break;
		}
		case MotionEvent.ACTION_UP:{
			lastY = y;
			if(mOnScrollChangeListener != null){
				mOnScrollChangeListener.onStopTrackingTouch(this);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			// Moves with more than one finger down are ignored.
			if(event.getPointerCount() == 1){
				// Positive when the finger moves up. Example with a slop of 8: moving from 100 to
				// 90 gives 10, which is reported, and lastY becomes 90. Smaller steps add up until
				// one passes the slop.
				int value = (int) (lastY - y);
				if(Math.abs(value) > mTouchSlop){
					lastY = y;
					if(mOnScrollChangeListener != null){
						mOnScrollChangeListener.onProgressChanged(this, value);
					}
				}
			}
			break;
		}
		}
		return true;
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	//----------------------
	public void setOnScrollChangeListener(OnScrollChangeListener l){
		mOnScrollChangeListener = l;
	}
	
	public interface OnScrollChangeListener{
		void onProgressChanged(ScrollListView seekBar, int progress);
		void onStartTrackingTouch(ScrollListView seekBar);
	    void onStopTrackingTouch(ScrollListView seekBar);
	}
}
