/*
 * Wraps one native UDP transport handle from CallWraperBase.AudioTransport or VideoTransport,
 * forwarding each call to a native function with that handle.
 */
package com.dalmedex.xnRtc.CallWraper;

public class WebrtcUdpTransportBase
{
    private long nativeHandle;

    public WebrtcUdpTransportBase(long handle)
    {
        nativeHandle = handle;
    }

    /**
     * Ports travel as Java short, which is signed: port 50000 is passed as (short) 50000, which is
     * -15536, and a returned port should be read as port & 0xFFFF.
     */
    public boolean SetRemoteIPHostPort(String ipHost, short port)
    {
        return nativeSetRemoteIPHostPort(nativeHandle, ipHost, port);
    }

    public short GetLocalHostPort()
    {
        return nativeGetLocalHostPort(nativeHandle);
    }

    public void SetDalmedexTransport(boolean sse)
    {
        nativeSetDalmedexTransport(nativeHandle, sse);
    }

    public void AudioPayload(int payloadType)
    {
        nativeAudioPayload(nativeHandle, payloadType);
    }

    public native boolean nativeSetRemoteIPHostPort(long nativeHandle, String ip, short port);
    public native short nativeGetLocalHostPort(long nativeHandle);
    public native void nativeSetDalmedexTransport(long nativeHandle, boolean sse);
    public native void nativeAudioPayload(long nativeHandle, int payloadType);
}
