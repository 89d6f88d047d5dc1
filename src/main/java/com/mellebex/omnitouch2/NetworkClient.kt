/*
 * Sends blocking OkHttp requests to one backend whose root is CURRENT_BASE_URL. That root is read
 * once from the omnitouch.base_url system property or defaulted, and is shared by every instance
 * through the companion until switchToBackupServer replaces it. The four agent entry points differ
 * only in arguments and all funnel into doRequest, which adds memory, reflex-cache, plan and geo
 * context, picks the normal or the shorter-timeout client, records the elapsed time into a
 * five-sample latency window that sets health, and passes the reply to handleResponse.
 * handleResponse turns the body into an AgentResponse and, if it carries an auto_jump_url and
 * appContext has been set, tries up to four ways to open an external activity. The skill template,
 * speech, aggregate and ecommerce calls reuse the same client and base URL, and their failures
 * come back as STOP responses, null, empty strings or error fields instead of thrown exceptions.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.gson.GsonBuilder
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * OmniTouch 网络客户端
 *
 * 功能：
 * - 时延监控：滑动窗口记录最近5次延迟，动态切换Health三态(GOOD/DEGRADED/OFFLINE)
 * - 健康检查
 * - 超时处理
 * - 错误恢复
 */
class NetworkClient {

    /**
     * Holds state shared by every NetworkClient instance: the base URL and the Context used to
     * launch activities.
     */
    companion object {
        private const val TAG = "NetworkClient"

        // 服务器地址
        private const val BASE_URL_LOCAL  = "http://192.168.101.2:8090/"
        private const val BASE_URL_ADB    = "http://127.0.0.1:8090/"
        /**
         * Endpoints are appended directly to the base URL, as in "${CURRENT_BASE_URL}health", so
         * any root used here must end with '/'.
         */
        private const val BASE_URL_IP     = "https://203.0.113.10/"

        /**
         * GOOD means the window average is below 5000 ms, DEGRADED below 15000 ms, and OFFLINE
         * otherwise; only recordLatency changes it.
         */
        enum class Health { GOOD, DEGRADED, OFFLINE }

        /** 全局 Context 引用，供 handleGracefulExit 启动外部 App 使用 */
        @Volatile
        var appContext: Context? = null

        // 域名线路（备用，switchToBackupServer 切换到此）
        private const val BASE_URL_DOMAIN = "https://backend.example/"

        // 实际使用的 baseUrl（默认走 IP 线路）
        private var CURRENT_BASE_URL: String = System.getProperty("omnitouch.base_url") ?: BASE_URL_IP
    }

