/*
 * A themed dialog that shows an advertisement image that has already been loaded. The constructor
 * stores the bean, bitmap, callback and preferences, then calls show(), which runs onCreate. That
 * is why the fields must be assigned before show(). Tapping the image passes the view to
 * ImageClick and then closes the dialog. The close button or a touch outside only closes it.
 */
package com.pelbenor.bike.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.map.bean.AdvertisementBean;

/**
 * 首页广告，创建即显示；记住显示过的广告id（sp_advertisement_id）
 */
public class AdvertisementDialog extends Dialog implements View.OnClickListener {

    private AdvertisementBean advertisementBean;
    private Bitmap bitmap;
    private ImageClick imageClick;
    private SharedPreferences sp;

    public AdvertisementDialog(Context context, AdvertisementBean advertisementBean, Bitmap bitmap,
                               ImageClick imageClick, SharedPreferences sp) {
        super(context, R.style.myDialog);
        this.advertisementBean = advertisementBean;
        this.bitmap = bitmap;
        this.imageClick = imageClick;
        this.sp = sp;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_dialog);
        setCanceledOnTouchOutside(true);
        ImageView image = (ImageView) findViewById(R.id.advertisement_image);
        image.setImageBitmap(bitmap);
        image.setOnClickListener(this);
        findViewById(R.id.advertisement_close).setOnClickListener(this);

        // The id is written with a synchronous commit() as soon as the dialog is created, whether
        // or not the user taps anything.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_advertisement_id", advertisementBean.getId());
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advertisement_image:
                imageClick.imageClick(v);
                dismiss();
                break;
            case R.id.advertisement_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Receiver of the image tap. It must be non-null, since onClick calls it without a check.
     */
    public interface ImageClick {
        void imageClick(View view);
    }
}
