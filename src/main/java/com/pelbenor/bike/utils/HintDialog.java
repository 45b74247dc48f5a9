/*
 * Shows a confirmation dialog built from delete_dialog_layout, with one cancel and one confirm
 * text button. Constructing it shows it at once, and that first show runs onCreate, which inflates
 * the layout and attaches the click listeners. Confirm calls the caller's callback and then
 * dismisses, while cancel or a touch outside only dismisses.
 */
package com.pelbenor.bike.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;

public class HintDialog extends Dialog {
    private TextView cancel_exit_login_btn, confirm_exit_login_btn;
    private ConfirmBtn confirmBtn;
    private CancelBtn cancelBtn;

    // the theme argument is ignored; R.style.myDialog is always used
    public HintDialog(Context context, ConfirmBtn confirmBtn, int resId) {
        super(context, R.style.myDialog);
        this.confirmBtn = confirmBtn;
        // Because show() is called here, callers never call it themselves, and onCreate has
        // already run by the time the constructor returns.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_dialog_layout);
        setCanceledOnTouchOutside(true);
        initViews();
        initDatas();
        initListeners();
    }

    private void initViews() {
        cancel_exit_login_btn = (TextView) findViewById(R.id.cancel_exit_login_btn);
        confirm_exit_login_btn = (TextView) findViewById(R.id.confirm_exit_login_btn);
    }

    private void initDatas() {

    }

    private void initListeners() {
        cancel_exit_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm_exit_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it sees the dialog still showing. A null
                // confirmBtn passed to the constructor throws here on click.
                confirmBtn.confirmClick(v);
                dismiss();
            }
        });
    }

    /**
     * Implemented by the caller and given the clicked confirm view.
     */
    public interface ConfirmBtn {
        void confirmClick(View v);
    }

    public interface CancelBtn {
        void cancelClick(View v);
    }
}
