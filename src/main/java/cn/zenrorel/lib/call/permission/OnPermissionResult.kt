package cn.zenrorel.lib.call.permission

/**
 * 权限回调
 * @param isOpen 权限是否开启，true：允许，false：不允许
 */
interface OnPermissionResult {
    /**
     * Called once per request; the fragment then clears its callback.
     */
    fun permissionResult(isOpen: Boolean)
}
