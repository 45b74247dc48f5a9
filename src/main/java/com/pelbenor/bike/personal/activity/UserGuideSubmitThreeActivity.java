/*
 * Lets the user report a bike problem with a bike number, an optional description and an optional
 * photo. The number comes from typing or from a scan_three_success broadcast sent after the
 * capture screen. The photo comes from the camera or the album through ImageSelectDialog, is
 * decoded in onActivityResult into bitmapImg, and is saved through CommonUtils to give imagePath.
 * On submit, a form without a photo goes straight to submitContent with an empty URL. With a
 * photo, the file is first uploaded to OSS, and on success the handler calls submitContent with
 * the image URL so the image size is sent along with the report.
 */
package com.pelbenor.bike.personal.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.ImageSelectDialog;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserGuideSubmitThreeActivity extends BaseActivity implements
		ImageSelectDialog.ImageSelectCallBack {

	private static final String TAG = "===UserGuideSubmit====";
	private ScanBroad scanBroad;
	private EditText numberEdit;
	private EditText contentEdit;
	private String bikeNumber;
	private String contentText;
	private ImageView addImage;
	/**
	 * Holds the last picked image, whose width and height are sent alongside the uploaded URL, so
	 * it must match the file at imagePath.
	 */
	private Bitmap bitmapImg;
	/**
	 * Set only after a successful pick and save; while it is empty, submitting skips the upload.
	 */
	private String imagePath;
	private static final int CAMERA = 100;
	private static final int PHOTO_ALBUM = 101;
	private File photoFile;
	private SharedPreferences sp;

	/**
	 * Receives the upload result on this handler's thread: message what 1 carries the image URL as
	 * obj and starts the form submission, and other codes are ignored. Created in a field
	 * initializer, it binds to the looper of the thread that constructs the activity.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String url = (String) msg.obj;
				submitContent(url);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected int getContentViewId() {
		return R.layout.activity_user_guide_submit_three;
	}

	@Override
	protected void init() {
		sp = getSharedPreferences("save_name", MODE_PRIVATE);
	}

	@Override
	protected void initView() {
		findViewById(R.id.imb_back).setOnClickListener(this);
		findViewById(R.id.submit_three_image).setOnClickListener(this);
		findViewById(R.id.user_guide_submit_three_bt).setOnClickListener(this);
		numberEdit = (EditText) findViewById(R.id.bike_number_text);
		addImage = (ImageView) findViewById(R.id.add_image);
		contentEdit = (EditText) findViewById(R.id.user_guide_three_edit);
		addImage.setOnClickListener(this);
		registerBroad();
	}

	private void registerBroad() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("scan_three_success");
		scanBroad = new ScanBroad();
		CommonUtils.registerReceiver(this, scanBroad, intentFilter);

	}

	@Override
	public void onClick(View v) {
		Intent data;
		switch (v.getId()) {
		case R.id.imb_back:
			finish();
			break;
		case R.id.submit_three_image:
			data = new Intent(this, CaptureActivity.class);
			// Scanned numbers come back through the scan_three_success broadcast handled by
			// ScanBroad, not through an activity result.
			data.putExtra("isUserGuideThree", true);
			startActivity(data);
			break;
		case R.id.add_image:
			// The dialog reports the user's choice back through imageSelectIndex on this activity.
			new ImageSelectDialog(this, this, 0);
			break;
		case R.id.user_guide_submit_three_bt:
			contentText = contentEdit.getText().toString().trim();
			bikeNumber = numberEdit.getText().toString().trim();
			// A bike number is required, but a photo and a description are not.
			if (TextUtils.isEmpty(bikeNumber)) {
				CommonUtils.hintDialog(this, getResources().getString(R.string.Scan_the_qr_code_or_manually_enter_code));
				return;
			} else {
				// Without a picked photo the report is sent at once with an empty URL, which
				// submitContent treats as no image.
				if (TextUtils.isEmpty(imagePath)) {
					submitContent("");
				} else {
					ossUpLoadImage(imagePath);
				}
			}
			break;
		}
	}

	private void submitContent(String url) {
		RequestDialog.show(this);
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://api.bikeshare.example:8088/app/")
				.client(RetrofitHttp.client)
				.addConverterFactory(JsonConverterFactory.create()).build();

		Map<String, String> map = new HashMap<String, String>();
		map.put("requestType", "30016");
		map.put("token", sp.getString("token", "null"));
		map.put("number", bikeNumber);
		map.put("type", "4");
		// An empty URL leaves out all three image keys, so bitmapImg is read only when a photo was
		// uploaded.
		if (!TextUtils.isEmpty(url)) {
			map.put("imageUrls", url);
			// Sizes are sent as decimal strings; for example, a 1080 by 1920 bitmap gives "1080"
			// and "1920".
			map.put("imageWidths", bitmapImg.getWidth() + "");
			map.put("imageHeights", bitmapImg.getHeight() + "");
			Log.i("======Wid--Hei=======", bitmapImg.getWidth() + "-->"
					+ bitmapImg.getHeight());
		}
		if (!TextUtils.isEmpty(contentText))
			map.put("content", contentText);
		retrofit.create(PersonalService.class).submitOpinion(map)
				.enqueue(new Callback<JSONObject>() {
					@Override
					public void onResponse(Call<JSONObject> call,
							Response<JSONObject> response) {
						RequestDialog
								.dismiss(UserGuideSubmitThreeActivity.this);
						if (response.body() == null) {
							onFailure(call, new HttpException(response));
							return;
						}
						Log.i(TAG, "---->jsonString=" + response.body().toString());
						JSONObject retJson = response.body();
						try {
							int code = retJson.getInt("code");
							String result = retJson.optString("data");
							if (code == 200) {
								if ("1".equals(result)) {
									finish();
								} else {
									Log.i(TAG, "提交失败！！！");
								}
							} else if (code == 203) {
								CommonUtils.hintDialog(UserGuideSubmitThreeActivity.this, 
										getResources().getString(R.string.audit_system));
							} else {
								CommonUtils.onFailure(UserGuideSubmitThreeActivity.this, code, TAG);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Call<JSONObject> call, Throwable t) {
						RequestDialog
								.dismiss(UserGuideSubmitThreeActivity.this);
						CommonUtils.serviceError(UserGuideSubmitThreeActivity.this, t);
					}
				});
	}

	private class ScanBroad extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("scan_three_success".equals(intent.getAction())) {
				bikeNumber = intent.getStringExtra("number");
				numberEdit.setText(bikeNumber);
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(scanBroad);
	}

	@Override
	public void imageSelectIndex(int index) {
		// Index 0 is the camera, which needs mounted external storage for its output file, and
		// index 1 is the album. Any other index does nothing.
		switch (index) {
		case 0:
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				startCamearPicCut();
			} else {
				Toast.makeText(this, "no SD card", Toast.LENGTH_LONG)
						.show();
			}
			break;
		case 1:
			startImageCaptrue();
			break;
		}
	}

	// 启动ACTION_IAMGE_CAPTURE
	private void startCamearPicCut() {
		// 创建一个照相的意图
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 设置拍照的保存路径
		File dir = Environment.getExternalStorageDirectory();
		// mkdir creates just this one folder under the external storage root.
		File mdir = new File(dir, "bicycle");
		if (!mdir.exists()) {
			mdir.mkdir();
		}
		String name = getPhotoFileName();
		// Kept in a field because onActivityResult reads the photo back from this file rather than
		// from the returned intent.
		photoFile = new File(mdir, name);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		// 传递一个requestCode
		startActivityForResult(intent, CAMERA);
	}

	// 以时间命名照片
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal text, so names are IMG_ followed by the date and the time to
		// the second, then .jpg. Two shots in the same second get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return sdf.format(date) + ".jpg";
	}

	// 启动Action_pick
	private void startImageCaptrue() {
		// 从相册选择图片
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// 传递requestCode
		startActivityForResult(intent, PHOTO_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a result that is not RESULT_OK, leaves the previous image and
		// imagePath in place.
		if (requestCode == CAMERA && resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();

			try {
				// A failed decode returns before the preview and imagePath are touched.
				bitmapImg = MediaStore.Images.Media.getBitmap(resolver,
						Uri.fromFile(photoFile));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			addImage.setImageBitmap(bitmapImg);
			// The decoded bitmap is saved again through CommonUtils, and that saved file, not
			// photoFile, is the one that gets uploaded.
			imagePath = CommonUtils.saveImageToGallery(this, bitmapImg);
		} else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			ContentResolver resolver = getContentResolver();

			try {
				bitmapImg = MediaStore.Images.Media.getBitmap(resolver, data.getData());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			addImage.setImageBitmap(bitmapImg);
			imagePath = CommonUtils.saveImageToGallery(this, bitmapImg);
		}
	}

	// oss上传图片
	private void ossUpLoadImage(String path) {
		
		RequestDialog.show(this);
		// The object key is a random number from 0 to 9999, a dash, the current milliseconds and
		// .jpg, for example 4821-<millis>.jpg. The same two values rebuild the image URL in
		// onSuccess, so they are final and captured.
		Random random = new Random();
		final int name1 = random.nextInt(10000);
		final long time = System.currentTimeMillis();
		
		// The upload reads the file at path, which is the imagePath saved after the pick.
		PutObjectRequest put = new PutObjectRequest("djbike-app-image",
				name1 + "-" + time + ".jpg",
				path);
		
		CommonUtils.getOss(this).asyncPutObject(put,
				new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request,
							PutObjectResult result) {
						// The progress dialog is dismissed here and shown again by submitContent,
						// so a status other than 200 simply ends without a submission.
						RequestDialog.dismiss(UserGuideSubmitThreeActivity.this);
						if (result.getStatusCode() == 200) {
							String imageUrl = "http://app-image.bikeshare.example/" + name1
									+ "-" + time + ".jpg";
							
							// The URL goes through the handler instead of calling submitContent
							// directly from the upload callback.
							Message msg = myHandler.obtainMessage();
							msg.what = 1;
							msg.obj = imageUrl;
							msg.sendToTarget();

						}
					}

					@Override
					public void onFailure(PutObjectRequest request,
							ClientException clientExcepion,
							ServiceException serviceException) {
						
						// Either exception may be null, and both are only logged, so the user sees
						// the dialog close with no message.
						RequestDialog.dismiss(UserGuideSubmitThreeActivity.this);
						// 请求异常
						if (clientExcepion != null) {
							// 本地异常如网络异常等
							clientExcepion.printStackTrace();
						}
						if (serviceException != null) {
							// 服务异常
							Log.e("ErrorCode", serviceException.getErrorCode());
							Log.e("RequestId", serviceException.getRequestId());
							Log.e("HostId", serviceException.getHostId());
							Log.e("RawMessage",
									serviceException.getRawMessage());
						}
					}
				});
	}

}
