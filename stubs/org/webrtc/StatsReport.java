/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

public class StatsReport {

    public static class Value {
        public String name;
        public String value;
    }

    public String type;
    public Value[] values;
}
