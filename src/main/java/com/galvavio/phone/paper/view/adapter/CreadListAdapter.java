/*
 * Shows a list of news items as rows holding only each item's title, through one shared adapter
 * instance. Callers hand it a context once and a list through setDatas. The list view then asks
 * getCount, getItem and getView, and each of these reads that list. With no list set, the adapter
 * reports zero rows.
 */
package com.galvavio.phone.paper.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvavio.phone.paper.R;
import com.galvavio.phone.paper.bean.ReadData;

import java.util.List;

public class CreadListAdapter extends BaseAdapter implements ListAdapter {
	
	private List<ReadData.NewsData> datas = null;
	private Context context = null;
	/**
	 * Created when the class loads. Every caller of getInstance gets this same object, so the list
	 * and context it holds are shared by all of them.
	 */
	private static CreadListAdapter creadListAdapter = new CreadListAdapter();
	private CreadListAdapter(){
		
	}

	public static CreadListAdapter getInstance() {
		return creadListAdapter;
	}

	public List<ReadData.NewsData> getDatas() {
		return datas;
	}

	public void setDatas(List<ReadData.NewsData> datas) {
		this.datas = datas;
		// Tells every attached list view to query the adapter again, so passing a new list or null
		// redraws the rows at once.
		this.notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		// Only the first call that finds no context stores its argument. Once a context is held,
		// later calls are ignored.
		if (this.context == null) {
			this.context = context;
		}
	}

	@Override
	public int getCount() {
		return datas != null ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// With no list this returns null. With a list, an out-of-range position throws from
		// List.get.
		return datas != null? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (datas != null) {
			// Inflates a new row on each call. The list view only calls this while getCount is
			// above zero, which needs a non-null list.
			LinearLayout item = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.page_cread_window_content_item, parent,false);
			TextView title = (TextView)item.findViewById(R.id.page_cread_window_item_title);
			String titleStr = datas.get(position).getTitle();
			title.setText(titleStr);
			v = item;
		}
		return v;
	}

}
