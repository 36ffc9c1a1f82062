/* Stand-in for the WebRTC stack (org.webrtc), whose AAR needs Android native code: only what SelfWebRtcActivity calls. */
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * A peer connection that negotiates with itself: createOffer answers an SDP built from what was
 * added (a video section per transceiver offering the decoder factory's codecs with RTX, and the data
 * channel's section), a local candidate follows the local description, and a remote answer connects
 * it: CONNECTED, the data channels OPEN, a remote video track added. Callbacks run on one signaling
 * thread, as in the real stack.
 */
public class PeerConnection {

    /** ICE servers are not contacted: the stand-in's only candidate is a local host one. */
    public static class IceServer {
        /**
         * The URI is dropped here, unlike the real builder, which keeps it for the ICE agent to
         * contact.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum TcpCandidatePolicy { DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER }

    public enum IceConnectionState { CONNECTED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTED, CLOSED }

    /** Taken as set; the stand-in's negotiation does not depend on it. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private final Observer observer;
    private final VideoDecoderFactory decoderFactory;
    private final ExecutorService signalingThread;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private SessionDescription localDescription;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer, VideoDecoderFactory decoderFactory, ExecutorService signalingThread) {
        this.observer = observer;
        this.decoderFactory = decoderFactory;
        this.signalingThread = signalingThread;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = buildOffer();
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signalingThread.execute(() -> {
            // Only an ANSWER after a local offer is accepted, and its SDP is never read: a video
            // track is reported for every video transceiver whatever the answer holds. The real
            // stack also takes a remote offer and applies what the answer contains.
            if (localDescription == null || description.type != SessionDescription.Type.ANSWER) {
                sdpObserver.onSetFailure("stand-in takes an answer after its own offer only");
                return;
            }
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.STABLE);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            state = PeerConnectionState.CONNECTED;
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
            for (DataChannel channel : dataChannels) {
                channel.setState(DataChannel.State.OPEN);
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[0]);
                }
            }
        });
    }

    /**
     * The candidate is only logged and true is always returned. The real stack hands it to the ICE
     * agent and returns false when it cannot be added.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        Log.d(DataChannel.TAG, "remote candidate mid=" + candidate.sdpMid + " " + candidate.sdp);
        return true;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // Stats are always an empty array here, where the real stack reports measured values.
        signalingThread.execute(() -> statsObserver.onComplete(new StatsReport[0]));
        return true;
    }

    public void close() {
        if (state == PeerConnectionState.CLOSED) {
            return;
        }
        state = PeerConnectionState.CLOSED;
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.CLOSED);
        }
    }

    public void dispose() {
        close();
    }

    /**
     * The offer holds only m-lines, mids, direction, rtcp-mux and codec lines, built without
     * regard to the constraints. Unlike a real offer, it carries no ICE credentials, DTLS
     * fingerprint or BUNDLE group.
     */
    private String buildOffer() {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(System.identityHashCode(this)).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        int mid = 0;
        int payloadType = 96;
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                continue;
            }
            StringBuilder types = new StringBuilder();
            StringBuilder attributes = new StringBuilder();
            for (VideoCodecInfo codec : decoderFactory.getSupportedCodecs()) {
                int rtx = payloadType + 1;
                types.append(' ').append(payloadType).append(' ').append(rtx);
                attributes.append("a=rtpmap:").append(payloadType).append(' ').append(codec.name).append("/90000\r\n");
                if (!codec.params.isEmpty()) {
                    StringBuilder fmtp = new StringBuilder();
                    for (String key : new java.util.TreeSet<>(codec.params.keySet())) {
                        fmtp.append(fmtp.length() == 0 ? "" : ";").append(key).append('=').append(codec.params.get(key));
                    }
                    attributes.append("a=fmtp:").append(payloadType).append(' ').append(fmtp).append("\r\n");
                }
                attributes.append("a=rtcp-fb:").append(payloadType).append(" nack\r\n")
                        .append("a=rtpmap:").append(rtx).append(" rtx/90000\r\n")
                        .append("a=fmtp:").append(rtx).append(" apt=").append(payloadType).append("\r\n");
                payloadType += 2;
            }
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF").append(types).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=").append(transceiver.direction.name().toLowerCase(java.util.Locale.ROOT).replace("_", "")).append("\r\n")
                    .append("a=rtcp-mux\r\n")
                    .append(attributes);
        }
        if (!dataChannels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid).append("\r\n")
                    .append("a=sctp-port:5000\r\n");
        }
        return sdp.toString();
    }
}
