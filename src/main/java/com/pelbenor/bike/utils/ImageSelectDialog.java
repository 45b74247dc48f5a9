/*
 * A chooser dialog that shows itself on construction and reports the chosen image source as an
 * index through ImageSelectCallBack. The camera button reports 0 and the album button reports 1.
 * Cancel, like a touch outside, reports nothing.
 */
package com.pelbenor.bike.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelbenor.bike.R;

/**
 * 选择图片来源：0拍照，1相册，创建即显示
 */
public class ImageSelectDialog extends Dialog implements View.OnClickListener {

    private ImageSelectCallBack callBack;

    public interface ImageSelectCallBack {
        /**
         * index is 0 or 1; onClick passes no other value.
         */
        void imageSelectIndex(int index);
    }

    // the theme argument is ignored; R.style.myDialog is always used, as in PaySelectDialog
    public ImageSelectDialog(Context context, ImageSelectCallBack callBack, int themeResId) {
        super(context, R.style.myDialog);
        this.callBack = callBack;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.image_select_camera).setOnClickListener(this);
        findViewById(R.id.image_select_album).setOnClickListener(this);
        findViewById(R.id.image_select_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_select_camera:
                callBack.imageSelectIndex(0);
                break;
            case R.id.image_select_album:
                callBack.imageSelectIndex(1);
                break;
            default:
                break;
        }
        // Any click on the three buttons closes the dialog, after the camera or album callback has
        // run.
        dismiss();
    }
}
