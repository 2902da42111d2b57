/*
 * Static helpers shared by the call screens and CallManager. They cover per-thread cached date
 * formatting, call-duration text, dp to pixel and window size queries, thin wrappers over the
 * blankj toast, app and permission utilities, gender-based avatar setup, and phone masking that
 * Customer.getDisplayName relies on. Apart from the thread-local format cache, the helpers keep no
 * state.
 */
package cn.zenrorel.lib.call;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.zenrorel.lib.call.api.CallImageLoader;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class CallUtils {

    /**
     * Millisecond units, used by getFriendlyTime to split durations.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;

    private CallUtils() {
    }

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own map of pattern to
     * format instead of sharing one instance.
     */
    private static final ThreadLocal<Map<String, SimpleDateFormat>> SDF_THREAD_LOCAL = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        @Override
        protected Map<String, SimpleDateFormat> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * Builds each pattern once per thread and reuses it afterwards. The format uses the default
     * locale, and dateFormat formats in the default time zone.
     */
    public static SimpleDateFormat getSafeDateFormat(String pattern) {
        Map<String, SimpleDateFormat> sdfMap = SDF_THREAD_LOCAL.get();
        SimpleDateFormat simpleDateFormat = sdfMap.get(pattern);
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat(pattern);
            sdfMap.put(pattern, simpleDateFormat);
        }
        return simpleDateFormat;
    }

    public static String dateFormat(long timeInMillis) {
        return dateFormat(timeInMillis, DEFAULT_PATTERN);
    }

    public static String dateFormat(long timeInMillis, String pattern) {
        SimpleDateFormat sdf = getSafeDateFormat(pattern);
        return sdf.format(new Date(timeInMillis));
    }

    /**
     * Example: 3,725,000 ms gives 3725 seconds, which is over an hour, so the result is 01:02:05.
     * Exactly 3,600,000 ms takes the short branch and gives 60:00.
     */
    public static String getFriendlyTime(long timeInMillis) {
        // Only values strictly above one hour (3,600,000 ms) get the hours field; one hour or less
        // is shown as minutes and seconds. A duration, so no time zone applies.
        long seconds = timeInMillis / SECOND;
        return timeInMillis > HOUR ? String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * dp转px
     */
    public static int dp2px(float dpValue) {
        // Uses the system display density rather than an activity's; adding 0.5 before the cast
        // rounds to nearest, so 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * window下的分辨率
     */
    public static int getScreenWidth(Context context) {
        // Returns -1 when no WindowManager is available. From API 17 on, getRealSize includes the
        // system bars, so this can exceed getAppScreenWidth.
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (windowManager == null)
            return -1;
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealSize(point);
        } else {
            windowManager.getDefaultDisplay().getSize(point);
        }
        return point.x;
    }

    /**
     * app下的分辨率
     */
    public static int getAppScreenWidth(Context context) {
        // getSize reports the area available to the app, which excludes system decorations, unlike
        // getScreenWidth.
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (windowManager == null)
            return -1;
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point.x;
    }

    public static int getAppScreenHeight(Context context) {
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (windowManager == null)
            return -1;
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point.y;
    }

    public static void toast(String msg) {
        ToastUtils.showShort(msg);
    }

    public static boolean isAppForeground() {
        return AppUtils.isAppForeground();
    }

    public static void launchAppDetailsSettings() {
        AppUtils.launchAppDetailsSettings();
    }

    public static boolean canDrawOverlays() {
        // Below API 23 the overlay permission is granted at install time, so true is returned
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.isGrantedDrawOverlays();
    }

    /**
     * 更新头像
     */
    public static void updateAvatar(Context context, AvatarView avatarView, Customer customer, int borderWidth) {
        // Delegates with an empty auth value for the image loader.
        updateAvatar(context, avatarView, customer, borderWidth, "");
    }

    /**
     * 更新头像
     */
    public static void updateAvatar(Context context, AvatarView avatarView, Customer customer, int borderWidth, String auth) {
        // A null customer counts as an unknown gender with no URL, so the default avatar and grey
        // border are used.
        String gender = customer != null ? customer.gender : "";
        String avatarUrl = customer != null ? customer.avatarUrl : "";
        int avatarRes = R.drawable.call_ic_avatar_default;
        int borderStart = Const.AVATAR_DEFAULT_BORDER_START;
        int borderEnd = Const.AVATAR_DEFAULT_BORDER_END;
        if ("M".equals(gender)) {
            avatarRes = R.drawable.call_ic_avatar_man;
            borderStart = Const.AVATAR_MAN_BORDER_START;
            borderEnd = Const.AVATAR_MAN_BORDER_END;
        } else if ("F".equals(gender)) {
            avatarRes = R.drawable.call_ic_avatar_woman;
            borderStart = Const.AVATAR_WOMAN_BORDER_START;
            borderEnd = Const.AVATAR_WOMAN_BORDER_END;
        }
        // borderWidth is in dp and is converted here.
        avatarView.setBorderWidth(dp2px(borderWidth));
        avatarView.setBorderColor(borderStart, borderEnd);
        // With no URL, the local drawable is set directly; otherwise the loader also receives the
        // gender-based drawable resource.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageResource(avatarRes);
        } else {
            CallImageLoader.get().load(context, auth, avatarUrl, avatarRes, avatarView);
        }
    }

    /**
     * 号码长度大于8位时隐藏第4到7位
     */
    public static String getHiddenPhone(String phone) {
        // Example: 12345678901 becomes 123****8901. The substring starting at index 7 keeps the
        // digits after the fourth asterisk, so the masked result keeps the original length, and
        // numbers of 8 digits or fewer are returned unchanged.
        if (TextUtils.isEmpty(phone)) {
            return phone;
        } else if (phone.length() > 8) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        } else {
            return phone;
        }
    }

    //获取AndroidID
    public static String getAndroidID() {
        // Returns blankj's unique device id, not the raw Settings.Secure Android id.
        return DeviceUtils.getUniqueDeviceId();
    }
}
