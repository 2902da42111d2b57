/*
 * Holds the state of the one call in progress in a single static instance: obtain() resets every
 * field and returns it for a new call, and current() returns the same object untouched. callOut
 * and callIn set the direction and party, and updateCallState keeps the state before the latest
 * change, so the class can tell what a call was just before it ended. All fields are plain and
 * unsynchronized, and callers read and write the public ones directly.
 */
package cn.zenrorel.lib.call;

import android.text.TextUtils;

import java.util.List;

public class CallInfo {
    /**
     * The only instance; references kept from an earlier obtain() or current() see the reset made
     * by the next obtain().
     */
    private static final CallInfo sCallInfo = new CallInfo();

    public boolean callOut = true;//是否是外呼
    public String callId = null;
    public String caller = null;
    public String callee = null;
    public String calleeReal = null;//被叫真实号码
    public long startTime = 0L;
    public long duration = 0L;
    private CallState callState = CallState.RING;
    /**
     * Null until the first updateCallState, so isCallEstablished is false for a call that has
     * never changed state.
     */
    private CallState preCallState = null;
    public boolean isReleasedByMyself = false;
    public boolean isMute = false;
    public boolean isSpeakerphoneOn = false;

    public Customer customer = null;
    public List<Customer> customers = null;

    void callOut(String phone) {
        callOut = true;
        callee = phone;
    }

    void callIn(String caller, String callId) {
        callOut = false;
        this.caller = caller;
        this.callId = callId;
    }

    void updateCallState(CallState callState) {
        // Shifts the current state into preCallState. Example: RING, then CALL_ESTABLISHED, then
        // CALL_RELEASED leaves preCallState at CALL_ESTABLISHED, so isCallEstablished is true
        // while isEstablished is false.
        preCallState = this.callState;
        this.callState = callState;
    }

    void toggleMute() {
        isMute = !isMute;
    }

    void toggleSpeakerphoneOn() {
        isSpeakerphoneOn = !isSpeakerphoneOn;
    }

    /**
     * Tests the previous state, not the current one, so it answers whether the call was connected
     * just before its latest transition.
     */
    public boolean isCallEstablished() {
        return preCallState == CallState.CALL_ESTABLISHED;
    }

    public boolean isRing() {
        return callState == CallState.RING;
    }

    public boolean isEstablished() {
        return callState == CallState.CALL_ESTABLISHED;
    }

    public boolean isReleased() {
        return callState == CallState.CALL_RELEASED;
    }

    public boolean isCallError() {
        return callState == CallState.CALL_ERROR;
    }

    public boolean isEnd() {
        return isReleased() || isCallError();
    }

    public CallState getCallState() {
        return callState;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so after obtain() isCurrent(null) is true.
     */
    public boolean isCurrent(String callId) {
        return TextUtils.equals(this.callId, callId);
    }

    /**
     * A non-empty customer name wins. Otherwise an outgoing call shows the callee through
     * CallUtils.getHiddenPhone, and an incoming call shows the raw caller, which may be null.
     */
    public String getDisplayName() {
        String name = customer != null ? customer.getDisplayName() : "";
        if (TextUtils.isEmpty(name)) {
            name = callOut ? CallUtils.getHiddenPhone(callee) : caller;
        }
        return name;
    }

    /**
     * Puts every field back to its declared default; a new field must be added here too, or it
     * would carry over from the previous call.
     */
    public static CallInfo obtain() {
        sCallInfo.callOut = true;
        sCallInfo.callId = null;
        sCallInfo.caller = null;
        sCallInfo.callee = null;
        sCallInfo.calleeReal = null;
        sCallInfo.startTime = 0L;
        sCallInfo.duration = 0L;
        sCallInfo.callState = CallState.RING;
        sCallInfo.preCallState = null;
        sCallInfo.isReleasedByMyself = false;
        sCallInfo.isMute = false;
        sCallInfo.isSpeakerphoneOn = false;
        sCallInfo.customer = null;
        sCallInfo.customers = null;

        return sCallInfo;
    }

    public static CallInfo current() {
        return sCallInfo;
    }

    public enum CallState {
        RING, CALL_ERROR, CALL_ESTABLISHED, CALL_RELEASED
    }
}
