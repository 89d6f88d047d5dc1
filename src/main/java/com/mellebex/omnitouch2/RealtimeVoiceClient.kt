/*
 * Streams microphone PCM audio to a voice server over one OkHttp WebSocket and turns the server's
 * JSON events into calls on a RealtimeVoiceCallback, always delivered on the main thread. The
 * order is: connect() opens the socket, the listener's onOpen sets the connected flag and sends
 * start_session, and only then do the send methods transmit anything. Incoming text frames go
 * through handleMessage, which dispatches on the "type" field. On a failure the listener
 * reconnects a limited number of times on the main handler. disconnect() clears the socket and
 * callback, which also stops pending retries and pending deliveries.
 */
package com.mellebex.omnitouch2

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 实时语音 WebSocket 客户端
 *
 * 协议: Client → Server (JSON 消息)
 *   - start_session  : 建立语音会话（含 voice 参数）
 *   - audio_chunk    : 发送 PCM 音频块（base64 编码）
 *   - audio_end      : 音频发送结束
 *   - agent_step     : Agent 步骤数据
 *   - cancel         : 取消当前处理
 *   - interrupt      : 打断
 *
 * 协议: Server → Client (JSON 消息)
 *   - session_ready  : 会话建立成功
 *   - agent_start    : AI 开始处理
 *   - agent_text     : AI 文字回复（用于 UI 字幕）
 *   - agent_audio    : AI 语音回复（base64 编码的音频）
 *   - agent_decision : 结构化动作指令
 *   - transcription  : 语音识别结果
 *   - interrupt_ack  : 打断确认
 *   - pong           : 心跳响应
 *   - error          : 错误
 *   - agent_error    : AI 处理错误
 *   - agent_done     : AI 处理完成
 *   - agent_card     : UI 卡片展示（通用）
 */
class RealtimeVoiceClient {

    companion object {
        private const val WS_URL_DOMAIN = "wss://voice-host.example/voice/"
        /**
         * Read once when the class is loaded; the system property, if set, replaces the built-in
         * default for every connection, including reconnects.
         */
        private val WS_URL = System.getProperty("omnitouch.ws_url") ?: "wss://203.0.113.10/voice/"
        private const val TAG = "RealtimeVoiceClient"
        private const val RECONNECT_DELAY_MS = 2000L  // 重连延迟
        /**
         * Counted against reconnectCount: failures 1 and 2 schedule a retry, and failure 3 reports
         * onConnectionFailed, so there are at most three attempts per connect() call.
         */
        private const val MAX_RECONNECTS = 2           // 最大重连次数
    }

    /**
     * The 30-second ping keeps an idle session alive, and the 120-second read timeout allows long
     * gaps between server messages during AI processing.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var webSocket: WebSocket? = null
    /**
     * Set to true only in onOpen, so every guarded send method silently drops messages between
     * connect() and the socket actually opening.
     */
    private val connected = AtomicBoolean(false)
    private val reconnectCount = AtomicInteger(0)
    /**
     * OkHttp runs listener methods on its own threads; every callback is posted here so UI code
     * receives events on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read inside each posted runnable when it runs, not when it is queued, so a disconnect()
     * before delivery suppresses pending events.
     */
    private var callback: RealtimeVoiceCallback? = null
    private var sessionId: String? = null

    /**
     * 建立 WebSocket 连接并开始语音会话。
     * 连接成功后自动发送 start_session 消息。
     */
    fun connect(cb: RealtimeVoiceCallback, voice: String = "longxiaochun") {
        callback = cb
        // A fresh connect() restores the full retry budget; the retries in onFailure skip this
        // method so their count accumulates.
        reconnectCount.set(0)

        val request = Request.Builder()
            .url(WS_URL)
            .header("User-Agent", "OmniTouch-Android/1.0")
            .build()

        webSocket = client.newWebSocket(request, createListener(voice))
    }

    /**
     * 发送音频数据块（base64 编码）
     */
    fun sendAudioChunk(pcmData: ByteArray) {
        // Empty buffers are skipped rather than sent as an empty audio_chunk.
        if (!connected.get() || pcmData.isEmpty()) return
        try {
            val msg = JSONObject().apply {
                put("type", "audio_chunk")
                // NO_WRAP keeps the base64 text on one line with no embedded newlines.
                put("data", Base64.encodeToString(pcmData, Base64.NO_WRAP))
            }
            // send() returns false when the frame cannot be queued; that result is ignored, and a
            // null socket just ends the method.
            webSocket?.send(msg.toString()) ?: return
        } catch (e: Exception) {
            Log.w(TAG, "发送音频块失败: ${e.message}")
        }
    }

