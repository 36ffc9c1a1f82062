/*
 * Shows a remote screen received over WebRTC and sends touch, key and rotate input back over a
 * data channel. onCreate reads signal_url, builds the peer connection factory, binds a
 * SurfaceViewRenderer and opens a signaling WebSocket. When the socket opens, ensurePeerConnection
 * makes a receive-only video transceiver and a control channel, and an offer with the preferred
 * codec moved first is sent. Answers and ICE candidates from the socket go to that one connection,
 * and video_config messages from either path set the remote size, lock screen orientation and
 * resize the renderer. Input travels as sequenced JSON controls, sent only while the channel is
 * open.
 */
package io.dcloud.uniplugin

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.hjq.gson.factory.GsonFactory

import io.dcloud.uniplugin.bean.SimulationBean

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import org.webrtc.StatsReport
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

import uni.dcloud.io.uniplugin_module.R

class SelfWebRtcActivity : AppCompatActivity() {

    /**
     * WebSocket address used for signaling, taken from the signal_url intent extra; a blank value
     * ends the activity in onCreate before any view or WebRTC setup happens.
     */
    private var signalUrl: String = ""
    private var rootContainer: LinearLayout? = null
    private var videoHostContainer: FrameLayout? = null
    private var videoContainer: FrameLayout? = null
    private var controlsContainer: LinearLayout? = null
    private var tvStatus: TextView? = null
    private var renderer: SurfaceViewRenderer? = null
    /**
     * Latest status string, kept so that bindViews can show it when updateStatusText ran before
     * the TextView was found.
     */
    private var lastStatusText: String = ""

    /**
     * A read timeout of 0 and a ping interval of 0 turn both off, so the signaling socket stays
     * open without traffic for as long as it is not closed; connecting still gives up after 10
     * seconds.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(0, TimeUnit.MILLISECONDS)
            .build()
    }
    private var ws: WebSocket? = null

    /**
     * Shared EGL context: the encoder factory, the decoder factory and the renderer all use its
     * eglBaseContext, so onDestroy releases it only after the renderer.
     */
    private val eglBase by lazy { EglBase.create() }
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null

