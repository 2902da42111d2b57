/*
 * Shared constants: the extra keys and action values for launching CallPlugin, the call-type
 * strings that CallManager.startLogin switches on, and the avatar border gradient colors that
 * CallUtils.updateAvatar picks by gender.
 */
package cn.zenrorel.lib.call;

import android.graphics.Color;

/**
 * 常量类
 */

public final class Const {

    /**
     * Private constructor, so the class holds constants only.
     */
    private Const() {
    }

    // 跳转到 CallPlugin 传递参数 KEY 值
    //启动类型
    public static final String KEY_ACTION = "action";
    //登录状态
    public static final String KEY_REENTRY = "reentry";
    //服务器地址
    public static final String KEY_SERVER_URL = "serverUrl";
    // 账号
    public static final String KEY_ACCOUNT = "account";
    // 密码
    public static final String KEY_PASSWORD = "password";
    //call类型
    public static final String KEY_CALL_TYPE = "callType";
    //端口号
    public static final String KEY_PORT = "port";

    // KEY_ACTION 取值
    //登陆
    public static final String ACTION_LOGIN = "login";
    //拨号加登陆
    public static final String ACTION_OUTGOING_CALL = "outgoingCall";
    //放大
    public static final String ACTION_ZOOM_IN = "zoomIn";


    //腾讯 callType
    public static final String CALL_TYPE_IS_TENCENT = "tencent";
    //摩雀云 callType
    public static final String CALL_TYPE_IS_MO_GU_YUN = "hidcc";


    /**
     * The colors are parsed once, when the class loads. Each START/END pair goes to
     * AvatarView.setBorderColor, and the default pair covers a missing or unknown gender.
     */
    public static final int AVATAR_DEFAULT_BORDER_START = Color.parseColor("#BFBFBF");
    public static final int AVATAR_DEFAULT_BORDER_END = Color.parseColor("#BFBFBF");
    public static final int AVATAR_MAN_BORDER_START = Color.parseColor("#3D8AE4");
    public static final int AVATAR_MAN_BORDER_END = Color.parseColor("#5FCAED");
    public static final int AVATAR_WOMAN_BORDER_START = Color.parseColor("#FF55B8");
    public static final int AVATAR_WOMAN_BORDER_END = Color.parseColor("#FF8787");
}
