// Stand-in for the cloud-call SDK (a cloud telephony and sign-in service): parameter and result types.
package com.tencent.tccc;

public final class TCCCTypeDef {
    public enum TCCCLoginType { Agent }

    public enum TCCCSessionDirection { CallIn, CallOut }

    public static class TCCCLoginParams {
        public String userId;
        public long sdkAppId;
        public String token;
        public TCCCLoginType type;
    }

    public static class TCCCLoginInfo {
        public String userId;
    }

    public static class TCCCStartCallParams {
        public String to;
        public String remark;
        public String uui;
    }

    public static class ITCCCSessionInfo {
        public String sessionId;
        public TCCCSessionDirection sessionDirection;
        public String fromUserId;
        public String toUserId;
    }
}
