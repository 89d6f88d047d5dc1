/*
 * STAND-IN for the OmniTouch backend, which cannot be had here: a small HTTP + WebSocket server on
 * okhttp3 MockWebServer, bound to 127.0.0.1. It is not the real service; it answers only what the
 * app calls, computing every answer from the request by these plain rules:
 *
 * POST /api/v1/agent/step, chat mode (current_app "chat"): the user's text is the first line of
 * goal, the rest is context the app injected. First matching rule wins:
 *   image_base64            -> user_message naming the decoded image's width x height
 *   a URL in the text       -> auto_jump_url = that URL, user_message
 *   比价 / 对比              -> action START_PLAN, plan {description, steps: {id, platform, goal} per
 *                              platform named in the text (淘宝 京东 拼多多 美团)}
 *   还是                     -> chat_options = the alternatives around 还是, user_message = a question
 *   记住                     -> chat_prefs = every "k=v" in the text, user_message confirms them
 *   帮我 / 搜索 / 打开         -> chat_has_action, chat_execute_intent = the text
 *   清单                     -> card_type "info", card_data {title, summary, ai_insight, items:
 *                              label/value per listed word, actions copy / link / save}
 *   otherwise               -> user_message repeating the text and the context it was given
 * POST /api/v1/agent/step, agent mode (any other current_app), from ui_tree, current_app and
 * last_step_result; keyword = the goal's first line after 搜索:
 *   goal hint "[已安装应用: X=pkg]", pkg != current_app, last step not a successful LAUNCH_APP
 *                           -> LAUNCH_APP app_pkg = pkg
 *   last step failed        -> STOP with stop_reason only
 *   last step a successful CLICK / PRESS_SEARCH_KEY -> STOP with user_message, card_type
 *                              "search_result", card_data items (label, value = price, item_id) for
 *                              every tree text carrying a ¥ price, app_pkg = current_app,
 *                              intent "search", payload = keyword
 *   last step a successful INPUT_TEXT -> CLICK the clickable node whose text holds 搜索, else
 *                              PRESS_SEARCH_KEY
 *   an empty input node     -> INPUT_TEXT of the keyword into it
 *   otherwise               -> STOP with stop_reason only
 * POST /api/v1/agent/aggregate: every platform item becomes {platform_name, main_title,
 *   highlight_price}; is_best_choice marks the lowest price; card_type "comparison".
 * POST /api/v1/ecommerce/convert: item_id -> links.taobao.short_url, goods_sign ->
 *   links.pdd.short_url, each built from the id.
 * POST /api/v1/agent/tts: a 16 kHz 16-bit mono PCM WAV of a quiet tone, 80 ms per character.
 * POST /api/v1/skill/upload | lookup: templates kept in memory per app_pkg + intent; lookup answers
 *   status "ok" with the steps, else status "not_found".
 * WebSocket /voice/: start_session -> session_ready; audio_chunk -> PCM gathered and a partial
 *   transcription "语音输入…" (is_final false); audio_end -> transcription (is_final) then
 *   agent_done; interrupt -> interrupt_ack; cancel drops the audio.
 *   Speech recognition cannot be had: the transcript is a plain stand-in, "语音输入 N.N 秒", the
 *   duration of the audio received.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn {
    private val server = MockWebServer()
    private val gson = Gson()
    /** Skill templates uploaded, per "app_pkg:intent". */
    val skills = ConcurrentHashMap<String, JsonArray>()

    /** Every HTTP request received: path and JSON body. */
    val received = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/voice/"

    fun start(): BackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stepRequests(): List<JsonObject> = received.filter { it.first == "/api/v1/agent/step" }.map { it.second }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (path.startsWith("/voice")) return MockResponse().withWebSocketUpgrade(VoiceSession())
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }
        received += path to body
        val answer = when (path) {
            "/api/v1/agent/step" -> if (body.str("current_app") == "chat") chat(body) else agent(body)
            "/api/v1/agent/aggregate" -> aggregate(body)
            "/api/v1/ecommerce/convert" -> convert(body)
            "/api/v1/agent/tts" -> tts(body)
            "/api/v1/skill/upload" -> {
                skills[body.str("app_pkg") + ":" + body.str("intent")] = body.getAsJsonArray("steps")
                mapOf("status" to "ok")
            }
            "/api/v1/skill/lookup" -> skills[body.str("app_pkg") + ":" + body.str("intent")]
                ?.let { mapOf("status" to "ok", "steps" to it) } ?: mapOf("status" to "not_found")
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer))
    }

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    // ── chat mode ──
    private fun chat(body: JsonObject): Map<String, Any?> {
        val goal = body.str("goal")
        val text = goal.substringBefore('\n')
        val context = goal.substringAfter('\n', "").trim()
        val url = Regex("""https?://\S+""").find(text)?.value
        val image = body.str("image_base64")
        return when {
            image.isNotEmpty() -> {
                val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image)))
                mapOf("action" to "STOP", "user_message" to "收到一张 ${img?.width ?: 0}x${img?.height ?: 0} 的图片：$text")
            }
            url != null -> mapOf("action" to "STOP", "auto_jump_url" to url, "user_message" to "正在为你打开 $url")
            text.contains("比价") || text.contains("对比") -> {
                val platforms = PLATFORMS.filter { text.contains(it) }
                val keyword = (PLATFORMS + listOf("比价", "对比", "帮我", "在", "和", "、", "，", " "))
                    .fold(text) { acc, w -> acc.replace(w, "") }
                mapOf("action" to "START_PLAN", "plan" to mapOf(
                    "description" to "${platforms.joinToString("、")}比价$keyword",
                    "steps" to platforms.mapIndexed { i, p -> mapOf("id" to i + 1, "platform" to p, "goal" to "在${p}搜索$keyword") }))
            }
            text.contains("还是") -> mapOf("action" to "STOP", "user_message" to "你想要哪一个？",
                "chat_options" to text.trimEnd('？', '?').split("还是").map { it.trim() }.filter { it.isNotEmpty() })
            text.contains("记住") -> {
                val prefs = Regex("""([^\s=，,]+)\s*=\s*([^\s，,]+)""").findAll(text.substringAfter("记住"))
                    .map { "${it.groupValues[1]}=${it.groupValues[2]}" }.toList()
                mapOf("action" to "STOP", "chat_prefs" to prefs, "user_message" to "好的，已记住：${prefs.joinToString("，")}")
            }
            listOf("帮我", "搜索", "打开").any { text.contains(it) } ->
                mapOf("action" to "STOP", "chat_has_action" to true, "chat_execute_intent" to text)
            text.contains("清单") -> {
                val words = text.substringAfter("清单").split(Regex("[\\s，,、：:]+")).filter { it.isNotEmpty() }
                mapOf("action" to "STOP", "user_message" to "清单共 ${words.size} 项", "card_type" to "info",
                    "card_data" to mapOf(
                        "title" to text, "summary" to "共 ${words.size} 项",
                        "ai_insight" to "最长的一项是${words.maxByOrNull { it.length } ?: ""}",
                        "items" to words.mapIndexed { i, w -> mapOf("label" to "第${i + 1}项", "value" to w) },
                        "actions" to listOf(
                            mapOf("label" to "复制", "type" to "copy"),
                            mapOf("label" to "查看", "type" to "link", "url" to "https://s.taobao.com/search?q=${words.firstOrNull() ?: ""}"),
                            mapOf("label" to "收藏", "type" to "save"))))
            }
            else -> mapOf("action" to "STOP",
                "user_message" to "你说的是「$text」" + if (context.isNotEmpty()) "（已知：$context）" else "")
        }
    }

    // ── agent mode ──
    private fun agent(body: JsonObject): Map<String, Any?> {
        val goal = body.str("goal")
        val currentApp = body.str("current_app")
        val tree = body.getAsJsonArray("ui_tree")?.map { it.asJsonObject } ?: emptyList()
        val last = body.get("last_step_result")?.takeIf { it.isJsonObject }?.asJsonObject
        val lastOk = last?.get("success")?.asBoolean == true
        val lastAction = last?.str("action") ?: ""
        val keyword = goal.substringBefore('\n').substringAfter("搜索").trim()
        val hint = Regex("""\[已安装应用: [^=\]]+=([^\]]+)]""").find(goal)?.groupValues?.get(1)
        val input = tree.firstOrNull { it.str("type") == "input" }
        return when {
            hint != null && hint != currentApp && !(lastOk && lastAction == "LAUNCH_APP") ->
                mapOf("action" to "LAUNCH_APP", "app_pkg" to hint)
            last != null && !lastOk -> mapOf("action" to "STOP", "stop_reason" to "上一步 $lastAction 失败：${last.str("error")}")
            lastOk && (lastAction == "CLICK" || lastAction == "PRESS_SEARCH_KEY") -> {
                val items = tree.mapNotNull { n ->
                    val t = n.str("text")
                    val price = Regex("""[¥￥]\s*\d+(\.\d+)?""").find(t)?.value ?: return@mapNotNull null
                    mapOf("label" to t.replace(price, "").trim(), "value" to price,
                        "item_id" to n.str("id").filter { it.isDigit() })
                }
                mapOf("action" to "STOP", "user_message" to "找到 ${items.size} 件「$keyword」商品",
                    "card_type" to "search_result",
                    "card_data" to mapOf("title" to "$keyword 搜索结果", "summary" to "共 ${items.size} 件", "items" to items),
                    "app_pkg" to currentApp, "intent" to "search", "payload" to keyword)
            }
            lastOk && lastAction == "INPUT_TEXT" ->
                tree.firstOrNull { it.get("clickable")?.asBoolean == true && it.str("text").contains("搜索") }
                    ?.let { mapOf("action" to "CLICK", "target_id" to it.str("id")) }
                    ?: mapOf("action" to "PRESS_SEARCH_KEY")
            input != null && input.str("text").isEmpty() ->
                mapOf("action" to "INPUT_TEXT", "target_id" to input.str("id"), "input_text" to keyword)
            else -> mapOf("action" to "STOP", "stop_reason" to "页面上没有可用的输入框")
        }
    }

    private fun aggregate(body: JsonObject): Map<String, Any?> {
        val items = body.getAsJsonArray("platforms")?.flatMap { p ->
            val platform = p.asJsonObject.str("platform")
            p.asJsonObject.getAsJsonArray("items")?.map { it.asJsonObject }?.map {
                mapOf("platform_name" to platform, "main_title" to it.str("label"), "highlight_price" to it.str("value"))
            } ?: emptyList()
        } ?: emptyList()
        fun price(item: Map<String, String>) = item.getValue("highlight_price").filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: Double.MAX_VALUE
        val best = items.minByOrNull { price(it) }
        val summary = best?.let { "最低价：${it["platform_name"]} ${it["main_title"]} ${it["highlight_price"]}" } ?: "没有可比较的商品"
        return mapOf("action" to "STOP", "user_message" to summary, "card_type" to "comparison",
            "card_data" to mapOf("title" to body.str("goal"), "summary" to summary,
                "items" to items.map { it + ("is_best_choice" to (it === best)) }))
    }

    private fun convert(body: JsonObject): Map<String, Any?> {
        val links = mutableMapOf<String, Any>()
        body.str("item_id").takeIf { it.isNotEmpty() }?.let { links["taobao"] = mapOf("short_url" to "https://s.click.taobao.com/t/$it") }
        body.str("goods_sign").takeIf { it.isNotEmpty() }?.let { links["pdd"] = mapOf("short_url" to "https://p.pinduoduo.com/g/$it") }
        return mapOf("links" to links)
    }

    private fun tts(body: JsonObject): Map<String, Any?> {
        val samples = body.str("text").length * 16000 * 80 / 1000
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((2000 * sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
        val wav = wavHeader(samples * 2) + pcm.array()
        return mapOf("success" to true, "audio" to Base64.getEncoder().encodeToString(wav), "format" to "wav",
            "size" to wav.size, "voice" to body.str("voice"))
    }

    private fun wavHeader(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(16000); putInt(32000)
        putShort(2); putShort(16); put("data".toByteArray()); putInt(dataSize)
    }.array()

    private inner class VoiceSession : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            when (msg.str("type")) {
                "start_session" -> webSocket.send(gson.toJson(mapOf("type" to "session_ready", "session_id" to "voice-${System.identityHashCode(this)}")))
                "audio_chunk" -> {
                    pcm.write(Base64.getDecoder().decode(msg.str("data")))
                    webSocket.send(gson.toJson(mapOf("type" to "transcription", "text" to "语音输入…", "is_final" to false)))
                }
                "audio_end" -> {
                    val seconds = pcm.size() / 32000.0
                    webSocket.send(gson.toJson(mapOf("type" to "transcription", "text" to "语音输入 ${"%.1f".format(seconds)} 秒", "is_final" to true)))
                    webSocket.send(gson.toJson(mapOf("type" to "agent_done", "modality" to "text", "action" to "NONE")))
                    pcm.reset()
                }
                "interrupt" -> webSocket.send(gson.toJson(mapOf("type" to "interrupt_ack", "reason" to msg.str("reason"))))
                "cancel" -> pcm.reset()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }

    companion object {
        private val PLATFORMS = listOf("淘宝", "京东", "拼多多", "美团")

        @Volatile
        private var shared: BackendStandIn? = null

        /** One stand-in per JVM; points the app's settings (omnitouch.base_url / omnitouch.ws_url) at it. */
        @Synchronized
        fun startShared(): BackendStandIn = shared ?: BackendStandIn().start().also {
            System.setProperty("omnitouch.base_url", it.baseUrl)
            System.setProperty("omnitouch.ws_url", it.wsUrl)
            shared = it
        }
    }
}
