// Stands in for the Alipay SDK's PayTask (a billing service): every payment answers unpaid (resultStatus 6001); only test code may set paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** False in every run: pay answers unpaid. Only test code sets it true, to have pay answer paid (9000). */
    public static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** The answer in the SDK's form: resultStatus={..};memo={..};result={..}. */
    public String pay(String payInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={payment cancelled};result={}";
    }
}
