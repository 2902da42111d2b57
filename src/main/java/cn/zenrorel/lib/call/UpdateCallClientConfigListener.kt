/*
 * Callbacks for refreshing the call client config and for signalling pending login.
 */
package cn.zenrorel.lib.call

import android.content.Context

interface UpdateCallClientConfigListener {
    fun onUpdateCallClientConfig(context: Context?)

    fun onWaitingLogin()
}
