/*
 * Wraps a pjsua2 call so that state changes reach an optional listener and a call that reaches the
 * disconnected state is removed from its owning account. When media state changes, each active or
 * remotely held audio stream is routed to the endpoint's playback device and, unless muted
 * locally, fed from the capture device. Mute lives in a local flag that toggleMute flips through
 * setMute, which connects or disconnects capture on active audio streams. Exceptions from the
 * native layer are logged and swallowed, not rethrown.
 */
package com.zenrorel.pjsip

import android.util.Log
import org.pjsip.pjsua2.AudioMedia
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallInfo
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsua_call_media_status

/**
 * callId defaults to -1 and is passed straight to Call, together with the account.
 */
class EkyCall internal constructor(
    private val endpoint: Endpoint,
    private val acc: EkySipAccount,
    callId: Int = -1,
    private val listener: EkyCallListener? = null
) : Call(acc, callId) {

    companion object {
        private const val TAG = "EkyCallTag"
    }

    /**
     * Read by onCallMediaState, so a renegotiation does not reconnect a microphone the user has
     * muted.
     */
    private var localMute = false

    override fun onCallState(prm: OnCallStateParam) {
        super.onCallState(prm)
        // The listener is notified before getInfo runs, so it still hears about the state change
        // if getInfo throws.
        listener?.onCallState(this)
        try {
            val ci: CallInfo = getInfo()
            if (ci.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Drops the account's reference to this call by its id once the call has ended.
                acc.removeCall(id)
                Log.d("zzz", "lastReason = ${info.lastReason}")
            }
        } catch (e: Exception) {
            //log call state error
            Log.d(TAG, "onCallState::  ${e.message}")
        }
    }

    override fun onCallMediaState(prm: OnCallMediaStateParam) {
        super.onCallMediaState(prm)
        Log.d("zzz", "====onCallMediaState====")
        val callInfo: CallInfo
        try {
            callInfo = getInfo()
        } catch (e: Exception) {
            Log.d(TAG, "EkyCall::  ${e.message}")
            return
        }

        callInfo.media.forEachIndexed { index, callMediaInfo ->
            if (callMediaInfo.type == pjmedia_type.PJMEDIA_TYPE_AUDIO
                && (callMediaInfo.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || callMediaInfo.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)
            ) {
                // Failures are caught per stream, so one bad stream does not stop the others from
                // being connected.
                try {
                    val media = getAudioMedia(index)
                    // A muted call keeps its microphone cut when the media is negotiated again.
                    if (!localMute) endpoint.audDevManager().captureDevMedia.startTransmit(media)
                    media.startTransmit(endpoint.audDevManager().playbackDevMedia)
                    Log.d("zzz", "====onCallMediaState=====startTransmit====")
                } catch (e: Exception) {
                    Log.d(TAG, "error---------> ${e.message}")
                }
            }
        }
    }

    /**
     * Function to hangUp call
     * */
    fun hangUp() {
        // The Decline status code goes into the hangup parameters.
        val prm = CallOpParam().apply {
            statusCode = pjsip_status_code.PJSIP_SC_DECLINE
        }
        try {
            hangup(prm)
        } catch (e: Exception) {
            //log error -> Failed to hangUp call
            Log.d(TAG, "Failed to hangUp call :: ${e.message}")
        }
    }

    private fun setMute(mute: Boolean) {
        // Asking for the state already held does nothing.
        if (localMute == mute) return
        val callInfo: CallInfo
        try {
            callInfo = getInfo()
        } catch (e: Exception) {
            Log.d(TAG, "setMute: error while getting call info", e)
            return
        }

        callInfo.media.forEachIndexed { index, callMediaInfo ->
            val media = getMedia(index)
            // Unlike onCallMediaState, only ACTIVE streams count here, so a remotely held stream
            // is not touched.
            if (callMediaInfo.type == pjmedia_type.PJMEDIA_TYPE_AUDIO && media != null && callMediaInfo.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                val audioMedia = AudioMedia.typecastFromMedia(media)
                try {
                    if (mute) {
                        endpoint.audDevManager().captureDevMedia.stopTransmit(audioMedia)
                    } else {
                        endpoint.audDevManager().captureDevMedia.startTransmit(audioMedia)
                    }
                    // The flag changes only after a connect or disconnect succeeds, so with no
                    // active audio stream toggleMute leaves it unchanged.
                    localMute = mute
                } catch (e: Exception) {
                    Log.d(TAG, "setMute: error while connecting audio media to sound device", e)
                }
            }
        }
    }

    fun isLocalMute() = localMute

    fun toggleMute() {
        setMute(!localMute)
    }
}
