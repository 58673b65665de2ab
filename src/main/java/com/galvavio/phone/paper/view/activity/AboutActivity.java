/*
 * Shows the About page without a title bar; its back button only finishes this activity.
 */
package com.galvavio.phone.paper.view.activity;

import android.os.Bundle;
import android.view.View;

import com.galvavio.phone.paper.R;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.removeTitleBar(this);
		setContentView(R.layout.page_about);
		findViewById(R.id.page_about_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
