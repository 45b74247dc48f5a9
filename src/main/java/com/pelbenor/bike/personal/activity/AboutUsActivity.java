/*
 * Shows the about screen. It reads the app's version name from the package manager and inserts it
 * into a format string from resources.
 */
package com.pelbenor.bike.personal.activity;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected int getContentViewId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        TextView versionText = (TextView) findViewById(R.id.about_us_version_text);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(String.format(getResources().getString(R.string.about_us_version), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, only the stack trace is printed and the version text keeps
            // whatever the layout set.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button gets this listener, so any other id does nothing.
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            default:
                break;
        }
    }
}
