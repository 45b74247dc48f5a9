/*
 * Lets the user type a bike number and unlock it by hand. The coordinates from the launching
 * intent are kept as strings. Together with the trimmed number, they go to the same
 * CaptureActivity.unlocking call the scanner uses, which finishes this screen only when the unlock
 * succeeds.
 */
package com.pelbenor.bike.map.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.utils.CommonUtils;

/**
 * @description 手动输入车辆编号开锁
 */
public class InputActivity extends BaseActivity {

    private EditText numberEdit;
    private String curLat, curLng;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_input;
    }

    @Override
    protected void init() {
        // Either value is null when the launching intent did not carry it, and it is passed on as
        // null.
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.input_confirm_btn).setOnClickListener(this);
        numberEdit = (EditText) findViewById(R.id.input_bike_number);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.input_confirm_btn:
                String number = numberEdit.getText().toString().trim();
                // Trimming comes first, so input of only spaces counts as empty: it shows a toast
                // and sends no request.
                if (TextUtils.isEmpty(number)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                // Closes the keyboard before the request starts.
                CommonUtils.hideSoftinput(this);
                // This activity is passed in, so success finishes this screen, while errors show
                // dialogs over it and leave it open for another try.
                CaptureActivity.unlocking(this, number, curLat, curLng);
                break;
            default:
                break;
        }
    }
}
