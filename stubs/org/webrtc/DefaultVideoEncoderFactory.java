/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglBaseContext, boolean firstFlag, boolean secondFlag) {
    }
}
