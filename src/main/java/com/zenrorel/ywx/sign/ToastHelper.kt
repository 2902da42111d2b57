/*
 * Shows a short toast from any thread, and silently skips a null activity or an empty message.
 */
package com.zenrorel.ywx.sign

import android.app.Activity
import android.os.Looper
import android.widget.Toast

object ToastHelper {

    @JvmStatic
    fun toast(context: Activity?, message: String?) {
        if (message.isNullOrEmpty()) {
            return
        }
        context ?: return
        // Off the main thread, the toast is posted through the activity's UI thread instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            context.runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
