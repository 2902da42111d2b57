/*
 * Checks and requests the permission to draw over other apps. The check passes at once below
 * Android 6.0. Otherwise requestPermission hands the request to PermissionFragment, and the
 * Fragment overload opens this app's overlay settings page.
 */
package cn.zenrorel.lib.call.permission

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * 悬浮窗权限工具
 */
object PermissionUtils {

    /**
     * 是否允许显示悬浮窗
     */
    @JvmStatic
    fun checkPermission(context: Context): Boolean {
        // canDrawOverlays exists only from API 23, so the version test comes first and
        // short-circuits on older systems.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    /**
     * 已允许时直接回调，否则经无界面的Fragment去设置页申请
     */
    @JvmStatic
    fun requestPermission(activity: Activity, onPermissionResult: OnPermissionResult) {
        if (checkPermission(activity)) {
            onPermissionResult.permissionResult(true)
        } else {
            PermissionFragment.requestPermission(activity, onPermissionResult)
        }
    }

    /**
     * 打开本应用的悬浮窗设置页，结果回到 [PermissionFragment.onActivityResult]
     */
    @JvmStatic
    fun requestPermission(fragment: Fragment) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + fragment.activity.packageName)
        )
        // The result comes back to the fragment under request code 199.
        fragment.startActivityForResult(intent, 199)
    }
}
