/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

/** Stands for the EGL context that renderers and codecs share; nothing is drawn. */
public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
