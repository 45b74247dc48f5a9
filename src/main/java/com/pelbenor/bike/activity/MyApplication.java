/*
 * Holds two app-wide flags, both starting true: whether the launch advertisement shows and whether
 * to prompt for a version update. They live only in memory, in the Application object.
 */
package com.pelbenor.bike.activity;

import android.app.Application;

public class MyApplication extends Application {

    //是否显示启动广告
    private boolean showAdvertisement = true;
    //是否提示版本更新
    private boolean updateVersions = true;

    public boolean isShowAdvertisement() {
        return showAdvertisement;
    }

    public void setShowAdvertisement(boolean showAdvertisement) {
        this.showAdvertisement = showAdvertisement;
    }

    public boolean isUpdateVersions() {
        return updateVersions;
    }

    public void setUpdateVersions(boolean updateVersions) {
        this.updateVersions = updateVersions;
    }
}
