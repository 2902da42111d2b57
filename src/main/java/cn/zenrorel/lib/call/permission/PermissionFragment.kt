/*
 * A headless fragment runs a permission request for an activity and returns the outcome through
 * OnPermissionResult. requestPermission stores the callback in a companion field and adds the
 * fragment; once the activity is created, PermissionUtils starts the request, and the result comes
 * back in onActivityResult under request code 199. After 500 ms the permission is rechecked, the
 * callback is called once and cleared, and the fragment removes itself.
 */
package cn.zenrorel.lib.call.permission

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * 无界面的Fragment
 */
internal class PermissionFragment : Fragment() {

    companion object {

        /**
         * Shared by all instances, so only one request can be pending; a second call overwrites
         * the first callback.
         */
        private var onPermissionResult: OnPermissionResult? = null

        fun requestPermission(activity: Activity, onPermissionResult: OnPermissionResult) {
            this.onPermissionResult = onPermissionResult
            activity.fragmentManager
                .beginTransaction()
                .add(PermissionFragment(), activity.localClassName)
                .commitAllowingStateLoss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Started here because the fragment is attached to its activity by this point.
        PermissionUtils.requestPermission(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Other request codes are ignored, leaving the fragment attached and the callback
            // uncalled.
            199 -> {
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        // If the activity is gone when the delay ends, neither the callback nor
                        // the removal runs.
                        activity?.also {
                            val isOpen = PermissionUtils.checkPermission(it)
                            onPermissionResult?.permissionResult(isOpen)
                            onPermissionResult = null
                            fragmentManager
                                .beginTransaction()
                                .remove(this)
                                .commitAllowingStateLoss()
                        }
                    }, 500)
            }
        }
    }
}
