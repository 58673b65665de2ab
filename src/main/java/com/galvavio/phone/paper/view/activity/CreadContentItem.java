/*
 * One row of the section list: a title text and a divider image inflated from a layout. setIndex
 * turns it into a section header with a red divider. setPageData turns it into a page row with a
 * black title, fitted to the background width, and a grey divider.
 */
package com.galvavio.phone.paper.view.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.ReadData;

public class CreadContentItem extends LinearLayout {

	private TextView title;
	private ImageView divider;
	
	private String index = null;
	private ReadData.PageData pageData = null;

	/**
	 * Field initializers run after the LinearLayout constructor, so getResources is available
	 * here, and both fields exist before the inflation in the constructor body.
	 */
	private Drawable bg = getResources().getDrawable(R.drawable.page_cread_content_item_bg);
	/**
	 * The title is one pixel shorter than the item background.
	 */
	private LayoutParams params = new LayoutParams(bg.getIntrinsicWidth(), bg.getIntrinsicHeight()-1);

	public CreadContentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.page_cread_content_item, this, true);
		title = (TextView) findViewById(R.id.page_cread_item_title);
		divider = (ImageView) findViewById(R.id.page_cread_item_divider);
	}
	public CreadContentItem(Context context) {
		this(context, null);
	}

	public TextView getTitle() {
		return title;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
		title.setText(index);
		title.setLayoutParams(params);
		divider.setImageResource(R.drawable.page_cread_content_item_red_divider);
	}
	public ReadData.PageData getPageData() {
		return pageData;
	}
	/**
	 * 设置标题
	 * @param pageData
	 */
	public void setPageData(ReadData.PageData pageData) {
		this.pageData = pageData;
		// The title shows the page's version string.
		String titleStr = pageData.getVersion();
		titleStr = TextViewUtils.trimString(titleStr, bg.getIntrinsicWidth(), title.getPaint(), "...", 5);
		title.setText(titleStr);
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(params);
		divider.setImageResource(R.drawable.page_cread_content_item_gay_divider);
	}
}