    /**
     * 发送音频结束信号（audio_end）。
     */
    fun sendAudioEnd() {
        if (!connected.get()) return
        try {
            val msg = JSONObject().apply { put("type", "audio_end") }
            webSocket?.send(msg.toString())
            Log.i(TAG, "已发送 audio_end")
        } catch (e: Exception) {
            Log.w(TAG, "发送 audio_end 失败: ${e.message}")
        }
    }

    /**
     * 发送 Agent 步骤数据（uiTree 不随消息发送）
     */
    fun sendAgentStep(goal: String, uiTree: List<Map<String, Any?>>?, currentApp: String) {
        // Only goal and current_app are sent; the uiTree parameter is accepted but never read.
        if (!connected.get()) return
        try {
            val msg = JSONObject().apply {
                put("type", "agent_step")
                put("goal", goal)
                put("current_app", currentApp)
            }
            webSocket?.send(msg.toString())
        } catch (e: Exception) {
            Log.w(TAG, "发送 agent_step 失败: ${e.message}")
        }
    }

    /**
     * 发送取消指令
     */
    fun sendCancel() {
        // Unlike the other senders this has no connected check, so it is attempted on any existing
        // socket, and failures are swallowed without logging.
        try {
            val msg = JSONObject().apply { put("type", "cancel") }
            webSocket?.send(msg.toString())
        } catch (_: Exception) {}
    }

    /**
     * 发送打断指令（barge-in）
     */
    fun sendInterrupt(reason: String = "user_speech") {
        if (!connected.get()) return
        try {
            val msg = JSONObject().apply {
                put("type", "interrupt")
                put("reason", reason)
            }
            webSocket?.send(msg.toString())
            Log.i(TAG, "已发送 interrupt: $reason")
        } catch (e: Exception) {
            Log.w(TAG, "发送 interrupt 失败: ${e.message}")
        }
    }

    /**
     * 关闭 WebSocket 连接（用户主动断开）。
     */
    fun disconnect() {
        Log.i(TAG, "主动断开连接")
        // Cleared before close() so the close events in the listener find the flag already false
        // and skip onConnectionClosed for a user-initiated disconnect.
        connected.set(false)
        try { webSocket?.close(1000, "user_disconnect") } catch (_: Exception) {}
        webSocket = null
        // Nulling the callback also cancels any scheduled reconnect, because the delayed runnable
        // exits when callback is null.
        callback = null
    }

    /**
     * True only between onOpen and the first close, failure or disconnect().
     */
    val isConnected get() = connected.get()

    /**
     * voice is captured by the listener so onOpen and every reconnect send the same start_session
     * voice without the caller passing it again.
     */
    private fun createListener(voice: String): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WebSocket 已连接 → ${response.request.url}")
                connected.set(true)
                // A successful open, including one reached by a retry, resets the budget so a
                // later drop gets the full number of retries again.
                reconnectCount.set(0)

