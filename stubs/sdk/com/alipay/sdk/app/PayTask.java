// Stand-in for Alipay's PayTask (com.alipay.sdk.app): billing. payV2 answers unpaid (resultStatus 6001, the user
// left the payment) unless a test's own call to approveNextPayment has set a paid outcome for the next payment,
// which then answers 9000 with a result naming the order (the order string it was given). Not the vendor's code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean nextPaid;

    public PayTask(Activity activity) {
    }

    /** Stand-in's hook for tests: the next payV2 call (only that one) is paid. */
    public static synchronized void approveNextPayment() {
        nextPaid = true;
    }

    private static synchronized boolean takePaid() {
        boolean paid = nextPaid;
        nextPaid = false;
        return paid;
    }

    /**
     * Returns at once. Alipay's payV2 blocks while its payment screen is open.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (orderInfo != null && takePaid()) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "支付成功");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