    /**
     * One Gson instance serializes every request body and parses every JSON reply except the skill
     * endpoints, which use org.json.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Shared by every JSON POST; the audio endpoints send their own audio/3gpp type.
     */
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Default client for all calls except completion-mode agent steps. Its 30 s read timeout means
     * a stalled reply can add a sample of 30000 ms or more, which alone moves the average sharply
     * toward OFFLINE.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))      // 仅使用 HTTP/1.1
        .build()

    // 补全场景专用客户端，更短超时
    private val completionClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    // ── 时延滑动窗口监控 ──
    private val recentLatencies = ArrayDeque<Long>()
    /**
     * Starts as GOOD before any sample exists; it is written under the recentLatencies lock but
     * read through health without it.
     */
    private var _health = Health.GOOD
    val health: Health get() = _health

    /**
     * 记录一次请求时延，更新滑动平均并动态切换 Health 三态
     * @param elapsedMs 本次请求耗时（毫秒）
     */
    fun recordLatency(elapsedMs: Long) {
        // The deque itself is the lock, so concurrent calls from different request threads update
        // the window and health one at a time.
        synchronized(recentLatencies) {
            recentLatencies.addLast(elapsedMs)
            // Keeps at most the five newest samples; a sixth push drops the oldest.
            if (recentLatencies.size > 5) {
                recentLatencies.removeFirst()
            }
            // The window is never empty here, since a value was just added. Example: samples 2000,
            // 3000, 4000, 20000 and 1000 average 6000, giving DEGRADED; with a single sample, the
            // average is that sample.
            val avg = recentLatencies.average()
            _health = when {
                avg < 5000 -> Health.GOOD
                avg < 15000 -> Health.DEGRADED
                else -> Health.OFFLINE
            }
            Log.d(TAG, "时延滑动窗口: avg=${avg.toInt()}ms, health=$_health")
        }
    }

    /**
     * 健康检查
     */
    fun checkHealth(): Boolean {
        // Same request as testConnection; only a 2xx status counts as healthy, and the body is
        // ignored.
        val request = Request.Builder()
            .url("${CURRENT_BASE_URL}health")
            .get()
            .addHeader("User-Agent", "OmniTouch-Android/1.0")
            .build()

        return try {
            // use closes the response so the pooled connection is released.
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            // Any I/O or timeout error reads as unhealthy instead of propagating; this check does
            // not feed the latency window.
            Log.e(TAG, "Health check failed", e)
            false
        }
    }

    /**
     * 请求 Agent 下一步决策
     */
    fun requestAgentStep(
        goal: String,
        ui_tree: List<Map<String, Any?>>,
        current_app: String,
        screenshotBase64: String? = null,
        lastStepResult: LastStepResult? = null,
        keyboardVisible: Boolean = false
    ): AgentResponse {
        // Full agent step on the default client; imageBase64 is null on this path.
        return doRequest(goal, ui_tree, current_app, screenshotBase64, null, lastStepResult, keyboardVisible, completion = false)
    }

    /**
     * 补全专用请求 — 使用补全客户端（更短超时），completion=true
     */
    fun requestCompletion(
        goal: String,
        ui_tree: List<Map<String, Any?>>,
        current_app: String,
        screenshotBase64: String,
        keyboardVisible: Boolean = false
    ): AgentResponse {
        // Same as requestCompletionStep but requires a screenshot; it uses completionClient.
        return doRequest(goal, ui_tree, current_app, screenshotBase64, null, null, keyboardVisible, completion = true)
    }

    /**
     * 聊天专用请求 — 不依赖截图/UI树，纯文本对话
     *
     * @param text 用户输入文本
     * @param history 对话历史（可选）
     * @param imageBase64 用户发的图片（可选）
     * @param initialIntent 初始 intent（可选）
     */
    fun requestChat(
        text: String,
        history: List<String>? = null,
        imageBase64: String? = null,
        initialIntent: String? = null
    ): AgentResponse {
        // Chat goes through the agent step endpoint with currentApp fixed to "chat" and an empty
        // UI tree, so it still gets the enriched goal, plan and geo context, and latency tracking.
        return doRequest(
            goal = text, uiTree = emptyList(), currentApp = "chat",
            screenshotBase64 = null, imageBase64 = imageBase64,
            lastStepResult = null, keyboardVisible = false, completion = false,
            history = history, initialIntent = initialIntent
        )
    }

    /**
     * 补全专用请求（截图可为空）— 使用补全客户端
     */
    fun requestCompletionStep(
        goal: String,
        uiTree: List<Map<String, Any?>>,
        currentApp: String,
        screenshot: String?,
        keyboardVisible: Boolean = false
    ): AgentResponse {
        // Differs from requestCompletion only in accepting a null screenshot.
        return doRequest(goal, uiTree, currentApp, screenshot, null, null, keyboardVisible, completion = true)
    }

    /**
     * 从服务端查询技能模板，未找到或失败时返回 null
     */
    fun lookupSkillTemplate(appPkg: String, intent: String): List<Map<String, Any>>? {
        // Returns null when the status is not "ok", when there is no steps array or no object
        // entries, or on any exception, including a body that is not JSON.
        return try {
            val body = JSONObject().apply {
                put("app_pkg", appPkg)
                put("intent", intent)
            }.toString()
            val resp = skillPost("/api/v1/skill/lookup", body)
            if (resp.optString("status") == "ok") {
                val stepsArr = resp.optJSONArray("steps") ?: return null
                val result = mutableListOf<Map<String, Any>>()
                for (i in 0 until stepsArr.length()) {
                    // Array entries that are not objects are skipped rather than failing the
                    // lookup.
                    val stepObj = stepsArr.optJSONObject(i) ?: continue
                    val map = mutableMapOf<String, Any>()
                    for (key in stepObj.keys()) {
                        // Values stay as org.json types, so nested objects remain JSONObject and a
                        // JSON null arrives as JSONObject.NULL rather than Kotlin null.
                        map[key] = stepObj.get(key)
                    }
                    result.add(map)
                }
                // An array that yields no step maps is treated the same as not found.
                if (result.isNotEmpty()) result else null
            } else null
        } catch (e: Exception) {
            Log.w(TAG, "SkillTemplate lookup failed: ${e.message}")
            null
        }
    }

    /** 上传技能模板到服务端 */
    fun uploadSkillTemplate(appPkg: String, intent: String, steps: List<SkillStore.SkillStep>) {
        // The server reply is ignored, and any failure is only logged.
        try {
            val stepsArr = JSONArray()
            for (s in steps) {
                val stepObj = JSONObject().apply {
                    put("action", s.action)
                    // A null target or value omits the key instead of writing a JSON null.
                    s.target?.let { put("target", it) }
                    s.value?.let { put("value", it) }
                }
                stepsArr.put(stepObj)
            }
            val body = JSONObject().apply {
                put("app_pkg", appPkg)
                put("intent", intent)
                put("steps", stepsArr)
                put("device", Build.MODEL)
            }.toString()
            skillPost("/api/v1/skill/upload", body)
        } catch (e: Exception) {
            Log.w(TAG, "SkillTemplate upload failed: ${e.message}")
        }
    }

    /**
     * Throws on network errors or a body that is not JSON, and both callers catch this. The status
     * code is not consulted, so an error body that is valid JSON is returned like any other.
     */
    private fun skillPost(path: String, jsonBody: String): JSONObject {
        val requestBody = jsonBody.toRequestBody(JSON_MEDIA_TYPE)
        // The path starts with '/', so trimming the base prevents a doubled slash: ".../" plus
        // "/api/v1/skill/lookup" becomes ".../api/v1/skill/lookup".
        val request = Request.Builder()
            .url("${CURRENT_BASE_URL.trimEnd('/')}$path")
            .post(requestBody)
            .build()
        return client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: "{}"
            // A missing body becomes "{}", so the caller finds no status field.
            JSONObject(body)
        }
    }

    private fun doRequest(
        goal: String,
        uiTree: List<Map<String, Any?>>,
        currentApp: String,
        screenshotBase64: String?,
        imageBase64: String?,
        lastStepResult: LastStepResult?,
        keyboardVisible: Boolean,
        completion: Boolean,
        history: List<String>? = null,
        initialIntent: String? = null
    ): AgentResponse {
        // Taken before prompt enrichment and serialization, so the recorded latency includes that
        // local work as well as the network round trip.
        val startTime = System.currentTimeMillis()
        
        // Inject semantic context and reflex cache hint into the prompt
        val enrichedGoal = MemoryBank.injectContextToPrompt(goal)
        // The hint is appended only when the cache returns one for this app.
        val cacheHint = ReflexCache.buildPromptHint(currentApp)
        val finalGoal = if (cacheHint != null) "$enrichedGoal$cacheHint" else enrichedGoal
        val planContext = PlanTracker.generatePlanContext()
        
        // 诊断日志 — 记录请求关键信息
        Log.d(TAG, "=== NETWORK CLIENT DEBUG ===")
        Log.d(TAG, "Completion mode: $completion")
        Log.d(TAG, "History: ${history?.size ?: 0} msgs")
        Log.d(TAG, "UI Tree Size: ${uiTree.size}")
        Log.d(TAG, "Has Screenshot: ${screenshotBase64 != null}")
        
        // Gson omits null fields by default, so an absent screenshot, image, history or intent is
        // not sent at all.
        val requestBody = AgentRequest(
            goal = finalGoal,
            ui_tree = uiTree,
            current_app = currentApp,
            screenshot_base64 = screenshotBase64,
            image_base64 = imageBase64,
            last_step_result = lastStepResult,
            plan_context = planContext,
            keyboard_visible = keyboardVisible,
            completion = completion,
            history = history,
            initial_intent = initialIntent,
            geo_context = GeoProvider.getGeoContext()
        )

        val jsonBody = gson.toJson(requestBody)
        // Only the first 200 characters are logged, which keeps base64 image data out of the log.
        Log.d(TAG, "Sending request: ${jsonBody.take(200)}")
        
        val requestBodyObj = jsonBody.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("${CURRENT_BASE_URL}api/v1/agent/step")
            .post(requestBodyObj)
            .addHeader("User-Agent", "OmniTouch-Android/1.0")
            .build()

        return try {
            // Completion mode uses the client with 15/20/15 s timeouts instead of 20/30/20 s.
            val httpClient = if (completion) completionClient else client
            httpClient.newCall(request).execute().use { response ->
                val elapsed = System.currentTimeMillis() - startTime
                // Every reply is recorded before parsing, including those with error statuses.
                recordLatency(elapsed)
                handleResponse(response)
            }
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            // Failures are recorded too. Four 1000 ms samples plus one 30000 ms timeout average
            // 6800, turning health DEGRADED.
            recordLatency(elapsed)
            Log.e(TAG, "Request failed", e)
            // Network failures come back as a STOP response with the message in thought_process
            // rather than as an exception.
            createErrorResponse("Network error: ${e.message}", "Connection failed")
        }
    }

    private fun handleResponse(response: Response): AgentResponse {
        try {
            // The body can be read only once, so it is kept in bodyString for both logging and
            // parsing.
            val bodyString = response.body?.string()

            Log.d(TAG, "Response status: ${response.code}, body length: ${bodyString?.length}")
            Log.d(TAG, "Response body preview: ${bodyString?.take(200)}")

            // Non-2xx statuses become STOP responses without the body being examined.
            if (!response.isSuccessful || bodyString == null) {
                Log.e(TAG, "Server error: ${response.code}")
                return createErrorResponse("Server error: ${response.code}", "Backend returned error")
            }

            // Pre-clean plan fields: replace string-typed plan fields with empty objects before Gson parsing
            var cleanedBody = bodyString.replace(Regex("\"plan_update\":\\s*\"[^\"]*\""), "\"plan_update\":{}")
            // Gson expects objects for plan and plan_update, so a plain string value such as
            // "plan": "x" is first rewritten to "plan":{}. A string containing an escaped quote
            // does not match and is left as is.
            cleanedBody = cleanedBody.replace(Regex("\"plan\":\\s*\"[^\"]*\""), "\"plan\":{}")
            val agentResponse = gson.fromJson(cleanedBody, AgentResponse::class.java)
            Log.d(TAG, "Parsed successfully: ${agentResponse.action}")

            // 若响应带跳转链接，自动拉起外部 App
            Log.i(TAG, "DEBUG: auto_jump_url='${agentResponse.auto_jump_url}', " +
                "wxa='${agentResponse.wxa_app_id}', modality='${agentResponse.output_modality}'")
            // Runs on the calling thread before the reply is returned, so any launch happens even
            // if the caller then discards the response.
            handleGracefulExit(agentResponse)

            return agentResponse
        } catch (e: Exception) {
            Log.e(TAG, "JSON parse failed", e)
            // Malformed JSON, or a body Gson cannot map, is reported as a STOP response instead of
            // propagating.
            return createErrorResponse("Parse error: ${e.message}", "Invalid response format")
        }
    }

    /**
     * 根据 auto_jump_url 拉起外部 App
     *
     * 策略：
     *   1. onetravel:// 深链直拉目标 App（后端携带经纬度时附带坐标）
     *   2. 通用深链 auto_jump_url
     *   3. 微信小程序 Intent
     *   4. 再次尝试通用深链（最终兜底）
     */
    private fun handleGracefulExit(resp: AgentResponse) {
        // Nothing is launched unless the reply names a non-blank auto_jump_url and appContext was
        // set beforehand.
        val deeplink = resp.auto_jump_url
        if (deeplink.isNullOrBlank()) return
        val ctx = appContext ?: return

        // 目标 App 包名（后端未指定时使用默认包名）
        val targetPkg = resp.app_pkg ?: "com.sdu.didi.psnger"
        // Each later strategy runs only if every earlier one threw.
        var launched = false

        // ── Strategy 1: onetravel:// 深链直拉目标 App ──
        try {
            // Coordinates are added only when all four are present; otherwise the URL has no
            // query. This URL is built from the reply's coordinates, not from auto_jump_url.
            val deeplinkWithCoords = if (resp.dest_lat != null && resp.dest_lng != null &&
                resp.src_lat != null && resp.src_lng != null) {
                // 携带起终点经纬度
                "onetravel://home/entrance?dlat=${resp.dest_lat}&dlng=${resp.dest_lng}&slat=${resp.src_lat}&slng=${resp.src_lng}"
            } else {
                "onetravel://home/entrance"
            }

            Log.i(TAG, "direct-to-app: $deeplinkWithCoords")
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkWithCoords)).apply {
                    // setPackage limits resolution to targetPkg, so if that app is not installed,
                    // startActivity throws and the next strategy runs.
                    setPackage(targetPkg)
                    // NEW_TASK is needed because the stored Context is not necessarily an
                    // Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            launched = true
            Log.i(TAG, "direct-to-app OK: $targetPkg")
        } catch (e: Exception) {
            Log.w(TAG, "direct-to-app failed: ${e.message}")
        }

        // ── Strategy 2: generic deeplink（兜底） ──
        if (!launched) {
            try {
                // Opens auto_jump_url with whatever app handles it, with no package restriction.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                launched = true
                Log.i(TAG, "generic launch OK: $deeplink")
            } catch (e: Exception) {
                Log.w(TAG, "generic launch failed: ${e.message}")
            }
        }

        // ── Strategy 3: WeChat Mini Program ──
        if (!launched && !resp.wxa_app_id.isNullOrBlank()) {
            try {
                // The path defaults to the index page and is URL-encoded, so "pages/index/index"
                // becomes "pages%2Findex%2Findex" in the query.
                val wxaUrl = "weixin://app/${resp.wxa_app_id}/jump" +
                    "?path=${URLEncoder.encode(resp.wxa_path ?: "pages/index/index", "UTF-8")}"
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(wxaUrl)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                launched = true
                Log.i(TAG, "WeChat Mini Program launched: ${resp.wxa_app_id}")
            } catch (e: Exception) {
                Log.w(TAG, "WeChat Mini Program failed: ${e.message}")
            }
        }

        // ── Strategy 4: 再次尝试通用深链（最终兜底） ──
        if (!launched) {
            try {
                // Sends the same intent as the second strategy; the outcome is only logged.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                Log.i(TAG, "generic launch OK")
            } catch (e: Exception) {
                Log.w(TAG, "all launch strategies failed")
            }
        }
    }

    /**
     * Errors take the form of a normal AgentResponse with action STOP, so callers receive one type
     * whether or not the request succeeded.
     */
    private fun createErrorResponse(thoughtProcess: String, stopReason: String): AgentResponse {
        return AgentResponse(
            thought_process = thoughtProcess,
            action = "STOP",
            stop_reason = stopReason
        )
    }

    /**
     * 测试连接
     */
    fun testConnection(): ConnectionTestResult {
        // Timing starts before the request is built and is reported on success, on an error status
        // and on an exception alike.
        val startTime = System.currentTimeMillis()
        return try {
            val request = Request.Builder()
                .url("${CURRENT_BASE_URL}health")
                .get()
                .addHeader("User-Agent", "OmniTouch-Android/1.0")
                .build()

            client.newCall(request).execute().use { response ->
                val time = System.currentTimeMillis() - startTime
                // A non-2xx status is reported as a failure with its own message, distinct from
                // exception messages.
                if (response.isSuccessful) {
                    ConnectionTestResult(
                        success = true,
                        message = "Connected successfully",
                        responseTime = time
                    )
                } else {
                    ConnectionTestResult(
                        success = false,
                        message = "Health check returned false",
                        responseTime = time
                    )
                }
            }
        } catch (e: Exception) {
            // A null exception message becomes "Unknown error".
            ConnectionTestResult(
                success = false,
                message = e.message ?: "Unknown error",
                responseTime = System.currentTimeMillis() - startTime
            )
        }
    }

    /**
     * 切换到备用服务器
     */
    fun switchToBackupServer() {
        // Writes the companion field, so every instance and every later request uses the backup
        // root.
        CURRENT_BASE_URL = BASE_URL_DOMAIN
    }

    /**
     * 获取当前使用的 baseUrl（用于调试）
     */
    fun getCurrentBaseUrl(): String = CURRENT_BASE_URL

    /** TTS 语音合成响应 */
    data class TtsResponse(
        val success: Boolean = false,
        val audio: String = "",
        val format: String = "wav",
        val size: Int = 0,
        val voice: String = "",
        val error: String = ""
    )

    /**
     * TTS 语音合成 — 调用后端 /api/v1/agent/tts
     *
     * @param text 输入文字
     * @param voice 声音名称(默认 Cherry)
     * @return TtsResponse
     */
    fun textToSpeech(text: String, voice: String = "Cherry"): TtsResponse {
        /**
         * This call does not feed the latency window.
         */
        val url = "${CURRENT_BASE_URL}api/v1/agent/tts"
        val body = gson.toJson(mapOf("text" to text, "voice" to voice))
        val requestBody = body.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(url).post(requestBody).build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bodyStr = resp.body?.string() ?: "{}"
                    gson.fromJson(bodyStr, TtsResponse::class.java)
                } else {
                    // Both non-2xx statuses and exceptions are reported in error, with success
                    // left false.
                    TtsResponse(error = "TTS HTTP ${resp.code}")
                }
            }
        } catch (e: Exception) {
            TtsResponse(error = "TTS 异常: ${e.message}")
        }
    }

    /** 一步式语音指令响应 */
    data class VoiceCommandResponse(
        val success: Boolean = false,
        val voice_text: String = "",
        val ai_text: String = "",
        val audio: String = "",
        val audio_format: String = "wav",
        val audio_size: Int = 0,
        val error: String = ""
    )

    /**
     * 发送语音指令音频到后端 /api/v1/agent/voice/command
     *
     * @param audioData 音频字节数据
     * @return VoiceCommandResponse
     */
    fun voiceCommand(audioData: ByteArray): VoiceCommandResponse {
        val url = "${CURRENT_BASE_URL}api/v1/agent/voice/command"
        /**
         * Raw bytes are posted as audio/3gpp, and a successful reply is parsed into
         * VoiceCommandResponse.
         */
        val body = audioData.toRequestBody("audio/3gpp".toMediaType())
        val request = Request.Builder()
            .url(url).post(body)
            .addHeader("Content-Type", "audio/3gpp")
            .build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val str = resp.body?.string() ?: "{}"
                    gson.fromJson(str, VoiceCommandResponse::class.java)
                } else {
                    VoiceCommandResponse(error = "VoiceCmd HTTP ${resp.code}")
                }
            }
        } catch (e: Exception) {
            VoiceCommandResponse(error = "VoiceCmd 异常: ${e.message}")
        }
    }

    /** 发送二进制音频数据到后端进行语音识别，失败时返回空字符串 */
    fun postAudioBinary(audioData: ByteArray): String {
        val startTime = System.currentTimeMillis()
        val url = "${CURRENT_BASE_URL}api/v1/agent/voice"
        Log.d(TAG, "发送语音数据: ${audioData.size} 字节到 $url")

        val requestBody = audioData.toRequestBody("audio/3gpp".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("User-Agent", "OmniTouch-Android/1.0")
            .addHeader("Content-Type", "audio/3gpp")
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val elapsed = System.currentTimeMillis() - startTime
                // Unlike textToSpeech and voiceCommand, this call feeds the latency window on both
                // success and failure.
                recordLatency(elapsed)
                
                val responseBody = response.body?.string()

                if (!response.isSuccessful || responseBody == null) {
                    Log.e(TAG, "语音识别请求失败: ${response.code}")
                    // This returns from the function out of the inline use block, and the response
                    // is still closed before "" is returned.
                    return ""
                }

                Log.d(TAG, "语音识别响应: ${responseBody.take(200)}")
                // The raw body string is returned without parsing.
                responseBody
            }
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            recordLatency(elapsed)
            Log.e(TAG, "语音识别请求异常", e)
            ""
        }
    }

    /**
     * 多端聚合请求 — 将 goal 与 platforms 列表发送到后端聚合接口
     */
    fun requestAggregate(goal: String, platforms: List<Map<String, Any?>>): AgentResponse {
        return try {
            // The goal is sent as given, without the memory, cache or plan enrichment that
            // doRequest adds.
            val jsonBody = gson.toJson(mapOf("goal" to goal, "platforms" to platforms))
            val body = jsonBody.toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url("${CURRENT_BASE_URL}api/v1/agent/aggregate")
                .post(body)
                .addHeader("User-Agent", "OmniTouch-Android/1.0")
                .build()
            val resp = client.newCall(request).execute()
            // Goes through handleResponse, so an aggregate reply can also trigger an external
            // launch; no latency is recorded.
            handleResponse(resp)
        } catch (e: Exception) {
            Log.e(TAG, "Aggregate request failed", e)
            createErrorResponse("Aggregate error: ${e.message}", "Aggregation failed")
        }
    }

    /**
     * 电商链接转换 — 将 item_id / goods_sign 发送到后端转换接口
     *
     * @param itemId  商品 ID (nullable)
     * @param goodsSign 商品签名 (nullable)
     * @return 后端返回的 Map，参数均为空或转换失败时返回 null
     */
    fun ecommerceConvert(itemId: String?, goodsSign: String?): Map<String, Any>? {
        return try {
            val params = buildMap<String, Any> {
                // Blank values are dropped, so only non-blank identifiers are sent.
                if (!itemId.isNullOrBlank()) put("item_id", itemId)
                if (!goodsSign.isNullOrBlank()) put("goods_sign", goodsSign)
            }
            // With neither identifier present, no request is made.
            if (params.isEmpty()) return null

            val jsonBody = gson.toJson(params)
            val body = jsonBody.toRequestBody(JSON_MEDIA_TYPE)
            val request = Request.Builder()
                .url("${CURRENT_BASE_URL}api/v1/ecommerce/convert")
                .post(body)
                .addHeader("User-Agent", "OmniTouch-Android/1.0")
                .build()
            val resp = client.newCall(request).execute()
            val str = resp.body?.string()
            if (resp.isSuccessful && str != null) {
                // Gson maps untyped JSON into a map whose numbers are Double. A body that is not
                // an object either throws, which is caught, or fails the cast, and both cases
                // yield null.
                gson.fromJson(str, Map::class.java) as? Map<String, Any>
            } else {
                Log.e(TAG, "Ecommerce convert failed: ${resp.code}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ecommerce convert error", e)
            null
        }
    }
}