    /**
     * Remote screen size in pixels, replaced by video_config messages; the 1080x1920 defaults give
     * a portrait layout until the first config arrives.
     */
    private var remoteWidth: Int = 1080
    private var remoteHeight: Int = 1920
    /**
     * Stays ORIENTATION_UNKNOWN until handleControlMessage sets it, after which
     * resolveRemoteOrientation uses it instead of comparing width and height.
     */
    private var remoteOrientationHint: Int = ORIENTATION_UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // orEmpty turns a missing extra into an empty string, so the blank check below covers both
        // a missing and an empty value.
        signalUrl = intent.getStringExtra("signal_url").orEmpty()
        logStep("onCreate signalUrl=$signalUrl")
        if (signalUrl.isBlank()) {
            Log.e(TAG, "missing signal_url")
            Toast.makeText(this, "signal_url is empty", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The layout must be inflated before bindViews looks up views, and initPeerFactory must
        // run before connectSignal, because the socket's onOpen calls ensurePeerConnection, which
        // reports "peer factory unavailable" while the factory is still null.
        try {
            logStep("setContentView")
            setContentView(R.layout.activity_scrcpy_ws)
            logStep("initPeerFactory")
            initPeerFactory()
            logStep("bindViews")
            bindViews()
            logStep("connectSignal")
            connectSignal()
        } catch (throwable: Throwable) {
            Log.e(TAG, "init self webrtc failed", throwable)
            Toast.makeText(this, "WebRTC init failed: ${throwable.message}", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The renderer sink is removed and the channel disposed before the peer connection is
        // closed and disposed; each step sits in runCatching so one failure does not stop the rest
        // of the teardown.
        runCatching {
            renderer?.let { attachedVideoTrack?.removeSink(it) }
            attachedVideoTrack = null
            controlChannel?.dispose()
        }
        controlChannel = null
        runCatching { peerConnection?.close() }
        runCatching { peerConnection?.dispose() }
        peerConnection = null
        // Removes every pending stats tick from the main handler before the connection's factory
        // goes away.
        stopStatsLogging()
        // The factory is disposed after the peer connection it created, and the renderer is
        // released before eglBase, whose context it was initialized with.
        runCatching { peerConnectionFactory?.dispose() }
        peerConnectionFactory = null
        runCatching { renderer?.release() }
        renderer = null
        runCatching { eglBase.release() }
        // Close code 1000 is the WebSocket protocol's normal closure.
        runCatching { ws?.close(1000, "bye") }
        ws = null
        // Reading client here creates it if it was never used; shutting down its dispatcher
        // executor stops further asynchronous calls on it.
        client.dispatcher.executorService.shutdown()
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the work until after the current message; rootContainer is null when
        // onCreate ended early, and then nothing runs. updateVideoLayout retries on its own if the
        // container has no size yet.
        rootContainer?.post {
            applyRequestedOrientation()
            updateControlsLayout()
            updateVideoLayout()
        }
    }

    /**
     * Called when the activity is kept across a configuration change; the layouts are recomputed
     * on the next message so that they read the new configuration and view sizes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rootContainer?.post {
            updateControlsLayout()
            updateVideoLayout()
        }
    }

    private fun bindViews() {
        logStep("bindViews:start")
        rootContainer = findViewById(R.id.root_container)
        videoHostContainer = findViewById(R.id.video_host_container)
        videoContainer = findViewById(R.id.video_container)
        controlsContainer = findViewById(R.id.controls_container)
        // A status that arrived before this view existed is shown now.
        tvStatus = findViewById<TextView>(R.id.tv_status).also { view ->
            if (lastStatusText.isNotEmpty()) {
                view.text = lastStatusText
            }
        }
        // Done after the lookups above because it edits the layout params of the host, video
        // container and status views.
        normalizeHostLayoutParams()
        logStep("bindViews:normalizeHostLayoutParams")

        // The layout's TextureView is hidden; video is drawn by the SurfaceViewRenderer added
        // below instead.
        findViewById<TextureView>(R.id.tv_texture).apply {
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        // Without this container there is nowhere to put the renderer, so setup throws and
        // onCreate's catch closes the activity.
        val container = videoContainer ?: throw IllegalStateException("video_container missing")
        renderer = SurfaceViewRenderer(this).also { surfaceRenderer ->
            logStep("bindViews:renderer.init")
            // The null second argument passes no renderer events observer.
            surfaceRenderer.init(eglBase.eglBaseContext, null)
            surfaceRenderer.setEnableHardwareScaler(true)
            surfaceRenderer.setMirror(false)
            // Aspect-fit keeps the whole remote frame visible; updateVideoLayout also sizes the
            // view itself to the remote aspect ratio.
            surfaceRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            surfaceRenderer.setZOrderMediaOverlay(false)
            // Returning true consumes every touch, so the renderer keeps receiving the rest of
            // each gesture, and handleTouch forwards it to the remote side.
            surfaceRenderer.setOnTouchListener { _, event ->
                handleTouch(event)
                true
            }
            // Starts as wrap-content and centered; updateVideoLayout later replaces width and
            // height with exact pixel sizes.
            container.addView(
                surfaceRenderer,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
        logStep("bindViews:renderer.added")

        installWindowInsetsHandling()
        // Posted so the first layout pass can give the containers a size before the renderer is
        // sized.
        videoContainer?.post {
            updateControlsLayout()
            updateVideoLayout()
        }

        // Each button is looked up under either of two id names and skipped when none resolves;
        // back, home and recent-apps are sent as Android key codes in keystroke controls.
        findToolbarButton("btnBack", "btn_back")?.setOnClickListener { sendKeyPress(KeyEvent.KEYCODE_BACK) }
        findToolbarButton("btnHome", "btn_home")?.setOnClickListener { sendKeyPress(KeyEvent.KEYCODE_HOME) }
        findToolbarButton("btnRecent", "btn_recent")?.setOnClickListener { sendKeyPress(KeyEvent.KEYCODE_APP_SWITCH) }
        findToolbarButton("btnRotate", "btn_rotate")?.setOnClickListener { sendRotate() }
        findToolbarButton("btnExit", "btn_exit")?.setOnClickListener { finish() }
    }

    /**
     * Resolves the names in order at runtime with getIdentifier, which returns 0 for an unknown
     * name; the first name that resolves to any id decides the result, even if that view is not in
     * this layout. For example, with no btnBack id but a btn_back id, the second one is used; with
     * neither, null is returned.
     */
    @SuppressLint("DiscouragedApi")
    private fun findToolbarButton(vararg idNames: String): ImageButton? {
        idNames.forEach { name ->
            val id = resources.getIdentifier(name, "id", packageName)
            if (id != 0) {
                return findViewById<ImageButton>(id)
            }
        }
        return null
    }

    /**
     * Gives the video host weight 1 so it takes the space the controls leave in the root
     * LinearLayout, makes the inner container fill the host, and pins the status text top-center
     * 24 dp down. Host params of another type are replaced by zero-size params with weight 1.
     */
    private fun normalizeHostLayoutParams() {
        (videoHostContainer?.layoutParams as? LinearLayout.LayoutParams
            ?: LinearLayout.LayoutParams(0, 0, 1f)).also { params ->
            if (params.weight == 0f) {
                params.weight = 1f
            }
            videoHostContainer?.layoutParams = params
        }
        videoContainer?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        tvStatus?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.TOP
        ).apply {
            topMargin = dpToPx(24)
        }
    }

    /**
     * Process-wide setup that must precede building the factory; the field-trial string from the
     * companion object is passed in here.
     */
    private fun initPeerFactory() {
        logStep("initPeerFactory:start")
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                .setFieldTrials(webrtcFieldTrials)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        logStep("initPeerFactory:fieldTrials=$webrtcFieldTrials")
        // The two true flags switch on optional encoder variants of the default factory; encoder
        // and decoder both use eglBase's context.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val decoderFactory = createVideoDecoderFactory()
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
        logStep("initPeerFactory:done")
    }

    /**
     * Returns the stock decoder factory after logging each codec it supports with its parameters.
     */
    private fun createVideoDecoderFactory(): VideoDecoderFactory {
        val defaultFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        logStep(
            "initPeerFactory:useDefaultDecoderFactory codecs=" +
                defaultFactory.supportedCodecs.joinToString(",") {
                    "${it.name}:${it.params}"
                }
        )
        return defaultFactory
    }

    /**
     * Creates the peer connection once and returns the cached one afterwards, so the offer path
     * and every answer or candidate message share one connection. Returns null after posting a
     * status when the factory is missing or creation fails; a failed creation leaves
     * peerConnection null, so a later call tries again.
     */
    private fun ensurePeerConnection(): PeerConnection? {
        peerConnection?.let { return it }
        logStep("ensurePeerConnection:create")
        val factory = peerConnectionFactory ?: run {
            runOnUiThread { updateStatusText("peer factory unavailable") }
            return null
        }
        // One public STUN server is used for ICE; no TURN server is configured.
        val iceServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )
        // Unified Plan is required for addTransceiver below; bundling on one transport with RTCP
        // mux, UDP-only candidates and a single gathering pass limits ICE work.
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        val pc = factory.createPeerConnection(
            config,
            object : PeerConnection.Observer {
                override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                // Covers a channel opened by the remote side; it replaces the locally created
                // channel as the target of sendDataChannelText and gets the same observer.
                override fun onDataChannel(dataChannel: DataChannel?) {
                    controlChannel = dataChannel
                    dataChannel?.let(::observeControlChannel)
                }

                override fun onRenegotiationNeeded() {}

                // CONNECTED triggers a keyframe request, which still passes through
                // requestKeyFrame's codec check and is stored as pending if the channel is not
                // open yet.
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                    if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                        requestKeyFrame("peer_connected")
                    }
                    // WebRTC calls this observer on its own thread, so the view update goes
                    // through runOnUiThread.
                    runOnUiThread {
                        updateStatusText("webrtc: ${newState}")
                    }
                }

                // Only video tracks are attached; tracks of other kinds are ignored.
                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    val track = receiver?.track()
                    if (track is VideoTrack) {
                        attachRemoteTrack(track)
                    }
                }

                // Each local candidate is sent as soon as it is found, as JSON with the snake_case
                // sdp_mid and sdp_mline_index keys that handleSignalMessage reads back in the same
                // shape.
                override fun onIceCandidate(candidate: IceCandidate) {
                    val payload = JSONObject()
                        .put("type", "candidate")
                        .put("candidate", candidate.sdp)
                        .put("sdp_mid", candidate.sdpMid)
                        .put("sdp_mline_index", candidate.sdpMLineIndex)
                    sendSignal(payload)
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            }
        )
        // Receive-only video: the offer asks the peer for video without sending any.
        pc?.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        )
        // Created before the offer so that the channel is part of the offer's SDP;
        // observeControlChannel watches its state and messages.
        val dataChannel = pc?.createDataChannel("control", DataChannel.Init())
        dataChannel?.let {
            controlChannel = it
            observeControlChannel(it)
        }
        peerConnection = pc
        if (pc == null) {
            runOnUiThread { updateStatusText("create peer connection failed") }
            Log.e(TAG, "createPeerConnection returned null")
        } else {
            logStep("ensurePeerConnection:created")
            // Stats polling starts only when the flag is set, and only for a connection that was
            // created.
            if (ENABLE_WEBRTC_STATS_LOGGING) startStatsLogging(pc, "viewer")
        }
        return pc
    }

    /**
     * Binds the track to the renderer on the UI thread, because onAddTrack arrives on WebRTC's
     * thread. The same track twice is skipped, and a different track first has both sinks removed
     * from its predecessor, so only one stream draws.
     */
    private fun attachRemoteTrack(videoTrack: VideoTrack) {
        logStep("attachRemoteTrack")
        runOnUiThread {
            val surfaceRenderer = renderer ?: return@runOnUiThread
            if (attachedVideoTrack === videoTrack) {
                Log.d(TAG, "self_webrtc viewer track already attached, skip duplicate sink bind")
                return@runOnUiThread
            }
            attachedVideoTrack?.removeSink(loggingVideoSink)
            attachedVideoTrack?.removeSink(surfaceRenderer)
            attachedVideoTrack = videoTrack
            // Resets the counters loggingVideoSink uses, so its first-frame and fps logs measure
            // from this attach.
            remoteTrackAttachedAtMs = System.currentTimeMillis()
            hasLoggedFirstRenderedFrame = false
            lastRenderedFrameLogAtMs = 0L
            sinkFrames = 0
            sinkLastLogAtMs = 0L
            Log.d(TAG, "self_webrtc viewer track attached at=$remoteTrackAttachedAtMs")
            videoTrack.addSink(surfaceRenderer)
            if (ENABLE_VIEWER_DEBUG_SINK) videoTrack.addSink(loggingVideoSink)
            updateStatusText("video attached")
            requestKeyFrame("track_attached")
        }
    }

    /**
     * Opens the signaling WebSocket. This side makes the offer as soon as the socket opens, and
     * every later message goes to handleSignalMessage; OkHttp calls the listener on its own
     * thread, so status updates go through runOnUiThread.
     */
    private fun connectSignal() {
        logStep("connectSignal:start")
        val request = Request.Builder()
            .url(signalUrl)
            .build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                logStep("signal:onOpen code=${response.code}")
                runOnUiThread { updateStatusText("signaling connected") }
                // Without a connection, onOpen stops here and no offer is sent.
                val pc = ensurePeerConnection() ?: return
                runCatching {
                    pc.createOffer(
                        object : SimpleSdpObserver() {
                            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                                logStep("signal:createOfferSuccess")
                                // The codec reordering happens before setLocalDescription, so the
                                // local description and the text sent to the peer are the same
                                // SDP.
                                val offer = preferPreferredVideoCodec(sessionDescription)
                                // SimpleSdpObserver ignores the outcome, and the offer is sent
                                // right after this call without waiting for it.
                                pc.setLocalDescription(SimpleSdpObserver(), offer)
                                val message = JSONObject()
                                    .put("type", "offer")
                                    .put("sdp", offer.description)
                                sendSignal(message)
                            }
                        },
                        MediaConstraints()
                    )
                }.onFailure {
                    Log.e(TAG, "create offer failed", it)
                    runOnUiThread { updateStatusText("create offer failed: ${it.message}") }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not JSON is logged as unknown, and handleSignalMessage then drops
                // it.
                val type = runCatching { JSONObject(text).optString("type") }.getOrNull() ?: "unknown"
                logStep("signal:onMessage type=$type")
                handleSignalMessage(text)
            }

            // Only the status line reports the close; no reconnect is attempted here.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                logStep("signal:onClosed code=$code reason=$reason")
                runOnUiThread { updateStatusText("signaling closed") }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "signal failure", t)
                logStep("signal:onFailure code=${response?.code} message=${t.message}")
                runOnUiThread { updateStatusText("signaling failed: ${t.message}") }
            }
        })
    }

    /**
     * Dispatches signaling JSON by type: an answer becomes the remote description, a candidate is
     * added to ICE, and video_config is handled as if it came over the data channel. Other types
     * and unparsable text are dropped.
     */
    private fun handleSignalMessage(text: String) {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        logStep("handleSignalMessage type=${json.optString("type")}")
        when (json.optString("type")) {
            "answer" -> {
                // ensurePeerConnection normally returns the connection onOpen already made; it
                // only creates one if that earlier step failed.
                val pc = ensurePeerConnection() ?: return
                pc.setRemoteDescription(
                    SimpleSdpObserver(),
                    SessionDescription(
                        SessionDescription.Type.ANSWER,
                        json.optString("sdp")
                    )
                )
            }

            "candidate" -> {
                val pc = ensurePeerConnection() ?: return
                // With org.json, missing keys give 0 from optInt and an empty string from
                // optString, so a candidate without sdp_mline_index targets the first m-line.
                pc.addIceCandidate(
                    IceCandidate(
                        json.optString("sdp_mid"),
                        json.optInt("sdp_mline_index"),
                        json.optString("candidate")
                    )
                )
            }

            "video_config" -> handleControlMessage(text)
        }
    }

    /**
     * Watches either the locally created or the remotely announced channel. When a channel opens,
     * a keyframe request deferred while it was closed is sent once, and text messages are decoded
     * and handed to handleControlMessage.
     */
    private fun observeControlChannel(dataChannel: DataChannel) {
        dataChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}

            override fun onStateChange() {
                if (dataChannel.state() == DataChannel.State.OPEN) {
                    // Cleared before calling requestKeyFrame so the same reason is not replayed on
                    // a later state change.
                    pendingKeyframeReason?.let {
                        pendingKeyframeReason = null
                        requestKeyFrame("pending_$it")
                    }
                }
                runOnUiThread {
                    updateStatusText("data channel: ${dataChannel.state()}")
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary messages are ignored; only text carries control JSON.
                if (buffer.binary) return
                // remaining() counts the bytes from the buffer's position to its limit, so the
                // whole message is copied before being decoded with the platform default charset.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                handleControlMessage(String(bytes))
            }
        })
    }

    /**
     * Applies a video_config message. Width and height keep their current values when absent, and
     * the orientation hint follows the new aspect: 1920x1080 gives landscape, 1080x2400 portrait,
     * and a square counts as landscape. UI work runs on the UI thread because the message may come
     * from the socket or the data channel thread.
     */
    private fun handleControlMessage(message: String) {
        val json = runCatching { JSONObject(message) }.getOrNull() ?: return
        if (json.optString("type") != "video_config") return
        remoteWidth = json.optInt("width", remoteWidth)
        remoteHeight = json.optInt("height", remoteHeight)
        remoteOrientationHint = if (remoteWidth >= remoteHeight) {
            ORIENTATION_LANDSCAPE
        } else {
            ORIENTATION_PORTRAIT
        }
        runOnUiThread {
            applyRequestedOrientation()
            updateVideoLayout()
            // Hides the status overlay once a config arrives; later updateStatusText calls change
            // its text but not its visibility.
            tvStatus?.visibility = View.GONE
        }
        // The reason carries the size, for example video_config_1080x1920.
        requestKeyFrame("video_config_${remoteWidth}x${remoteHeight}")
    }

    /**
     * Asks the sender for a keyframe over the data channel unless the preferred codec is H264, in
     * which case, as with the current constant, it only logs a skip. With no channel or a channel
     * that is not open, only the latest reason is kept for observeControlChannel. Otherwise a
     * request within 1200 ms of the last one is dropped: after one at 4500 ms, one at 5000 ms is
     * not sent.
     */
    private fun requestKeyFrame(reason: String) {
        if (!shouldUseManualKeyFrameRequest()) {
            Log.d(
                TAG,
                "self_webrtc skip keyframe request reason=$reason codec=${PREFERRED_VIDEO_CODEC}"
            )
            return
        }
        val channel = controlChannel ?: run {
            pendingKeyframeReason = reason
            return
        }
        if (channel.state() != DataChannel.State.OPEN) {
            pendingKeyframeReason = reason
            return
        }
        // elapsedRealtime is monotonic, so wall-clock changes cannot break the cooldown.
        val now = SystemClock.elapsedRealtime()
        if (now - lastKeyframeRequestAtMs < KEYFRAME_REQUEST_COOLDOWN_MS) {
            return
        }
        lastKeyframeRequestAtMs = now
        sendDataChannelText(
            JSONObject()
                .put("type", "request_keyframe")
                .put("reason", reason)
                .toString()
        )
        Log.d(TAG, "self_webrtc request keyframe reason=$reason")
    }

    /**
     * Copies each pointer's properties and coordinates, in renderer view pixels, together with the
     * renderer's current width and height, which give the frame those coordinates refer to.
     * event.action keeps the pointer index bits, while actionMasked is used only to decide
     * throttling.
     */
    private fun handleTouch(event: MotionEvent) {
        val surfaceRenderer = renderer ?: return
        // Touches are dropped until the renderer has been laid out with a size.
        if (surfaceRenderer.width <= 0 || surfaceRenderer.height <= 0) return
        val propertiesList = ArrayList<MotionEvent.PointerProperties>()
        val coordinatesList = ArrayList<MotionEvent.PointerCoords>()
        val lastAction = event.actionMasked

        for (i in 0 until event.pointerCount) {
            val pointerProperties = MotionEvent.PointerProperties()
            event.getPointerProperties(i, pointerProperties)
            propertiesList.add(pointerProperties)
            val pointerCoords = MotionEvent.PointerCoords()
            event.getPointerCoords(i, pointerCoords)
            coordinatesList.add(pointerCoords)
        }

        val bean = SimulationBean(
            pointCount = event.pointerCount,
            properties = propertiesList,
            coords = coordinatesList,
            widthPixels = surfaceRenderer.width,
            heightPixels = surfaceRenderer.height,
            action = event.action,
            touchType = "gesture"
        )
        // Only ACTION_MOVE is throttled; down, up and pointer changes are not, so gestures keep
        // their start and end.
        sendControlPayload(
            GsonFactory.getSingletonGson().toJson(bean),
            throttle = lastAction == MotionEvent.ACTION_MOVE,
            debugLabel = "gesture action=$lastAction pointers=${event.pointerCount}"
        )
    }

    /**
     * A key press goes out unthrottled as one keystroke message carrying only the key code.
     */
    private fun sendKeyPress(keyCode: Int) {
        val bean = SimulationBean(keyCode = keyCode, touchType = "keystroke")
        sendControlPayload(
            GsonFactory.getSingletonGson().toJson(bean),
            debugLabel = "keystroke keyCode=$keyCode"
        )
    }

    /**
     * Rotation is a bare rotate message, outside the control envelope and not counted in
     * control_seq.
     */
    private fun sendRotate() {
        sendDataChannelText(JSONObject().put("type", "rotate").toString())
    }

    /**
     * Monotonic time of the last sent control, read only for move throttling.
     */
    private var lastControlSentAtMs: Long = 0L
    /**
     * Increments for each sent control, starting at 1; the pendingRenderControl fields hold the
     * latest one until loggingVideoSink reports the next frame after it.
     */
    private var outboundControlSeq: Long = 0L
    private var pendingRenderControlSeq: Long = 0L
    private var pendingRenderControlSentAtMs: Long = 0L

    /**
     * Wraps a Gson-serialized payload in an envelope with a rising control_seq and a wall-clock
     * send time. With throttle set, a control within 16 ms of the previous one is dropped: after
     * one at 1000 ms, a move at 1010 ms is skipped and one at 1016 ms goes out. The sequence
     * number advances even when the channel is closed and nothing is sent.
     */
    private fun sendControlPayload(
        payload: String,
        throttle: Boolean = false,
        debugLabel: String = "control"
    ) {
        val now = SystemClock.elapsedRealtime()
        if (throttle && now - lastControlSentAtMs < MOVE_CONTROL_THROTTLE_MS) {
            return
        }
        // Every control that passes updates the timestamp, including unthrottled ones, so a move
        // just after a down also waits out the 16 ms.
        lastControlSentAtMs = now
        // Wall-clock milliseconds, the same clock as the render times in loggingVideoSink that it
        // is subtracted from.
        val sentAtMs = System.currentTimeMillis()
        val controlSeq = ++outboundControlSeq
        pendingRenderControlSeq = controlSeq
        pendingRenderControlSentAtMs = sentAtMs
        Log.d(
            TAG,
            "self_webrtc control sent seq=$controlSeq at=$sentAtMs label=$debugLabel throttle=$throttle"
        )
        val envelope = JSONObject()
            .put("type", "control")
            .put("control_seq", controlSeq)
            .put("sent_at_ms", sentAtMs)
            .put("payload", JSONObject(payload))
            .toString()
        sendDataChannelText(envelope)
    }

    /**
     * Drops the text silently when there is no channel or it is not open; nothing is queued here,
     * unlike keyframe reasons. Kotlin encodes the string as UTF-8, and the false flag marks the
     * buffer as text.
     */
    private fun sendDataChannelText(text: String) {
        val channel = controlChannel ?: return
        if (channel.state() != DataChannel.State.OPEN) {
            return
        }
        val buffer = DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray()), false)
        channel.send(buffer)
    }

    /**
     * Does nothing before the socket exists; OkHttp's send queues the text and returns false once
     * the socket is closing or its outgoing buffer is full.
     */
    private fun sendSignal(json: JSONObject) {
        ws?.send(json.toString())
    }

    /**
     * Sizes the renderer to the largest centered rectangle with the remote aspect ratio that fits
     * the container. For a 1080x1920 remote in a 1000x1500 container, scale is min(0.926, 0.781) =
     * 0.781, giving 844x1500.
     */
    private fun updateVideoLayout() {
        val container = videoContainer ?: return
        val surfaceRenderer = renderer ?: return
        if (remoteWidth <= 0 || remoteHeight <= 0) return

        val contentWidth = container.width
        val contentHeight = container.height
        if (contentWidth <= 0 || contentHeight <= 0) {
            // Container not measured yet; retry after layout.
            container.post { updateVideoLayout() }
            return
        }
        val scale = minOf(
            contentWidth.toFloat() / remoteWidth.toFloat(),
            contentHeight.toFloat() / remoteHeight.toFloat()
        )
        // Rounding can give 0 for an extreme aspect ratio, so both sides are kept at one pixel or
        // more.
        val targetWidth = (remoteWidth * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (remoteHeight * scale).roundToInt().coerceAtLeast(1)
        val layoutParams = (surfaceRenderer.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(targetWidth, targetHeight)
        // Assigning layoutParams requests a new layout, so it is skipped when nothing changed;
        // onResume, configuration changes and each video_config all call here.
        if (layoutParams.width == targetWidth &&
            layoutParams.height == targetHeight &&
            layoutParams.gravity == Gravity.CENTER
        ) {
            return
        }
        layoutParams.width = targetWidth
        layoutParams.height = targetHeight
        layoutParams.gravity = Gravity.CENTER
        surfaceRenderer.layoutParams = layoutParams
    }

    /**
     * Lays the root out horizontally with a 64 dp wide controls column in landscape, and
     * vertically with a full-width, wrap-content-high controls row in portrait. In both cases the
     * video host takes the remaining space with weight 1 and size 0 along the root's axis.
     */
    private fun updateControlsLayout() {
        val root = rootContainer ?: return
        val controls = controlsContainer ?: return
        // Uses the device's current configuration, not the remote orientation;
        // applyRequestedOrientation brings the two together by locking the screen.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        root.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        val controlsParams = (controls.layoutParams as? LinearLayout.LayoutParams)
            ?: LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        val videoHost = videoHostContainer ?: return
        val videoParams = (videoHost.layoutParams as? LinearLayout.LayoutParams)
            ?: LinearLayout.LayoutParams(0, 0, 1f)

        if (landscape) {
            videoParams.width = 0
            videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            videoParams.weight = 1f
            controlsParams.width = dpToPx(64)
            controlsParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            controls.orientation = LinearLayout.VERTICAL
            controls.gravity = Gravity.CENTER
        } else {
            videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            videoParams.height = 0
            videoParams.weight = 1f
            controlsParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            controlsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            controls.orientation = LinearLayout.HORIZONTAL
            controls.gravity = Gravity.CENTER
        }

        videoHost.layoutParams = videoParams
        controls.layoutParams = controlsParams
        // Which side the controls sit on changes, so insets are requested again for
        // installWindowInsetsHandling to reapply.
        ViewCompat.requestApplyInsets(root)
    }

    /** Locks the activity to the remote orientation; returns true if the current configuration differs from it. */
    private fun applyRequestedOrientation(): Boolean {
        // The remote orientation comes from the hint when it is known, else from the stored size.
        val remoteOrientation = resolveRemoteOrientation()
        val useLandscape = remoteOrientation == ORIENTATION_LANDSCAPE
        val viewportOrientation = resources.configuration.orientation
        val targetOrientation = if (useLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Assigned only on change, because setting requestedOrientation can start a rotation and a
        // configuration change.
        if (requestedOrientation != targetOrientation) {
            requestedOrientation = targetOrientation
        }
        val expectedViewportOrientation = if (useLandscape) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
        // For example, a landscape remote on a device still showing portrait gives true until the
        // rotation has happened.
        return viewportOrientation != expectedViewportOrientation
    }

    /**
     * The hint, once handleControlMessage sets it, wins; before that the default 1080x1920 size
     * gives portrait, and equal sides count as landscape.
     */
    private fun resolveRemoteOrientation(): Int {
        return when {
            remoteOrientationHint != ORIENTATION_UNKNOWN -> remoteOrientationHint
            remoteWidth >= remoteHeight -> ORIENTATION_LANDSCAPE
            else -> ORIENTATION_PORTRAIT
        }
    }

    /**
     * The root takes the left and top system insets as padding, while the right and bottom insets
     * become margins on the controls instead of root padding; the controls also get a fixed 8 dp
     * inner padding on each call.
     */
    private fun installWindowInsetsHandling() {
        val root = rootContainer ?: return
        val controls = controlsContainer ?: return
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemInsetLeft = insets.systemWindowInsetLeft
            val systemInsetTop = insets.systemWindowInsetTop
            val systemInsetRight = insets.systemWindowInsetRight
            val systemInsetBottom = insets.systemWindowInsetBottom

            root.setPadding(systemInsetLeft, systemInsetTop, 0, 0)
            controls.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            val controlsParams = (controls.layoutParams as? LinearLayout.LayoutParams)
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            controlsParams.rightMargin = systemInsetRight
            controlsParams.bottomMargin = systemInsetBottom
            controls.layoutParams = controlsParams
            // The insets are returned as received, not consumed, so children still get them.
            insets
        }
    }

    /**
     * Rounds to the nearest pixel: 24 dp at density 2.75 gives 66 px.
     */
    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).roundToInt()
    }

    /**
     * Every caller reaches this on the UI thread, since it writes the TextView; the text is also
     * stored for bindViews.
     */
    private fun updateStatusText(text: String) {
        lastStatusText = text
        Log.d(TAG, "status=$text")
        tvStatus?.text = text
    }

    private fun logStep(step: String) {
        Log.d(TAG, "step=$step")
    }

    /**
     * Frame counting and timing for loggingVideoSink, written from WebRTC's frame delivery thread.
     */
    private var sinkFrames: Int = 0
    private var sinkLastLogAtMs: Long = 0L
    /**
     * Track now feeding the renderer; attachRemoteTrack compares against it to skip duplicates,
     * and onDestroy removes the renderer sink from it.
     */
    private var attachedVideoTrack: VideoTrack? = null
    private var statsActive: Boolean = false
    /**
     * Main-looper handler, so stats ticks run on the UI thread; stopStatsLogging clears everything
     * posted to it.
     */
    private val statsHandler = Handler(Looper.getMainLooper())
    private var hasLoggedFirstRenderedFrame: Boolean = false
    private var lastRenderedFrameLogAtMs: Long = 0L
    private var remoteTrackAttachedAtMs: Long = 0L
    private var lastKeyframeRequestAtMs: Long = 0L
    /**
     * Only the latest deferred keyframe reason is kept; a newer one replaces it.
     */
    private var pendingKeyframeReason: String? = null

    /**
     * Debug sink, added only when ENABLE_VIEWER_DEBUG_SINK is true. It logs fps every 2 s, the
     * first frame after an attach and then one frame every 2 s, and the first frame after each
     * sent control with the delay since it was sent. Example: 120 frames over 2400 ms gives 120 *
     * 1000 / 2400 = 50.0 fps.
     */
    private val loggingVideoSink = VideoSink { videoFrame ->
        val nowMs = System.currentTimeMillis()
        sinkFrames++
        if (sinkLastLogAtMs == 0L) {
            sinkLastLogAtMs = nowMs
        }
        if (nowMs - sinkLastLogAtMs >= 2000L) {
            val sinkFps = (sinkFrames * 1000f)
                .div((nowMs - sinkLastLogAtMs).toFloat())
            Log.d(
                TAG,
                "self_webrtc viewer sink stats fps=${"%.1f".format(sinkFps)} size=${videoFrame.rotatedWidth}x${videoFrame.rotatedHeight} elapsedMs=${nowMs - sinkLastLogAtMs} frames=$sinkFrames"
            )
            sinkFrames = 0
            sinkLastLogAtMs = nowMs
        }
        if (!hasLoggedFirstRenderedFrame || nowMs - lastRenderedFrameLogAtMs >= 2000L) {
            Log.d(
                TAG,
                "self_webrtc viewer frame rendered at=$nowMs sinceAttachMs=${nowMs - remoteTrackAttachedAtMs} size=${videoFrame.rotatedWidth}x${videoFrame.rotatedHeight}"
            )
            hasLoggedFirstRenderedFrame = true
            lastRenderedFrameLogAtMs = nowMs
        }
        // Only the first frame after a control is reported; the pending sequence is then cleared
        // until the next control is sent.
        if (pendingRenderControlSeq > 0L) {
            Log.d(
                TAG,
                "self_webrtc viewer frame after control seq=$pendingRenderControlSeq renderedAt=$nowMs sinceControlSentMs=${nowMs - pendingRenderControlSentAtMs} size=${videoFrame.rotatedWidth}x${videoFrame.rotatedHeight}"
            )
            pendingRenderControlSeq = 0L
            pendingRenderControlSentAtMs = 0L
        }
    }

    /**
     * Polls legacy stats every 5 s on the main handler while statsActive is set and peerConnection
     * is still this pc; a replaced or cleared connection ends the loop at its next tick.
     */
    private fun startStatsLogging(pc: PeerConnection, role: String) {
        stopStatsLogging()
        statsActive = true
        val tick = object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop.
                if (!statsActive || peerConnection !== pc) return
                runCatching {
                    pc.getStats(object : StatsObserver {
                        override fun onComplete(reports: Array<out StatsReport>) {
                            Log.d(TAG, summarizeLegacyStats("self_webrtc $role", reports))
                        }
                    }, null)
                }.onFailure {
                    Log.w(TAG, "stats failed: ${it.message}")
                }
                // Reposted even when getStats threw, so one failure does not stop polling.
                statsHandler.postDelayed(this, 5000L)
            }
        }
        statsHandler.postDelayed(tick, 5000L)
    }

    /**
     * Clears all callbacks on statsHandler, which only the stats loop posts to.
     */
    private fun stopStatsLogging() {
        statsActive = false
        statsHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Builds one log line from legacy goog-style reports. Values come from an ssrc report that has
     * googFrameWidthReceived and from the candidate pair flagged googActiveConnection. When
     * several reports match, the last one wins, and absent keys leave empty fields. The pair joins
     * local type, remote type and transport with slashes, skipping missing ones.
     */
    private fun summarizeLegacyStats(prefix: String, reports: Array<out StatsReport>): String {
        var fpsRecv = ""
        var fpsDecode = ""
        var fpsOutput = ""
        var decodeMs = ""
        var packetsRecv = ""
        var bytesRecv = ""
        var framesRecv = ""
        var framesDecoded = ""
        var framesDropped = ""
        var decoderImplementation = ""
        var jitterMs = ""
        var currentDelayMs = ""
        var activePair = ""
        var pairDelayMs = ""
        reports.forEach { report ->
            val values = report.values.associate { it.name to it.value }
            if (report.type == "ssrc" && values["googFrameWidthReceived"] != null) {
                fpsRecv = values["googFrameRateReceived"].orEmpty()
                fpsDecode = values["googFrameRateDecoded"].orEmpty()
                fpsOutput = values["googFrameRateOutput"].orEmpty()
                decodeMs = values["googDecodeMs"].orEmpty()
                framesRecv = values["framesReceived"].orEmpty()
                framesDecoded = values["framesDecoded"].orEmpty()
                framesDropped = values["framesDropped"].orEmpty()
                packetsRecv = values["packetsReceived"].orEmpty()
                bytesRecv = values["bytesReceived"].orEmpty()
                jitterMs = values["googJitterBufferMs"].orEmpty()
                currentDelayMs = values["googCurrentDelayMs"].orEmpty()
                (values["googDecoderImplementationName"]
                    ?: values["decoderImplementationName"])
                    ?.let { decoderImplementation = it }
            }
            if (report.type == "googCandidatePair" &&
                values["googActiveConnection"] == "true"
            ) {
                activePair = listOfNotNull(
                    values["googLocalCandidateType"],
                    values["googRemoteCandidateType"],
                    values["googTransportType"]
                ).joinToString("/")
                pairDelayMs = values["googCurrentDelayMs"].orEmpty()
            }
        }
        return buildString {
            append(prefix)
            append(" stats")
            append(" pair=").append(activePair)
            append(" delayMs=").append(pairDelayMs)
            append(" fpsRecv=").append(fpsRecv)
            append(" fpsDecode=").append(fpsDecode)
            append(" fpsOutput=").append(fpsOutput)
            append(" decodeMs=").append(decodeMs)
            append(" framesRecv=").append(framesRecv)
            append(" framesDecoded=").append(framesDecoded)
            append(" framesDropped=").append(framesDropped)
            append(" jitterBufferMs=").append(jitterMs)
            append(" currentDelayMs=").append(currentDelayMs)
            append(" decoder=").append(decoderImplementation)
            append(" packetsRecv=").append(packetsRecv)
            append(" bytesRecv=").append(bytesRecv)
        }
    }

    /**
     * Returns a new description with the preferred codec moved first in the m=video line, after
     * logging the video-related lines of the result.
     */
    private fun preferPreferredVideoCodec(sessionDescription: SessionDescription): SessionDescription {
        val preferredSdp = preferVideoCodecInSdp(
            sessionDescription.description,
            PREFERRED_VIDEO_CODEC
        )
        logStep(
            "local ${sessionDescription.type.name} video sdp=${describeVideoSdp(preferredSdp)}"
        )
        return SessionDescription(sessionDescription.type, preferredSdp)
    }

    /**
     * True for any codec other than H264, compared case-insensitively; with the current constant
     * this is false.
     */
    private fun shouldUseManualKeyFrameRequest(): Boolean {
        return !PREFERRED_VIDEO_CODEC.equals("H264", ignoreCase = true)
    }

    /**
     * Keeps only lines useful for checking codec negotiation: the m=video line, lines naming H264,
     * H265 or VP8, and every fmtp and rtcp-fb line, including non-video ones. They are joined with
     * " | " into one log line.
     */
    private fun describeVideoSdp(sdp: String): String {
        return sdp.split(Regex("\\r?\\n"))
            .map { it.trim() }
            .filter { line ->
                line.startsWith("m=video ") ||
                    line.contains("H264", ignoreCase = true) ||
                    line.contains("H265", ignoreCase = true) ||
                    line.contains("VP8", ignoreCase = true) ||
                    line.startsWith("a=fmtp:") ||
                    line.startsWith("a=rtcp-fb:")
            }
            .joinToString(" | ")
    }

    /** Moves the payload types of [codecName] (and their RTX payload types) to the front of the m=video line. */
    private fun preferVideoCodecInSdp(sdp: String, codecName: String): String {
        // Empty lines are dropped, so the rebuilt SDP has none; whenever nothing is reordered, the
        // original text is returned unchanged.
        val lines = sdp.split(Regex("\\r?\\n")).filter { it.isNotEmpty() }.toMutableList()
        // Only the first m=video line is reordered, but rtpmap and fmtp lines are collected from
        // the whole SDP.
        val mediaIndex = lines.indexOfFirst { it.startsWith("m=video ") }
        if (mediaIndex < 0) {
            return sdp
        }
        // Linked sets keep SDP order, so the first matching payload type stays first.
        val primaryPayloadTypes = linkedSetOf<String>()
        val fmtpByPayloadType = mutableMapOf<String, String>()
        val rtxPayloadTypes = linkedSetOf<String>()
        lines.forEach { line ->
            if (line.startsWith("a=rtpmap:")) {
                val payloadType = line.substringAfter("a=rtpmap:").substringBefore(" ")
                // For "a=rtpmap:96 H264/90000" this gives payload type 96 and codec H264.
                val codec = line.substringAfter(" ").substringBefore("/").trim()
                if (codec.equals(codecName, ignoreCase = true)) {
                    primaryPayloadTypes += payloadType
                }
            } else if (line.startsWith("a=fmtp:")) {
                val payloadType = line.substringAfter("a=fmtp:").substringBefore(" ")
                val params = line.substringAfter(" ").trim()
                // A later fmtp line for the same payload type overwrites an earlier one.
                fmtpByPayloadType[payloadType] = params
            }
        }
        if (primaryPayloadTypes.isEmpty()) {
            return sdp
        }
        // If a payload type of the codec has both packetization-mode=1 and
        // profile-level-id=42e01f, only the first such type is promoted; otherwise all of the
        // codec's types are, in SDP order. Example: with 102 and 127, where only 127 matches, the
        // result is [127].
        val preferredPrimaryPayloadTypes = primaryPayloadTypes
            .firstOrNull { payloadType ->
                val params = fmtpByPayloadType[payloadType].orEmpty().lowercase()
                params.contains("packetization-mode=1") &&
                    params.contains("profile-level-id=42e01f")
            }
            ?.let(::listOf)
            ?: primaryPayloadTypes.toList()
        lines.forEach { line ->
            if (!line.startsWith("a=fmtp:")) {
                return@forEach
            }
            val payloadType = line.substringAfter("a=fmtp:").substringBefore(" ")
            // An fmtp line counts as retransmission for a promoted type when the regex finds
            // apt=<digits> at the start of its parameters or right after a ';', and that number is
            // a promoted payload type.
            val apt = Regex("(?:^|;)apt=(\\d+)")
                .find(line.substringAfter(" "))
                ?.groupValues
                ?.getOrNull(1)
                ?: return@forEach
            // For example, "a=fmtp:125 apt=127" with 127 promoted adds 125 as its retransmission
            // type.
            if (apt in preferredPrimaryPayloadTypes) {
                rtxPayloadTypes += payloadType
            }
        }
        // Retransmission types follow all primary ones, for example [127, 125]; distinct removes a
        // type listed twice.
        val preferredPayloadTypes = (preferredPrimaryPayloadTypes + rtxPayloadTypes).distinct()
        val parts = lines[mediaIndex].split(" ").toMutableList()
        // An m=video line is "m=video <port> <proto> <payload types...>", so the first three
        // tokens are the header, and four tokens or fewer leave at most one type and nothing to
        // reorder.
        if (parts.size <= 3) {
            return sdp
        }
        val header = parts.take(3)
        val payloadTypes = parts.drop(3)
        // Only types offered in this m-line are moved, and the rest keep their relative order:
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 97 127 125" becomes "m=video 9 UDP/TLS/RTP/SAVPF 127 125
        // 96 97".
        val preferred = preferredPayloadTypes.filter { it in payloadTypes }
        if (preferred.isEmpty()) {
            return sdp
        }
        val others = payloadTypes.filterNot { it in preferred }
        lines[mediaIndex] = (header + preferred + others).joinToString(" ")
        // Lines are rejoined with CRLF and a trailing CRLF, the SDP line ending, whatever the
        // input used.
        return lines.joinToString(separator = "\r\n", postfix = "\r\n")
    }

    /**
     * No-op observer, used directly where results are ignored and subclassed in onOpen to act on
     * the created offer.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(sessionDescription: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }

    companion object {
        private const val TAG = "SelfWebRtcActivity"
        /**
         * Minimum gap in milliseconds between a throttled move and the previous sent control.
         */
        private const val MOVE_CONTROL_THROTTLE_MS = 16L
        /**
         * Minimum gap in milliseconds between keyframe requests; requests inside it are dropped,
         * not deferred.
         */
        private const val KEYFRAME_REQUEST_COOLDOWN_MS = 1200L
        /**
         * Debug switches: the logging sink and the periodic stats are installed only when these
         * are true.
         */
        private const val ENABLE_VIEWER_DEBUG_SINK = false
        private const val ENABLE_WEBRTC_STATS_LOGGING = false
        /**
         * Codec moved to the front of the offer; when it is H264, manual keyframe requests are
         * turned off.
         */
        private const val PREFERRED_VIDEO_CODEC = "H264"
        /**
         * Internal codes for the remote screen's orientation, separate from the Configuration and
         * ActivityInfo constants.
         */
        private const val ORIENTATION_UNKNOWN = 0
        private const val ORIENTATION_PORTRAIT = 1
        private const val ORIENTATION_LANDSCAPE = 2

        /**
         * The entries are joined with no separator because each already ends in "/", giving the
         * Name/Value/Name/Value/ form that initialize expects.
         */
        private val webrtcFieldTrials = listOf(
            "WebRTC-ZeroPlayoutDelay/min_pacing:16ms/",
            "WebRTC-Video-MinVideoDelayMs/Enabled/",
            "WebRTC-ForcePlayoutDelay/min_ms:0,max_ms:40/",
            "WebRTC-Video-JitterBufferFastAccelerate/Enabled/"
        ).joinToString("")
    }
}
