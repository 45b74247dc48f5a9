/*
 * Collects a bike fault report and sends it to the server: a bike number (typed, or filled in by
 * ScanBroad after a scan), at least one of eight fault checkboxes, an optional photo from the
 * camera or gallery, and optional free text. onCheckedChanged keeps indexList in step with the
 * checkboxes. onActivityResult sets bitmapImg and imagePath together. The submit button checks the
 * number and the checkboxes. With a photo, ossUpLoadImage uploads it first and passes the
 * resulting URL through myHandler to submitContent; without one, submitContent gets an empty
 * string. A server reply of code 200 with data "1" closes the screen.
 */
package com.pelbenor.bike.personal.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserGuideSubmitTwoActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, ImageSelectDialog.ImageSelectCallBack {

    private static final String TAG = "===UserGuideSubmit====";

    private ImageView scan;
    private EditText numberText;
    private CheckBox one, two, three, four, five, six, seven, eight;
    private ImageView addImage;
    private EditText content;
    /**
     * Path returned by CommonUtils.saveImageToGallery for the chosen photo; while it is null or
     * empty, the report is sent without an image.
     */
    private String imagePath;
    private String contentText;
    private String bikeNumber;
    /**
     * Registered in initView through registerBroad and unregistered in onDestroy.
     */
    private ScanBroad scanBroad;
    private SharedPreferences sp;

    /**
     * The order of this list defines each fault's number: the box at position i is reported as i +
     * 1.
     */
    private List<CheckBox> checkBoxList = new ArrayList<>();
    /**
     * Fault numbers "1" to "8" in the order the boxes were checked, not in box order; for example,
     * checking four and then two gives ["4", "2"].
     */
    private List<String> indexList = new ArrayList<>();
    /**
     * Camera output file, set before the camera starts and read back when its result arrives.
     */
    private File photoFile;
    private static final int CAMERA = 100;
    private static final int PHOTO_ALBUM = 101;
    /**
     * Decoded photo whose width and height are sent with the image URL; onActivityResult always
     * sets it just before imagePath, so it is present whenever imagePath is.
     */
    private Bitmap bitmapImg;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_user_guide_submit_two;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        scan = (ImageView) findViewById(R.id.submit_two_image);
        numberText = (EditText) findViewById(R.id.bike_number_text);
        one = (CheckBox) findViewById(R.id.checkbox_one);
        two = (CheckBox) findViewById(R.id.checkbox_two);
        three = (CheckBox) findViewById(R.id.checkbox_three);
        four = (CheckBox) findViewById(R.id.checkbox_four);
        five = (CheckBox) findViewById(R.id.checkbox_five);
        six = (CheckBox) findViewById(R.id.checkbox_six);
        seven = (CheckBox) findViewById(R.id.checkbox_seven);
        eight = (CheckBox) findViewById(R.id.checkbox_eight);
        addImage = (ImageView) findViewById(R.id.add_image);
        content = (EditText) findViewById(R.id.user_guide_two_edit);

        // The order of these adds fixes the numbers sent as errorType, so reordering them changes
        // what the server receives.
        checkBoxList.add(one);
        checkBoxList.add(two);
        checkBoxList.add(three);
        checkBoxList.add(four);
        checkBoxList.add(five);
        checkBoxList.add(six);
        checkBoxList.add(seven);
        checkBoxList.add(eight);
        for (int i = 0; i < checkBoxList.size(); i++) {
            checkBoxList.get(i).setOnCheckedChangeListener(this);
        }

        // Every click goes to onClick, which switches on the view id.
        scan.setOnClickListener(this);
        addImage.setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.user_guide_submit_two_bt).setOnClickListener(this);

        //注册广播接收器----------------------------
        registerBroad();

    }

    /**
     * Listens only for the "scan_two_success" action, which ScanBroad handles.
     */
    private void registerBroad() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("scan_two_success");
        scanBroad = new ScanBroad();
        CommonUtils.registerReceiver(this, scanBroad, intentFilter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.add_image:
                // The user's choice comes back through imageSelectIndex, because this activity is
                // passed as the callback.
                new ImageSelectDialog(this, this, 0);
                break;

            case R.id.submit_two_image:
                // This is started without expecting a result; the number arrives only through a
                // "scan_two_success" broadcast to ScanBroad.
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("isUserGuideTwo", true);
                startActivity(intent);
                break;

            case R.id.user_guide_submit_two_bt:
                // The fields are re-read at submit time, so a manual edit made after a scan wins.
                contentText = content.getText().toString().trim();
                bikeNumber = numberText.getText().toString().trim();
                if (TextUtils.isEmpty(bikeNumber)) {
                    showDialog(getResources().getString(R.string.Scan_the_qr_code_or_manually_enter_code));
                    return;
                }


                //判断是必查项，没有进行操作，给予提示
                if (indexList.size() <= 0) {
                    showDialog(getResources().getString(R.string.please_check));
                    return;
                }
                // With a photo, the submit waits for the upload's URL; otherwise it goes out
                // straight away with no image fields.
                if (TextUtils.isEmpty(imagePath)) {
                    submitContent("");//不用上传图片
                } else {
                    ossUpLoadImage(imagePath);
                }
                break;

        }
    }

    /**
     * Builds the form map and posts it through PersonalService.submitOpinion; the RequestDialog
     * shown here is dismissed in both Retrofit callbacks.
     */
    private void submitContent(String imgUrl) {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://app.rideshare.example:8088/service/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        // 定义请求信息,用map封装
        Map<String, String> map = new HashMap<String, String>();
        // 第一步：放requestType=30012&token=xxx&number=xxx&errorType=1,2&imageUrls=xx&imageWidths=xx&imageHeights=xx&content=xxx
        map.put("requestType", "30012");
        // If no token was saved, the literal string "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("number", bikeNumber);
        //拼接集合中的index字符串
        String errorTypes = "";
        // Joins the fault numbers with commas and no trailing separator; for example, ["4", "2"]
        // becomes "4,2".
        for (int i = 0; i < indexList.size(); i++) {
            if (i == 0) {
                errorTypes += (indexList.get(i));
            } else {
                errorTypes += ("," + indexList.get(i));
            }
        }
        map.put("errorType", errorTypes);
        Log.i("======indexList======", indexList.toString());
        // Image fields are added only when an upload produced a URL; the size comes from the
        // locally decoded bitmap, not from the uploaded file.
        if (!TextUtils.isEmpty(imgUrl)) {//有图片的情况
            map.put("imageUrls", imgUrl);
            //获取图片的宽高
            map.put("imageWidths", "" + bitmapImg.getWidth());
            map.put("imageHeights", "" + bitmapImg.getHeight());
            Log.i("======Wid--Hei=======", bitmapImg.getWidth() + "-->" + bitmapImg.getHeight());
        }
        // Empty text leaves out the "content" key entirely rather than sending it blank.
        if (!TextUtils.isEmpty(contentText)) {
            map.put("content", contentText);
        }

        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.submitOpinion(map);

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                // A missing body is routed into onFailure, so it gets the same error handling
                // through CommonUtils.serviceError as a network failure.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                try {
                    // getInt throws JSONException if "code" is missing; that case is only printed,
                    // and the user sees nothing.
                    int code = retJson.getInt("code");
                    String result = retJson.optString("data");
                    // There are three outcomes: 200 with "1" closes the screen, 200 with anything
                    // else is only logged, and any other code goes to CommonUtils.onFailure.
                    if (code == 200) {
                        if ("1".equals(result)) {
                            finish();
                        } else {
                            Log.i(TAG, "提交失败！！！");
                        }
                    } else {
                        CommonUtils.onFailure(UserGuideSubmitTwoActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                CommonUtils.serviceError(UserGuideSubmitTwoActivity.this, t);
            }
        });
    }


    /**
     * Simple hint dialog whose single button just dismisses it.
     */
    private void showDialog(String st) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.hint));
        builder.setMessage(st);
        builder.setPositiveButton(getResources().getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // A box is matched by its label text, not by identity, so two boxes with the same label
        // would both add their numbers. Checking the third box adds "3", and unchecking it removes
        // the first "3" through List.remove(Object).
        if (b) {
            String text = compoundButton.getText().toString();
            for (int i = 0; i < checkBoxList.size(); i++) {
                if (text.equals(checkBoxList.get(i).getText().toString())) {
                    indexList.add((i + 1) + "");
                }
            }
        } else {
            String text = compoundButton.getText().toString();
            for (int i = 0; i < checkBoxList.size(); i++) {
                if (text.equals(checkBoxList.get(i).getText().toString())) {
                    indexList.remove((i + 1) + "");
                }
            }
        }

    }

    @Override
    public void imageSelectIndex(int index) {
        // Index 0 opens the camera and 1 opens the gallery; any other index does nothing.
        switch (index) {
            case 0:// 拍照
                // The camera writes into external storage, so it is started only when that storage
                // is mounted; otherwise a toast is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    startCamearPicCut();
                } else {
                    Toast.makeText(UserGuideSubmitTwoActivity.this, "no SD card", Toast.LENGTH_LONG).show();
                }
                break;
            case 1:// 选择文件
                startImageCaptrue();
                break;
        }
    }

    /**
     * Creates a "bicycle" folder under external storage if needed, then passes the file's URI as
     * EXTRA_OUTPUT so the camera saves the full image there instead of returning a thumbnail.
     */
    private void startCamearPicCut() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = Environment.getExternalStorageDirectory();
        File mdir = new File(dir, "bicycle");
        if (!mdir.exists())
            mdir.mkdir();
        Log.i("-----", "得到的文件夹存放地址=" + mdir.toString());
        String name = getPhotoFileName();
        photoFile = new File(mdir, name);
        Log.i("=====", "拍照保存的文件名字=" + photoFile.toString());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, CAMERA);
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is a literal followed by the date and time to the second, so two shots in
        // the same second get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return sdf.format(date) + ".jpg";
    }

    private void startImageCaptrue() {
        // Picks from the shared external image store; the chosen URI comes back in data.getData().
        Intent imgIntent = new Intent(Intent.ACTION_PICK, null);
        imgIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(imgIntent, PHOTO_ALBUM);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If decoding fails, the method returns early and keeps the earlier preview and imagePath.
        // On success, the photo is shown and a copy is saved through
        // CommonUtils.saveImageToGallery, whose path is what later gets uploaded.
        if (requestCode == CAMERA && resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            try {
                bitmapImg = MediaStore.Images.Media.getBitmap(resolver, Uri.fromFile(photoFile));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            addImage.setImageBitmap(bitmapImg);
            imagePath = CommonUtils.saveImageToGallery(this, bitmapImg);

        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK) {
            // A gallery result without data is ignored.
            if (data != null) {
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
    }

    /**
     * The object key is a random number from 0 to 9999 plus the current milliseconds, for example
     * "42-<millis>.jpg". The same two finals rebuild the public URL on success, so the key and the
     * URL always match.
     */
    private void ossUpLoadImage(String imagePath) {
        RequestDialog.show(this);
        final int random = new Random().nextInt(10000);
        final long currentTime = System.currentTimeMillis();

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest("rideshare-app-image", random + "-" + currentTime + ".jpg", imagePath);
        // 异步上传图片
        CommonUtils.getOss(this).asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
                // Any non-200 status dismisses the dialog but submits nothing and shows no
                // message.
                if (putObjectResult.getStatusCode() == 200) {
                    String imageUrl = "http://rideshare-app-image.oss.example/" + random + "-" + currentTime + ".jpg";
                    //通过handler把上传后的图片地址交给提交方法
                    Message msg = myHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = imageUrl;
                    msg.sendToTarget();
                }
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest, ClientException clientExcepion, ServiceException serviceException) {
                // Upload errors are only logged; the report is not sent, and the user is not told.
                RequestDialog.dismiss(UserGuideSubmitTwoActivity.this);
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
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }

        });
    }

    /**
     * Only what == 1, carrying the uploaded image URL as obj, triggers a submit.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String imageUrl = (String) msg.obj;
                    submitContent(imageUrl);//表示 有图片 ，所以上传图片地址
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * activity销毁的时候 要取消注册广播接收器
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanBroad);
    }

    /**
     * 动态注册广播接收器，接收在扫码之后通过发送广播，把请求到得实体车辆接收过来，
     * 然后显示控件上
     */
    private class ScanBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets both the field and the view, but the submit re-reads the view, so the text box
            // is what counts.
            if ("scan_two_success".equals(intent.getAction())) {
                bikeNumber = intent.getStringExtra("number");
                numberText.setText(bikeNumber);
            }
        }
    }


}
