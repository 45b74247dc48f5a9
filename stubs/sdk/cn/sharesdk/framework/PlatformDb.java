// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework): the account the app holds for one platform; not the vendor's code.
package cn.sharesdk.framework;

public class PlatformDb {
    private String userId;
    private String userIcon;

    PlatformDb() {
    }

    void set(String userId, String userIcon) {
        this.userId = userId;
        this.userIcon = userIcon;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserIcon() {
        return userIcon;
    }
}
