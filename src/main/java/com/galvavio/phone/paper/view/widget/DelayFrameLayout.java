/*
 * A frame layout that carries its own centered hint view next to its normal children. displayHint
 * makes every visible child invisible and tags each one it changed. hideHint brings back only the
 * tagged children, so children hidden by other code stay hidden. The hasHided flag pairs each
 * hideHint with an earlier displayHint.
 */
package com.galvavio.phone.paper.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvavio.phone.paper.R;

public class DelayFrameLayout extends FrameLayout {
	
	private boolean hasHided = false;
	private LinearLayout hint;
	
	public DelayFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When the constructor runs, XML children have not been added yet, so count is normally
		// zero. The hint becomes the first child and is drawn beneath any children added later.
		int count = getChildCount();
		//add hint
		hint = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.global_data_delay_hint, null, false);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(hint, count, params);
	}

	public DelayFrameLayout(Context context) {
		this(context, null);
	}
	
	//hide the visible children and show the hint
	public void displayHint(){
		int count = getChildCount();
		for(int i = 0; i < count; i++){
			View child = getChildAt(i);
			if(child.getVisibility() == View.VISIBLE){
				child.setVisibility(View.INVISIBLE);
				// This tag is the only record of which children this class hid. hideHint checks it
				// before revealing a child.
				child.setTag("INVISIBLE");
			}
		}
		hint.setVisibility(View.VISIBLE);
		hasHided = true;
	}
	
	public void hideHint(){
		// Does nothing unless displayHint has run since the last call.
		if (hasHided) {
			int count = getChildCount();
			for(int i = 0; i < count; i++){
				View child = getChildAt(i);
				if(child.getVisibility() == View.INVISIBLE){
					// The tag check restores a child only if displayHint was the code that hid it.
					if ("INVISIBLE".equals(child.getTag())) {
						child.setVisibility(View.VISIBLE);
						child.setTag(null);
					}
				}
			}
			hint.setVisibility(View.INVISIBLE);
			hasHided = false;
		}else {
			return;
		}
	}
	
}
