/*
 * Keeps at most one loading ProgressDialog per Context in a static map. Repeated show() calls for
 * the same screen reuse that dialog instead of stacking new ones.
 */
package com.pelbenor.bike.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.pelbenor.bike.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求时的等待框，每个界面一个
 */
public class RequestDialog {

    private static Map<Context, ProgressDialog> dialogs = new HashMap<>();

    public static void show(Context context) {
        ProgressDialog dialog = dialogs.get(context);
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.request_loading));
            dialog.setCanceledOnTouchOutside(false);
            dialogs.put(context, dialog);
        }
        if (!dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isFinishing())) {
            dialog.show();
        }
    }

    public static void dismiss(Context context) {
        // Removing the entry means the next show() for this context builds a new dialog. An entry
        // stays in the map until dismiss() is called for its context.
        ProgressDialog dialog = dialogs.remove(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
