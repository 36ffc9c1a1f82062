/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

/** A decoded frame; the stand-in decodes nothing, so none is made. */
public abstract class VideoFrame {
    public abstract int getRotatedWidth();

    public abstract int getRotatedHeight();
}
