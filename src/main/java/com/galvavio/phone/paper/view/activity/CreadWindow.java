/*
 * Dialog that lists one page's news items; the activity builds one and calls show for each page
 * tapped. The layout, the list and the MyDialog are made once in the constructor. show retitles
 * the dialog and swaps that page's news into the adapter. Tapping an item starts ReadActivity with
 * the issue data and the item's path under the issue's news directory.
 */
package com.galvavio.phone.paper.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.ReadData;
import com.galvavio.phone.paper.view.adapter.CreadListAdapter;
import com.galvavio.phone.paper.view.widget.MyDialog;

/**
 * 版面新闻列表对话框
 */
public class CreadWindow {

	private TextView title;
	private ListView content;
	private MyDialog dialog;
	private LinearLayout view;
	
	private CreadListAdapter adapter;
	
	public CreadWindow(final Activity activity, final ReadData readData) {
		view = (LinearLayout) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.page_cread_window, null, false);
		title = (TextView) view.findViewById(R.id.page_cread_window_title);
		content = (ListView) view.findViewById(R.id.page_cread_window_content);
		content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReadData.NewsData newsData = (ReadData.NewsData) parent.getItemAtPosition(position);
				Intent read = new Intent(activity.getApplicationContext(), ReadActivity.class);
				// SINGLE_TOP reuses ReadActivity if it is already on top instead of stacking a
				// second copy.
				read.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				read.putExtra("readData", readData);
				// The target is the news directory followed by the item's vHtml, joined with no
				// separator added.
				read.putExtra("target", readData.getNewsVDir()+newsData.getvHtml());
				activity.startActivity(read);
			}
		});
		
		//适配器
		adapter = CreadListAdapter.getInstance();
		adapter.setContext(activity.getApplicationContext());
		content.setAdapter(adapter);
		
		//创建
		dialog = new MyDialog(activity);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(true);// 点返回消失
		dialog.setCanceledOnTouchOutside(true);// 点其他地方消失
	}

	/**
	 * 显示对话框
	 */
	public void show(ReadData.PageData data) {
		String titleStr = data.getVersion();
		// The width used for trimming is the width of the title's own background, so the layout
		// must give the title a background.
		int availableWidth = title.getBackground().getIntrinsicWidth();
		titleStr = TextViewUtils.trimString(titleStr, availableWidth, title.getPaint(), "...", 5);
		title.setText(titleStr);
		adapter.setDatas(data.getNewsData());
		adapter.notifyDataSetInvalidated();
		dialog.show();
	}
	
	/**
	 * 隐藏对话框
	 */
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * 对话框是否正在显示
	 * @return 显示返回true, 其它为false
	 */
	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}
}
