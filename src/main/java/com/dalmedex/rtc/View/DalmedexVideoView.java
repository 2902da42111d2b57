/*
 * Renders one video track from a Room, local or remote, and holds at most one bound track; unbind
 * must run before another bind succeeds.
 */
package com.dalmedex.rtc.View;

import android.content.Context;

import com.dalmedex.rtc.Room;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class DalmedexVideoView extends SurfaceViewRenderer {
    private Room mRoom;
    private VideoTrack m_VideoTrack;
    public DalmedexVideoView(Context context, Room room) {
        super(context);
        mRoom = room;
    }

    public boolean bindRemote(String publishSid){
        if (m_VideoTrack != null)
            return false;
        m_VideoTrack = mRoom.setupRemoteVideo(publishSid, this);
        return true;
    }

    public boolean bindLocal(){
        if (m_VideoTrack != null)
            return false;
        m_VideoTrack = mRoom.setupLocalVideo(this);
        return true;
    }

    public void unbind(){
        if (m_VideoTrack == null)
            return;
        // Detaches this view as a sink so frames stop arriving, and clearing the field lets a
        // later bind succeed.
        m_VideoTrack.removeSink(this);
        m_VideoTrack = null;
    }
}