                // 发送 start_session 初始化会话
                val msg = JSONObject().apply {
                    put("type", "start_session")
                    put("voice", voice)
                }
                webSocket.send(msg.toString())
                Log.i(TAG, "已发送 start_session (voice=$voice)")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closing: code=$code reason=$reason")
                // Answers the server's close frame with a normal close so the closing handshake
                // completes.
                webSocket.close(1000, null)
                // Whichever of onClosing and onClosed comes first reports the close, once.
                if (connected.getAndSet(false)) mainHandler.post { callback?.onConnectionClosed() }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closed: code=$code reason=$reason")
                if (connected.getAndSet(false)) mainHandler.post { callback?.onConnectionClosed() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket 连接失败: ${t.message}")
                // connected is cleared without checking its previous value, so a failure never
                // reports onConnectionClosed, only a retry or onConnectionFailed.
                connected.set(false)
                val count = reconnectCount.incrementAndGet()
                if (count <= MAX_RECONNECTS) {
                    Log.i(TAG, "尝试重连 ($count/$MAX_RECONNECTS)...")
                    mainHandler.postDelayed({
                        // Skips the retry if disconnect() ran during the 2-second delay.
                        this@RealtimeVoiceClient.callback ?: return@postDelayed
                        // 复用之前的 voice 参数重连，保留已用的重连次数
                        val request = Request.Builder()
                            .url(WS_URL)
                            .header("User-Agent", "OmniTouch-Android/1.0")
                            .build()
                        // Replaces the stored socket directly instead of calling connect(), so
                        // reconnectCount is kept and the next failure continues the count.
                        this@RealtimeVoiceClient.webSocket = client.newWebSocket(request, createListener(voice))
                    }, RECONNECT_DELAY_MS)
                } else {
                    mainHandler.post {
                        callback?.onConnectionFailed(t.message ?: "WebSocket 连接失败")
                    }
                }
            }
        }
    }

    /**
     * Runs on the OkHttp thread; values are extracted here and only the callback invocation is
     * posted, so parsing never blocks the main thread.
     */
    private fun handleMessage(text: String) {
        try {
            val obj = JSONObject(text)
            // A message with no type becomes "" and falls through to the else branch, which only
            // logs it.
            val type = obj.optString("type", "")
            Log.d(TAG, "← 收到消息: $type")

            when (type) {
                "session_ready" -> {
                    // optString never returns null, so a missing session_id yields "" and the
                    // non-null assertion in the posted lambda holds.
                    sessionId = obj.optString("session_id", "")
                    mainHandler.post { callback?.onSessionReady(sessionId!!) }
                }

                "agent_start" -> {
                    mainHandler.post { callback?.onAgentStarted() }
                }

                "agent_text" -> {
                    val t = obj.optString("text", "")
                    val modality = obj.optString("modality", "voice")
                    mainHandler.post { callback?.onAgentText(t, modality) }
                }

                "agent_audio" -> {
                    val t = obj.optString("text", "")
                    val audio = obj.optString("audio", "")   // base64 编码的音频
                    val format = obj.optString("format", "wav")
                    val modality = obj.optString("modality", "voice")
                    mainHandler.post { callback?.onAgentAudio(t, audio, format, modality) }
                }

                "agent_decision" -> {
                    val action = obj.optString("action", "UNKNOWN")
                    val userMessage = obj.optString("user_message", "")
                    val thoughtProcess = obj.optString("thought_process", "")
                    // Empty strings become null, so a callback can tell "no target" from a real id
                    // with one null check.
                    val targetId = obj.optString("target_id", "").takeIf { it.isNotEmpty() }
                    val inputText = obj.optString("input_text", "").takeIf { it.isNotEmpty() }

                    val planObj = obj.optJSONObject("plan")
                    // plan and plan_update are passed on as null when absent or not JSON objects.
                    val plan = planObj?.let { jsonToMap(it) }

                    val planUpdateObj = obj.optJSONObject("plan_update")
                    val planUpdate = planUpdateObj?.let { jsonToMap(it) }

                    mainHandler.post {
                        callback?.onAgentDecision(
                            action, userMessage, thoughtProcess,
                            targetId, inputText, plan, planUpdate
                        )
                    }
                }

                "agent_done" -> {
                    val modality = obj.optString("modality", "")
                    val action = obj.optString("action", "")
                    mainHandler.post { callback?.onAgentDone(modality, action) }
                }

                "agent_card" -> {
                    val cardType = obj.optString("card_type", "generic")
                    val cardDataObj = obj.optJSONObject("card_data")
                    val cardData = cardDataObj?.let { jsonToMap(it) }
                    mainHandler.post { callback?.onAgentCard(cardType, cardData) }
                }

                "agent_error" -> {
                    val error = obj.optString("error", "AI 分析失败")
                    mainHandler.post { callback?.onAgentError(error) }
                }

                "transcription" -> {
                    val t = obj.optString("text", "")
                    val isFinal = obj.optBoolean("is_final", false)
                    mainHandler.post { callback?.onTranscription(t, isFinal) }
                }

                "interrupt_ack" -> {
                    val reason = obj.optString("reason", "user_speech")
                    Log.i(TAG, "Interrupt acknowledged: $reason")
                    mainHandler.post { callback?.onInterrupted(reason) }
                }

                "error" -> {
                    val error = obj.optString("error", "未知错误")
                    // Server-level errors reuse onAgentError, so the callback cannot tell them
                    // apart from agent_error.
                    mainHandler.post { callback?.onAgentError(error) }
                }

                "pong" -> {
                    // 心跳响应，无需处理
                }

                else -> {
                    Log.d(TAG, "未处理的消息类型: $type → $text")
                }
            }
        } catch (e: Exception) {
            // Any parse or dispatch exception drops that one message; only the first 200
            // characters are logged to keep log lines bounded.
            Log.e(TAG, "消息解析失败: ${e.message}\n原始: ${text.take(200)}")
        }
    }

    /**
     * Flattens a JSON tree into maps, lists and strings only: nested objects recurse, arrays
     * become lists, and numbers and booleans become their text, e.g. {"a":1,"b":[2,{"c":true}]}
     * becomes {a="1", b=["2", {c="true"}]}.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            map[key] = when (value) {
                is JSONObject -> jsonToMap(value)
                is JSONArray -> (0 until value.length()).map { i ->
                    val item = value.get(i)
                    // Array elements that are arrays themselves are not recursed into and become
                    // their JSON text.
                    if (item is JSONObject) jsonToMap(item) else item.toString()
                }
                // JSON null maps to the string "null" so that every value in the map is non-null.
                JSONObject.NULL -> "null"
                else -> value.toString()
            }
        }
        return map
    }
}
