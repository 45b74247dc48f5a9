/*
 * Shows a dialog that displays a money string passed in by the caller. When the red_btn text is
 * tapped, it forwards the tapped view to the caller's RedPackageBtnClick and dismisses itself. The
 * constructor calls show(), so the layout is inflated and the amount is set during construction.
 */
package com.pelbenor.bike.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;

public class RedPackageDialog extends Dialog implements View.OnClickListener {

    private RedPackageBtnClick redPackageBtnClick;
    private String money = "0";
    private TextView moneyText;
    private TextView redBtn;

    public RedPackageDialog(Context context,RedPackageBtnClick redPackageBtnClick,String money) {
        super(context, R.style.myDialog);
        this.redPackageBtnClick = redPackageBtnClick;
        // Both fields are stored before show(), because show() runs onCreate, whose initViews
        // reads money and whose button later calls the callback.
        this.money = money;
        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.red_package_dialog);
        setCanceledOnTouchOutside(true);
        initViews();
        initListeners();
    }

    private void initViews() {
        moneyText = (TextView) findViewById(R.id.red_packet_money);
        moneyText.setText(money);
        redBtn = (TextView) findViewById(R.id.red_btn);
    }

    private void initListeners() {
        redBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only red_btn gets this listener, so the default branch is not reached from this dialog's
        // own views.
        switch (v.getId()) {
            case R.id.red_btn:
                redPackageBtnClick.redClick(v);
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface RedPackageBtnClick {
        void redClick(View v);
    }
}
