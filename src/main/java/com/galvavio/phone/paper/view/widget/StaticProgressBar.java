/*
 * An image view that shows progress by setting the level of the second layer of its LayerDrawable.
 * progress is scaled against progressCount onto the drawable level range.
 */
package com.galvavio.phone.paper.view.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StaticProgressBar extends ImageView {
	/**
	 * The number of steps that means a full bar.
	 */
	private int progressCount = 100;
	
	public StaticProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

	public StaticProgressBar(Context context){
		this(context, null);
	}
	
	public void setProgressCount(int count){
		this.progressCount = count;
	}
	
	public int getProgressCount(){
		return this.progressCount;
	}
	
	public void setProgress(int progress){
		Drawable layerDrawable = this.getDrawable();
		// Nothing happens unless the drawable is a LayerDrawable. getDrawable(1) then needs at
		// least two layers.
		if(layerDrawable instanceof LayerDrawable){
			Drawable upDrawable = ((LayerDrawable)layerDrawable).getDrawable(1);
			// Drawable levels run 0 to 10000. A count of 100 gives 100 per step, so progress 50
			// gives 5000, and progress equal to the count fills the bar.
			float unit = 10000f / progressCount;
			// Only clip and scale layers get the level. Any other type of second layer is left
			// unchanged.
			if(upDrawable instanceof ClipDrawable){
				((ClipDrawable)upDrawable).setLevel((int)(unit * progress));
			}else if(upDrawable instanceof ScaleDrawable){
				((ScaleDrawable)upDrawable).setLevel((int)(unit * progress));
			}
		}
	}
}
