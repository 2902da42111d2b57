// Stand-in for the cloud-call SDK (a cloud telephony and sign-in service): result of an operation without a value.
package com.tencent.tccc;

public interface TXCallback {
    void onSuccess();

    void onError(int code, String message);
}
