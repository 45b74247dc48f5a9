/*
 * Lets the user report a problem with a bike, identified by a number that is typed in or filled
 * from a scan. Tapping the scan icon opens the capture screen with the isUserGuide extra, and a
 * broadcast with action scan_success carries the scanned number back into the edit box through the
 * inner receiver. Submitting reads both fields and refuses an empty bike number with a dialog.
 * Otherwise it posts the report to the server and closes the screen once the server confirms it.
 */
package com.pelbenor.bike.personal.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserGuideSubmitOneActivity extends BaseActivity {
	private static final String TAG = "=====UserGuide=====";
	private ImageView scan;
	private String bikeNumber;
	private EditText number;
	private EditText contentEdit;
	private String content;
	private ScanBroad scanBroad;
	private SharedPreferences sp;

	@Override
	protected int getContentViewId() {
		return R.layout.activity_user_guide_submit_one;
	}

	@Override
	protected void init() {
		// Same preferences file that submitContent reads the token from.
		sp = getSharedPreferences("save_name", MODE_PRIVATE);
	}

	@Override
	protected void initView() {
		scan = (ImageView) findViewById(R.id.submit_one_image);
		number = (EditText) findViewById(R.id.bike_number_edit);
		contentEdit = (EditText) findViewById(R.id.user_guide_one_edit);
		scan.setOnClickListener(this);
		findViewById(R.id.imb_back).setOnClickListener(this);
		findViewById(R.id.user_guide_submit_one_bt).setOnClickListener(this);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// screen.
		registerBroad();
	}

	private void registerBroad() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("scan_success");
		scanBroad = new ScanBroad();
		CommonUtils.registerReceiver(this, scanBroad, intentFilter);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.imb_back:
			finish();
			break;
		case R.id.submit_one_image:
			intent = new Intent(this, CaptureActivity.class);
			intent.putExtra("isUserGuide", true);
			startActivity(intent);
			break;
		case R.id.user_guide_submit_one_bt:
			// Both fields are reread at submit time, so a number filled by a scan can still be
			// edited by hand before sending.
			content = contentEdit.getText().toString().trim();
			bikeNumber = number.getText().toString().trim();
			if (TextUtils.isEmpty(bikeNumber)) {
				showDialog(getResources().getString(R.string.Scan_the_qr_code_or_manually_enter_code));
			} else {
				submitContent();
			}
			break;
		}
	}

	private void submitContent() {
		RequestDialog.show(this);
		// A new Retrofit instance is built on each submit, sharing the client object from
		// RetrofitHttp.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://api.bikeshare.example:8088/app/")
				.client(RetrofitHttp.client)
				.addConverterFactory(JsonConverterFactory.create()).build();

		Map<String, String> map = new HashMap<String, String>();
		map.put("requestType", "30016");
		// If no token was saved, the literal string "null" is sent instead of leaving the key out.
		map.put("token", sp.getString("token", "null"));
		map.put("number", bikeNumber);
		// Reports from this screen send type 1, while UserGuideSubmitThreeActivity sends 4 with
		// the same requestType.
		map.put("type", "1");
		// Content is optional, and an empty description leaves the key out entirely.
		if (!TextUtils.isEmpty(content))
			map.put("content", content);
		retrofit.create(PersonalService.class).submitOpinion(map)
				.enqueue(new Callback<JSONObject>() {
					@Override
					public void onResponse(Call<JSONObject> call,
							Response<JSONObject> response) {
						RequestDialog.dismiss(UserGuideSubmitOneActivity.this);
						// Retrofit gives no body for an unsuccessful HTTP response, so that case
						// is routed through onFailure and shows the same service error as a
						// network failure.
						if (response.body() == null) {
							onFailure(call, new HttpException(response));
							return;
						}
						Log.i(TAG, "---->jsonString=" + response.body().toString());
						JSONObject retJson = response.body();
						try {
							// getInt throws if code is missing or not a number. That lands in the
							// catch below with the progress dialog already dismissed and nothing
							// shown to the user.
							int code = retJson.getInt("code");
							String result = retJson.optString("data");
							// Only code 200 with data exactly "1" closes the screen. A 200 with
							// any other data just logs and leaves the form open for another try.
							if (code == 200) {
								if ("1".equals(result)) {
									finish();
								} else {
									Log.i(TAG, "提交失败！！！");
								}
							} else if (code == 203) {
								showDialog(getResources().getString(R.string.audit_system));
							} else {
								CommonUtils.onFailure(UserGuideSubmitOneActivity.this, code, TAG);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Call<JSONObject> call, Throwable t) {
						RequestDialog.dismiss(UserGuideSubmitOneActivity.this);
						CommonUtils.serviceError(UserGuideSubmitOneActivity.this, t);
					}
				});
	}
	
	private void showDialog(String message) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.hint));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.countersign),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private class ScanBroad extends BroadcastReceiver {

		/**
		 * Checks the action again even though the filter holds only scan_success.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("scan_success".equals(intent.getAction())) {
				bikeNumber = intent.getStringExtra("number");
				number.setText(bikeNumber);
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(scanBroad);
	}

}
