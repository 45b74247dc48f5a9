// Stand-in for the WeChat open SDK's BaseResp (com.tencent.mm.opensdk.modelbase): WeChat's answer to a request,
// built by IWXAPI.handleIntent from the Intent's extras EXTRA_TYPE and EXTRA_ERR_CODE. Not the vendor's code.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    /** int extra: the request type answered (5 = pay). */
    public static final String EXTRA_TYPE = "wx_resp_type";
    /** int extra: 0 done, -1 failed, -2 cancelled by the user. */
    public static final String EXTRA_ERR_CODE = "wx_resp_err_code";

    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type, int errCode) {
        this.type = type;
        this.errCode = errCode;
    }

    public int getType() {
        return type;
    }
}
