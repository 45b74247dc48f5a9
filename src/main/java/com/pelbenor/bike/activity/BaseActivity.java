/*
 * Base for the app's screens: onCreate sets the layout a subclass names, runs init() and then
 * initView(), and only after that registers the activity with CommonUtils, which onDestroy undoes.
 * It is also each screen's click listener, with an empty onClick by default.
 */
package com.pelbenor.bike.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelbenor.bike.utils.CommonUtils;

/**
 * 所有界面的基类：设置布局，先init()再initView()，并加入CommonUtils的界面列表
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView(), so that findViewById there finds the views.
        setContentView(getContentViewId());
        init();
        initView();
        //init()之后才加入列表，LoginActivity在init()里调用finishProgram()不会关掉自己
        CommonUtils.add(this);
    }

    /**
     * 布局id
     */
    protected abstract int getContentViewId();

    /**
     * 初始化数据，在initView()之前调用
     */
    protected void init() {
    }

    /**
     * 初始化控件
     */
    protected abstract void initView();

    /**
     * 点击事件，子类按需重写（WelcomeActivity没有按钮）
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing here pairs with the add in onCreate, so the CommonUtils list drops each
        // activity once it is destroyed.
        CommonUtils.remove(this);
    }
}
