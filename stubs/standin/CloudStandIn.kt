/*
 * Stand-in for the cloud backend and the cloud phones, which cannot be had here. One local server on
 * 127.0.0.1 (OkHttp's MockWebServer) with the devices and groups of cloud-data.json beside this file:
 * - the five endpoints of http/api under /api/ (Authorization header required), answering
 *   {code, message, data};
 * - /phone/<pad code>: a ws_room cloud-phone socket sending scrcpy_initial, then H.264 Annex-B access
 *   units (an IDR with SPS/PPS first, then P frames), a new IDR on request_keyframe, viewer_pong for
 *   viewer_ping;
 * - /signal/<pad code>: a self_webrtc signalling socket answering an offer with an answer, a
 *   candidate and a video_config.
 * It prints and keeps (received) every request and control message it gets.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.InputStreamReader
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class CloudStandIn : Closeable {

    class Device(
        val id: Int,
        val instance_name: String,
        val pad_code: String,
        var rtc_status: Int,
        val vendor: String,
        val display_id: Int,
        val width: Int,
        val height: Int,
        val group_id: Long
    )

    class Group(val id: Long, val name: String, val is_default: Boolean)

    private class Data(val devices: List<Device>, val groups: List<Group>)

    private val gson = Gson()
    private val data: Data = javaClass.classLoader!!.getResourceAsStream("standin/cloud-data.json")!!.use {
        gson.fromJson(InputStreamReader(it, Charsets.UTF_8), Data::class.java)
    }
    private val server = MockWebServer()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cloud-standin").apply { isDaemon = true }
    }
    private val phoneSockets = ConcurrentHashMap<String, WebSocket>()

    /** Everything received, in order: "backend ...", "phone <pad> ...", "signal <pad> ...". */
    val received = CopyOnWriteArrayList<String>()

    fun start(): CloudStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        println("[stand-in] cloud backend and phones on ${apiUrl()}")
        return this
    }

    /** The host to give ReleaseServer (system property uniplugin.server.host). */
    fun apiUrl(): String = "http://127.0.0.1:${server.port}/api/"

    fun device(padCode: String): Device? = data.devices.firstOrNull { it.pad_code == padCode && padCode.isNotEmpty() }

    /** False: the cloud phones' encoders stall, sending no video after scrcpy_initial. */
    @Volatile
    var videoEnabled = true

    /** Sends a text message (e.g. a video_config) on the pad code's open cloud-phone socket. */
    fun sendToPhoneViewer(padCode: String, text: String): Boolean = phoneSockets[padCode]?.send(text) ?: false

    /** Sends a remote clipboard message on the pad code's open cloud-phone socket. */
    fun sendClipboard(padCode: String, content: String): Boolean {
        val message = JsonObject().apply {
            addProperty("key", "clipboard")
            add("data", JsonObject().apply { addProperty("content", content) })
        }
        return sendToPhoneViewer(padCode, message.toString())
    }

    /** Closes the pad code's cloud-phone socket from the server side, as a dropped phone would. */
    fun closePhoneSocket(padCode: String): Boolean = phoneSockets.remove(padCode)?.close(1001, "phone gone") ?: false

    override fun close() {
        phoneSockets.values.forEach { it.close(1001, "stand-in stops") }
        scheduler.shutdownNow()
        runCatching { server.shutdown() }
    }

    private fun record(line: String) {
        received += line
        println("[stand-in] $line")
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/phone/") || path.startsWith("/signal/")) {
            val device = device(path.substringAfterLast('/')) ?: return MockResponse().setResponseCode(404)
            record("${path.substring(1).substringBefore('/')} ${device.pad_code} socket opened")
            return MockResponse().withWebSocketUpgrade(
                if (path.startsWith("/phone/")) PhoneSocket(device) else SignalSocket(device)
            )
        }
        val body = request.body.readUtf8()
        record("backend ${request.method} ${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""} $body")
        if (request.getHeader("Authorization").isNullOrBlank()) {
            return answer(401, 401, "missing Authorization", null)
        }
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
        return when ("${request.method} $path") {
            "POST /api/v1/rtc/apply_for_rtc_token" -> rtcToken(json)
            "GET /api/v1/containers/list" -> answer(200, 0, "ok", data.devices.map(::container))
            "GET /api/v1/instance_groups/list" -> answer(200, 0, "ok", data.groups.map { group ->
                mapOf(
                    "id" to group.id,
                    "name" to group.name,
                    "device_count" to data.devices.count { it.group_id == group.id },
                    "is_default" to group.is_default
                )
            })
            "GET /api/v1/instance_groups/devices" -> {
                val groupId = url.queryParameter("group_id")?.toLongOrNull()
                answer(200, 0, "ok", data.devices.filter { it.group_id == groupId }.map(::container))
            }
            "POST /api/v1/containers/batch_restart" -> {
                val ids = json.getAsJsonArray("instance_use_ids")?.map { it.asInt }.orEmpty()
                data.devices.filter { it.id in ids }.forEach { it.rtc_status = 2 }
                answer(200, 0, "ok", null)
            }
            else -> answer(404, 404, "no such api: $path", null)
        }
    }

    private fun container(device: Device) = mapOf(
        "id" to device.id,
        "instance_name" to device.instance_name,
        "state" to if (device.rtc_status == 1) 1 else 0,
        "instances" to mapOf("name" to device.pad_code, "rtc_status" to device.rtc_status)
    )

    private fun rtcToken(json: JsonObject): MockResponse {
        val padCode = json.get("pad_code")?.asString.orEmpty()
        val device = device(padCode) ?: return answer(200, 404, "unknown pad code '$padCode'", null)
        if (device.rtc_status != 1) return answer(200, 409, "device $padCode is not running", null)
        val vendors = json.getAsJsonArray("supported_vendors")?.map { it.asString }.orEmpty()
        if (device.vendor !in vendors) return answer(200, 415, "vendor ${device.vendor} not supported by the client", null)
        val socketBase = "ws://127.0.0.1:${server.port}"
        return answer(200, 0, "ok", mapOf(
            "app_id" to "stand-in",
            "token" to UUID.randomUUID().toString(),
            "room_id" to device.pad_code,
            "user_id" to json.get("uuid")?.asString.orEmpty(),
            "rtc_vendor" to device.vendor,
            "pull_url" to if (device.vendor == "ws_room") "$socketBase/phone/${device.pad_code}" else "",
            "signal_url" to if (device.vendor == "self_webrtc") "$socketBase/signal/${device.pad_code}" else ""
        ))
    }

    private fun answer(status: Int, code: Int, message: String, payload: Any?): MockResponse {
        val body = gson.toJson(mapOf("code" to code, "message" to message, "data" to payload))
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)
    }

    private inner class PhoneSocket(private val device: Device) : WebSocketListener() {
        private var frames: ScheduledFuture<*>? = null
        private var frameNumber = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            phoneSockets[device.pad_code] = webSocket
            webSocket.send(H264.initialInfo(device))
            if (!videoEnabled) return
            webSocket.send(H264.idrAccessUnit(device.width, device.height))
            // One P frame every 100 ms.
            frames = scheduler.scheduleAtFixedRate({
                webSocket.send(H264.pFrame(++frameNumber))
            }, 100L, 100L, TimeUnit.MILLISECONDS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            record("phone ${device.pad_code} received $text")
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            when (json.get("type")?.asString) {
                "request_keyframe" -> if (videoEnabled) webSocket.send(H264.idrAccessUnit(device.width, device.height))
                "viewer_ping" -> webSocket.send("""{"type":"viewer_pong","ts":${json.get("ts")}}""")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = bytes.toByteArray()
            val description = if (data.size == 36 && data[0].toInt() == 101) {
                val buffer = ByteBuffer.wrap(data)
                "SetVideoSettings bitRate=${buffer.getInt(1)} fps=${buffer.getInt(5)} " +
                    "bounds=${buffer.getShort(10)}x${buffer.getShort(12)} displayId=${buffer.getInt(24)}"
            } else {
                "binary type=${data.firstOrNull()?.toInt()?.and(0xFF)} size=${data.size}"
            }
            record("phone ${device.pad_code} received $description")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            stop(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = stop(webSocket)

        private fun stop(webSocket: WebSocket) {
            frames?.cancel(false)
            phoneSockets.remove(device.pad_code, webSocket)
        }
    }

    private inner class SignalSocket(private val device: Device) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val type = json.get("type")?.asString
            if (type == "offer") {
                val offer = json.get("sdp")?.asString.orEmpty()
                val videoLine = offer.lineSequence().firstOrNull { it.startsWith("m=video") }.orEmpty()
                record("signal ${device.pad_code} received offer $videoLine")
                webSocket.send(JsonObject().apply {
                    addProperty("type", "answer")
                    addProperty("sdp", answerSdp(offer))
                }.toString())
                webSocket.send(JsonObject().apply {
                    addProperty("type", "candidate")
                    addProperty("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 40000 typ host generation 0")
                    addProperty("sdp_mid", "0")
                    addProperty("sdp_mline_index", 0)
                }.toString())
                webSocket.send("""{"type":"video_config","width":${device.width},"height":${device.height}}""")
                println("[stand-in] signal ${device.pad_code} sent answer, candidate, video_config ${device.width}x${device.height}")
            } else {
                record("signal ${device.pad_code} received $text")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        /** Accepts the first video payload type of the offer (with its RTX), sending video only. */
        private fun answerSdp(offer: String): String {
            val lines = offer.split(Regex("\\r?\\n")).filter { it.isNotEmpty() }
            val chosen = lines.firstOrNull { it.startsWith("m=video") }?.split(" ")?.getOrNull(3).orEmpty()
            val rtx = lines.firstOrNull { it.startsWith("a=fmtp:") && it.endsWith("apt=$chosen") }
                ?.substringAfter("a=fmtp:")?.substringBefore(" ")
            val keep = setOfNotNull(chosen, rtx)
            return lines.mapNotNull { line ->
                val payloadType = line.substringAfter(':').substringBefore(' ')
                when {
                    line.startsWith("o=") -> "o=- 1 2 IN IP4 127.0.0.1"
                    line.startsWith("m=video") -> (line.split(" ").take(3) + keep).joinToString(" ")
                    line == "a=recvonly" -> "a=sendonly"
                    (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) &&
                        payloadType !in keep -> null
                    else -> line
                }
            }.joinToString("\r\n", postfix = "\r\n")
        }
    }

    /** The H.264 Annex-B and scrcpy_initial bytes the cloud phone sends. */
    object H264 {
        private val startCode = byteArrayOf(0, 0, 0, 1)
        private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())

        fun initialInfo(device: Device): ByteString {
            val rotation = if (device.width > device.height) 1 else 0
            val app = ByteBuffer.allocate(25).putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(device.width).putInt(device.height).put(rotation.toByte()).array()
            val name = device.instance_name.toByteArray(Charsets.UTF_8).copyOf(64)
            val buffer = ByteBuffer.allocate(14 + 64 + 4 + 28 + 4 + app.size + 4)
                .put("scrcpy_initial".toByteArray(Charsets.UTF_8)).put(name).putInt(1)
                .putInt(device.display_id).putInt(device.width).putInt(device.height).putInt(rotation)
                .putInt(0).putInt(0).putInt(0)
                .putInt(app.size).put(app)
                .putInt(0)
            return buffer.array().toByteString()
        }

        fun idrAccessUnit(width: Int, height: Int): ByteString =
            (startCode + sps(width, height) + startCode + pps + startCode +
                byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x21, 0x7F)).toByteString()

        fun pFrame(number: Int): ByteString =
            (startCode + byteArrayOf(0x41, 0x9A.toByte(), (number and 0x7F).toByte(), 0x11)).toByteString()

        /** A baseline SPS (id 0) for the size, cropping to it when it is not a multiple of 16. */
        fun sps(width: Int, height: Int): ByteArray {
            val widthMbs = (width + 15) / 16
            val heightMbs = (height + 15) / 16
            val cropRight = (widthMbs * 16 - width) / 2
            val cropBottom = (heightMbs * 16 - height) / 2
            val bits = StringBuilder()
            fun u(value: Int, count: Int) = repeat(count) { bits.append((value shr (count - 1 - it)) and 1) }
            fun ue(value: Int) {
                val code = Integer.toBinaryString(value + 1)
                repeat(code.length - 1) { bits.append('0') }
                bits.append(code)
            }
            u(66, 8); u(0xC0, 8); u(40, 8)
            ue(0); ue(0); ue(2); ue(1); u(0, 1)
            ue(widthMbs - 1); ue(heightMbs - 1)
            u(1, 1); u(1, 1)
            if (cropRight > 0 || cropBottom > 0) {
                u(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom)
            } else {
                u(0, 1)
            }
            u(0, 1); u(1, 1)
            while (bits.length % 8 != 0) bits.append('0')
            val rbsp = ByteArray(bits.length / 8) { Integer.parseInt(bits.substring(it * 8, it * 8 + 8), 2).toByte() }
            // emulation prevention: no 00 00 0x (x <= 3) inside the payload
            val out = ArrayList<Byte>().apply { add(0x67) }
            var zeros = 0
            rbsp.forEach { byte ->
                if (zeros >= 2 && (byte.toInt() and 0xFF) <= 3) {
                    out.add(3)
                    zeros = 0
                }
                out.add(byte)
                zeros = if (byte.toInt() == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
    }
}
