/*
 * A two-button confirm dialog. The constructor stores the confirm and cancel callbacks, then calls
 * show(), which runs onCreate to inflate the layout and find the three text views. Because of that
 * order, setDialogMessage, setConfirmText and setCancelText work once the constructor has
 * returned. Each button runs its callback first and then dismisses the dialog. A touch outside
 * dismisses it with no callback.
 */
package com.pelbenor.bike.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;

/**
 * 带确定、取消按钮的提示框，创建即显示
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
    private TextView messageText, confirmText, cancelText;
    private ConfirmBtn confirmBtn;
    private CancelBtn cancelBtn;

    public CustomDialog(Context context, ConfirmBtn confirmBtn, CancelBtn cancelBtn) {
        super(context, R.style.myDialog);
        this.confirmBtn = confirmBtn;
        this.cancelBtn = cancelBtn;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_layout);
        setCanceledOnTouchOutside(true);
        messageText = (TextView) findViewById(R.id.custom_dialog_message);
        confirmText = (TextView) findViewById(R.id.custom_dialog_confirm);
        cancelText = (TextView) findViewById(R.id.custom_dialog_cancel);
        confirmText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    public void setDialogMessage(String message) {
        messageText.setText(message);
    }

    public void setConfirmText(String text) {
        confirmText.setText(text);
    }

    public void setCancelText(String text) {
        cancelText.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Both callbacks must be non-null, since each is called without a check before dismiss().
        switch (v.getId()) {
            case R.id.custom_dialog_confirm:
                confirmBtn.confirmClick(v);
                dismiss();
                break;
            case R.id.custom_dialog_cancel:
                cancelBtn.cancelClick(v);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface ConfirmBtn {
        void confirmClick(View view);
    }

    public interface CancelBtn {
        void cancelClick(View view);
    }
}
