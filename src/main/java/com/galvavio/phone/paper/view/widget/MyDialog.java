/*
 * A Dialog that differs from the platform one only by the R.style.dialog theme it passes up.
 */
package com.galvavio.phone.paper.view.widget;

import android.app.Dialog;
import android.content.Context;

import com.galvavio.phone.paper.R;

/**
 * 使用 R.style.dialog 主题的对话框
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context, R.style.dialog);
	}
}
