/*
 * Shows a server page in a WebView, built from the intent extras "type", "newsId" and "title".
 * init must run before initView, which loads the URL and shows the title only when one was passed.
 * The back button finishes the screen.
 */
package com.pelbenor.bike.personal.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;

public class UserGuideWebActivity extends BaseActivity {

	private WebView web_view;
	private int type = 0;
	private String url;
	private String newsId;
	private String title = null;
	private TextView titleText;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_user_guide_web;
	}

	@Override
	protected void init() {
		newsId = getIntent().getStringExtra("newsId");
		type = getIntent().getIntExtra("type", 0);
		title = getIntent().getStringExtra("title");
		// A type of 100 asks for the single item named by newsId; any other type, including the
		// default 0, is sent as the type parameter.
		if (type == 100) {
			url = "http://app.rideshare.example:8088/service/other?requestType=50004&industryId=5" + "&newsId=" + newsId;
		} else {
			url = "http://app.rideshare.example:8088/service/other?requestType=50001&industryId=5&type=" + type;
		}
	}

	@Override
	protected void initView() {
		findViewById(R.id.imb_back).setOnClickListener(this);
		web_view = (WebView) findViewById(R.id.user_guide_web_view);
		titleText = (TextView) findViewById(R.id.webview_title_text);
		if (title != null) {
			titleText.setText(title);
		}

		web_view.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imb_back:
			finish();
			break;
		default:
			break;
		}
	}


}
