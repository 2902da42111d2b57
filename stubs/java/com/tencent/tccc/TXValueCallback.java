// Stand-in for the cloud-call SDK (a cloud telephony and sign-in service): result of an operation with a value.
package com.tencent.tccc;

public abstract class TXValueCallback<T> {
    public abstract void onSuccess(T value);

    public abstract void onError(int code, String message);
}
