/*
 * Shows the user guide as a list built from a string-array resource and sends each tapped row to
 * its own screen. The first three rows open separate submit activities. The next three all open
 * one web activity, each with a numeric type and a matching title.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.personal.adapter.UserGuideAdapter;

/**
 * 用户指南
 */

public class UserGuideActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView listview;
	private String[] data;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_user_guide;
	}

	@Override
	protected void init() {
		// Loaded here so that initView can hand the array to the adapter, which means initView
		// relies on this having run first.
		data = getResources().getStringArray(R.array.user_guide_item);
	}

	@Override
	protected void initView() {
		findViewById(R.id.imb_back).setOnClickListener(this);
		listview = (ListView) findViewById(R.id.user_guide_list);
		listview.setOnItemClickListener(this);
		listview.setAdapter(new UserGuideAdapter(this, data));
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions must line up with the order of the user_guide_item array, and a position past
		// 5 does nothing.
		switch (position) {
		case 0:
			startActivity(new Intent(this, UserGuideSubmitOneActivity.class));
			break;
		case 1:
			startActivity(new Intent(this, UserGuideSubmitTwoActivity.class));
			break;
		case 2:
			startActivity(new Intent(this, UserGuideSubmitThreeActivity.class));
			break;
		case 3: // 押金说明
			startWebActivity(5);
			break;
		case 4:// 充值说明
			startWebActivity(2);
			break;
		case 5:// 找车
			startWebActivity(3);
			break;

		default:
			break;
		}
	}

	private void startWebActivity(int type) {
		Intent intent = new Intent(this, UserGuideWebActivity.class);
		// Only types 5, 2 and 3 get a title extra; any other type would still pass its type but no
		// title.
		if (type == 5) {
			intent.putExtra("title", getResources().getString(R.string.the_deposit_instructions));
		} else if (type == 2) {
			intent.putExtra("title", getResources().getString(R.string.top_up_instructions));
		} else if (type == 3) {
			intent.putExtra("title", getResources().getString(R.string.find_the_car));
		}
		intent.putExtra("type", type);
		startActivity(intent);
	}
}
