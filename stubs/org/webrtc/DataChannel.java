/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A data channel; it opens when its peer connection connects and logs what it is sent. */
public class DataChannel {

    public static final String TAG = "WebRtcStandIn";

    public static class Init {
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSED
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Nothing is transmitted: an open channel only logs the payload (text as UTF-8, binary as its
     * byte count), and no onMessage arrives. The real channel carries data both ways.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer copy = buffer.data.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        Log.d(TAG, "datachannel " + label + " send " + (buffer.binary ? bytes.length + " bytes" : new String(bytes, StandardCharsets.UTF_8)));
        return true;
    }

    public void dispose() {
        setState(State.CLOSED);
    }

    void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
