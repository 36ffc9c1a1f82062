/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

public class MediaStreamTrack {

    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO
    }

    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
