/*
 * Shows the confirmation for a deposit refund request. It inserts the dealDay string passed in the
 * starting intent into a hint message.
 */
package com.pelbenor.bike.personal.activity;

import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;

/**
 * 押金退款申请成功
 */
public class RefundSuccessActivity extends BaseActivity {

    private String dealDay;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_refund_success;
    }

    @Override
    protected void init() {
        // Stored here and used by initView when it formats the hint text.
        dealDay = getIntent().getStringExtra("dealDay");
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        TextView hintText = (TextView) findViewById(R.id.refund_success_text);
        hintText.setText(String.format(getResources().getString(R.string.refund_success_hint), dealDay));
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered, so other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            default:
                break;
        }
    }
}
