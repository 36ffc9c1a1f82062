/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

/** Offers VP8 and H.264 (constrained baseline 42e01f, packetization mode 1). */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglBaseContext) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Map<String, String> h264 = new HashMap<>();
        h264.put("level-asymmetry-allowed", "1");
        h264.put("packetization-mode", "1");
        h264.put("profile-level-id", "42e01f");
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8", new HashMap<>()),
            new VideoCodecInfo("H264", h264)
        };
    }
}
