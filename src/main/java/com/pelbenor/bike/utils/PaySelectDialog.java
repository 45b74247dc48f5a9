/*
 * Shows a two-option payment picker as a dialog: tapping the zfb_layout or wx_layout row records
 * the choice as 1 or 2 and swaps the check images, and the affirm button hands the recorded index
 * to the caller's PayItemCallBack and closes the dialog. The constructor shows the dialog itself,
 * which triggers onCreate to inflate the layout, look up the images and attach the click
 * listeners.
 */
package com.pelbenor.bike.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelbenor.bike.R;

public class PaySelectDialog extends Dialog implements View.OnClickListener {

    private PayItemCallBack itemCallBack;
    /**
     * Starts as 2, so confirming without tapping either row reports the wx_layout choice.
     */
    private int selectIndex = 2;
    private ImageView zfbSelectImage;
    private ImageView wxSelectImage;

    public interface PayItemCallBack {
        void payItemCallBack(int index);
    }

    public PaySelectDialog(Context context, PayItemCallBack itemCallBack, int themeResId) {
        super(context, R.style.myDialog);
        // Must be assigned before show(), since the first show() runs onCreate and a later confirm
        // tap calls this callback.
        this.itemCallBack = itemCallBack;
        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_select_dialog);
        setCanceledOnTouchOutside(true);
        initViews();
        initDatas();
        initListeners();
    }

    private void initViews() {
        zfbSelectImage = (ImageView) findViewById(R.id.zfb_select_image);
        wxSelectImage = (ImageView) findViewById(R.id.wx_select_image);
    }

    private void initDatas() {

    }

    /**
     * This dialog is the single listener for both rows and the button, and onClick tells them
     * apart by view id.
     */
    private void initListeners() {
        findViewById(R.id.zfb_layout).setOnClickListener(this);
        findViewById(R.id.wx_layout).setOnClickListener(this);
        findViewById(R.id.affirm_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zfb_layout:
                selectIndex = 1;
                zfbSelectImage.setImageResource(R.drawable.pay_check);
                wxSelectImage.setImageResource(R.drawable.pay_uncheck);
                break;
            case R.id.wx_layout:
                selectIndex = 2;
                zfbSelectImage.setImageResource(R.drawable.pay_uncheck);
                wxSelectImage.setImageResource(R.drawable.pay_check);
                break;
            case R.id.affirm_btn:
                itemCallBack.payItemCallBack(selectIndex);
                dismiss();
                break;
            default:
                break;
        }
    }
}
