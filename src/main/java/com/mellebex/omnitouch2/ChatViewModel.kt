/*
 * Holds the chat screen's state and turns each typed command into either a direct agent run or a
 * server chat request whose response selects one outcome. sendCommand records the message, keeps a
 * rolling 20-entry text history and an optional locked intent, then on an IO coroutine tries
 * SequenceReflexCache first. On a miss it calls requestChat and branches on the response: start a
 * TaskOrchestrator plan, open a deep link, show a card, run the agent, offer option buttons or
 * show plain text. Agent results reach the list through observeAgent and appendResult. Every state
 * edit goes through _state.update, every added non-status message is saved by persistMessages once
 * initDatabase has stored a context, and bindAgent must run before any path that uses
 * agentExecutor.
 */
package com.mellebex.omnitouch2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.ConcurrentLinkedDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel scope owns every coroutine launched here, so IO work, the agent observer and
 * orchestrator listeners all end when the ViewModel is cleared.
 */
class ChatViewModel : ViewModel() {

    /**
     * Read by sendCommand, executeDirect and the orchestrator listener; any of these paths throws
     * if bindAgent has not run first.
     */
    lateinit var agentExecutor: AgentExecutor
        private set
    /**
     * Created on the first START_PLAN response and reused afterwards, keeping the executor and
     * network client it was first built with.
     */
    private var orchestrator: TaskOrchestrator? = null
    /**
     * Application context, so holding it in the ViewModel does not keep an Activity alive; null
     * until initDatabase runs.
     */
    private var appContext: android.content.Context? = null

    fun bindAgent(executor: AgentExecutor) {
        // Only the first executor is kept; later calls are ignored, so a recreated screen cannot
        // swap the executor under running work.
        if (!::agentExecutor.isInitialized) {
            agentExecutor = executor
        }
    }

    /**
     * Replaces the default greeting with the saved list when one exists; otherwise keeps a single
     * greeting and clears the memory context for a fresh start.
     */
    fun initDatabase(context: android.content.Context) {
        appContext = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            val saved = ChatHistoryStore.load(context)
            if (saved.isNotEmpty()) {
                _state.update { it.copy(messages = saved) }
            } else {
                MemoryBank.injectContextToPrompt("")
                val greeting = ChatMessage(
                    type = MessageType.AGENT_TEXT,
                    text = "你好，我是淘沙龙虾。告诉我你想做什么。"
                )
                _state.update { it.copy(messages = listOf(greeting)) }
            }
        }
    }

    private fun persistMessages() {
        // Saving does nothing until initDatabase has set appContext. Each save reads the newest
        // list under the store's lock, so a save that runs late never writes an older list.
        val ctx = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            synchronized(ChatHistoryStore) { ChatHistoryStore.save(ctx, _state.value.messages) }
        }
    }

    /**
     * The default messages list already holds the greeting, so the screen shows something before
     * initDatabase finishes loading.
     */
    data class ChatState(
        val messages: List<ChatMessage> = listOf(
            ChatMessage(type = MessageType.AGENT_TEXT, text = "你好，我是淘沙龙虾。告诉我你想做什么。")
        ),
        val inputText: String = "",
        val keepAppForeground: Boolean = false,
        val isAgentActive: Boolean = false
    )

    /**
     * Both Main and IO coroutines write here; update reapplies its lambda if another write lands
     * in between, so neither edit is lost.
     */
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /**
     * This is the rolling text context sent with each chat request. Each entry is prefixed by
     * speaker. Main and IO coroutines both add to it, so it is a concurrent deque.
     */
    private val chatHistory = ConcurrentLinkedDeque<String>()

    // 新会话时重置 initialIntent
    private var lastInteractionTime = System.currentTimeMillis()
    /**
     * Sent with every chat request; set from the first command naming both a platform and an
     * action, cleared on a new session or after an action runs.
     */
    private var initialIntent: String? = null  // 初始意图（平台+动作指令）

    private fun addToHistory(msg: String) {
        // Caps the context at 20 entries: with 20 present, the oldest is dropped before the new
        // one is added, so the size stays 20.
        if (chatHistory.size >= 20) chatHistory.removeFirst()
        chatHistory.addLast(msg)
    }

    /**
     * Holds the current agent-state collector so observeAgent can cancel it before starting
     * another.
     */
    private var observerJob: Job? = null

    /**
     * Time of the last accepted Result, compared in observeAgent to drop repeats.
     */
    private var lastResultTime: Long = 0  // Result event deduplication

    // ── sendCommand ─────────────────────────────────────────────────
    fun sendCommand(text: String, networkClient: NetworkClient, imageBase64: String? = null, suppressUserMessage: Boolean = false) {
        val cmd = text.trim()
        // An image with no text is still sent, with an empty command string.
        if (cmd.isBlank() && imageBase64 == null) return

        if (!suppressUserMessage) {
            appendUserMessage(cmd)
        }
        // Added before the request so the history passed to requestChat already includes this
        // message.
        addToHistory("用户: $cmd")  // 用户消息也进入聊天历史，AI 能看到完整上下文

        val now = System.currentTimeMillis()
        // 15 * 60 * 1000 = 900000 ms; a command arriving more than fifteen minutes after the
        // previous one starts a new session.
        if (now - lastInteractionTime > 15 * 60 * 1000) {
            chatHistory.clear()
            initialIntent = null  // 新会话清空
            // clear() just removed the entry added above, so the current message is added again as
            // the first entry of the new session.
            addToHistory("用户: $cmd")  // 重置后该消息也要保留
        }
        lastInteractionTime = now

        // 收集第一条完整指令作为 initialIntent（锁定一次后不再覆盖）
        if (initialIntent == null) {
            val platforms = listOf("京东","淘宝","拼多多","美团","抖音","哔哩哔哩","B站","小红书","携程")
            val actions = listOf("搜","查","找","买","看","比价","对比")
            // Both a platform name and an action word must appear; a command with only one of them
            // leaves initialIntent null for a later command to set.
            if (platforms.any { cmd.contains(it) } && actions.any { cmd.contains(it) }) {
                initialIntent = cmd  // 锁定完整指令（平台+动作）
                android.util.Log.i("ChatViewModel", "initialIntent locked: '$cmd'")
            }
        }

        // Patterns with ".*" match a connector word followed anywhere later by the comparison
        // word, so comparisons phrased across a sentence still count.
        val isMultiCompare = listOf("比价","对比","比较","哪个","还是","或者","和.*比","跟.*比","与.*比").any { Regex(it).containsMatchIn(cmd) }

        viewModelScope.launch(Dispatchers.IO) {
            // Stepwise Exploit: SkillStore hit -> execute directly
            val hit = if (!isMultiCompare) {
                // Multi-platform comparisons skip the cache and always reach the server, which can
                // answer with a plan.
                SequenceReflexCache.findSequence(cmd)
            } else {
                android.util.Log.i("ChatViewModel", "Multi-platform intent detected, skipping SkillStore")
                null
            }
            if (hit != null) {
                android.util.Log.i("ChatViewModel", "Exploit: SkillStore hit ${hit.key}")
                // The status line set here stays until observeAgent receives the agent's Result
                // and calls clearStatus.
                clearStatus()
                appendStatus("执行中...")
                OmniAccessibilityService.instance?.performHome()
                delay(500)
                agentExecutor.execute(cmd)
                // 记录任务到历史，供后续追问使用
                addToHistory("系统: 上一个任务已执行：$cmd")
                return@launch
            }

            // Stepwise Explore: no SkillStore -> call Clarifier
            android.util.Log.i("ChatViewModel", "Explore: calling Clarifier")
            appendStatus("思考中...")
            // On any exception a STOP response is built with the error text in user_message, so
            // the failure is shown later as an ordinary message rather than as a connection
            // failure.
            val chatResp = try { networkClient.requestChat(cmd, chatHistory.toList(), imageBase64, initialIntent) }
                catch (e: Exception) {
                    android.util.Log.e("ChatViewModel", "requestChat failed", e)
                    AgentResponse(action = "STOP", user_message = "${e.javaClass.simpleName}: ${e.message}", stop_reason = "exception: ${e.message}")
                }
            clearStatus()

            // 保存 AI 提取的偏好到记忆库
            chatResp.chat_prefs?.forEach { pref ->
                val parts = pref.split("=", limit = 2)
                // split with limit 2 keeps any later "=" in the value: "a=b=c" saves key "a" with
                // value "b=c"; entries without "=" are skipped.
                if (parts.size == 2) {
                    MemoryBank.savePreference(parts[0].trim(), parts[1].trim())
                    android.util.Log.i("ChatViewModel", "Preference saved: ${parts[0]}=${parts[1]}")
                }
            }

            // 检测连接失败 -> 提示用户检查网络
            if (chatResp.action == "STOP" && chatResp.user_message.isNullOrBlank() && !chatResp.chat_has_action && chatResp.chat_options.isNullOrEmpty()) {
                // Matches only a STOP carrying no message, no action and no options, so a STOP
                // that has something to show falls through to the later branches.
                clearStatus()
                val reason = chatResp.stop_reason ?: "未知错误"
                appendAgentMessage("⚠️ 连接失败\n服务器: ${networkClient.getCurrentBaseUrl()}\n原因: $reason\n请检查手机 WiFi 和网络。")
                return@launch
            }

            // 复杂问题路由到 Orchestrator
            if (chatResp.action == "START_PLAN" && chatResp.plan != null) {
                // The remaining branches are checked in order and the first match returns, so a
                // plan takes priority over jump links, cards, actions, options and text.
                appendStatus("执行中...")
                val plan = chatResp.plan
                val planSummary = plan["description"] as? String ?: "多平台比价"
                addToHistory("系统: 开始执行任务 — $planSummary")
                // Without a context from initDatabase the plan is not run.
                val ctx = appContext ?: return@launch
                // Uses the ViewModel's bound executor property, not a parameter.
                if (orchestrator == null) orchestrator = TaskOrchestrator(this@ChatViewModel.agentExecutor, networkClient, ctx)
                // 监听 Orchestrator 事件流
                val orchJob = viewModelScope.launch(Dispatchers.Main) {
                    // The collector is started before execute is launched, and StepDone and
                    // Progress events are received but ignored.
                    orchestrator!!.events.collect { event ->
                        when (event) {
                            is TaskOrchestrator.OrchestratorEvent.Progress -> {}
                            is TaskOrchestrator.OrchestratorEvent.StepDone -> {}
                            is TaskOrchestrator.OrchestratorEvent.Complete -> {
                                clearStatus()
                                val ttsText = event.agentEvent.ttsText
                                if (!ttsText.isNullOrBlank()) agentExecutor.speak(ttsText)
                                appendResult(event.agentEvent)
                            }
                            is TaskOrchestrator.OrchestratorEvent.Error -> {
                                clearStatus()
                                appendAgentMessage("⚠️ ${event.message}")
                            }
                        }
                    }
                }
                // 在后台线程执行 Orchestrator（不阻塞 Main 事件监听）
                viewModelScope.launch(Dispatchers.IO) {
                    orchestrator!!.execute(plan)
                    // Cancelled from Main, after the collector has handled the final event already posted there.
                    kotlinx.coroutines.withContext(Dispatchers.Main) { orchJob.cancel() }
                }
                return@launch
            }

            // Auto-jump with WeChat Mini Program priority
            android.util.Log.i("ChatViewModel", "DEBUG: auto_jump_url='${chatResp.auto_jump_url}', wxa='${chatResp.wxa_app_id}', card_type='${chatResp.card_type}', modality='${chatResp.output_modality}'")
            // A non-blank jump URL ends the turn here whatever else the response carries.
            if (!chatResp.auto_jump_url.isNullOrBlank()) {
                clearStatus()
                // Speech uses voice_brief first, then user_message, then a fixed phrase.
                agentExecutor.speak(chatResp.voice_brief ?: chatResp.user_message ?: "已为您拉起应用")
                val jumpUrl = chatResp.auto_jump_url
                // When the response names no package, this fixed package is the target for the
                // package-locked launch.
                val targetPkg = chatResp.app_pkg ?: "com.sdu.didi.psnger"
                var launched = false

                // If WeChat Mini Program, launch via weixin:// deep link
                if (!chatResp.wxa_app_id.isNullOrBlank()) {
                    try {
                        // The path is URL-encoded so slashes and query characters survive as one
                        // parameter; with no path given, the default index page is used.
                        val path = java.net.URLEncoder.encode(chatResp.wxa_path ?: "pages/index/index", "UTF-8")
                        val wxaUrl = "weixin://app/${chatResp.wxa_app_id}/jump?path=${path}"
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(wxaUrl))
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        appContext?.startActivity(intent)
                        launched = true
                        android.util.Log.i("ChatViewModel", "WeChat Mini Program: launched ${chatResp.wxa_app_id}")
                    } catch (e: Exception) {
                        android.util.Log.w("ChatViewModel", "WeChat Mini Program failed: ${e.message}")
                    }
                }

                // Strategy 1: Try direct-to-app (locks to the target package)
                if (!launched) {
                    // Runs only when the mini-program link was not attempted or threw; setPackage
                    // makes the intent fail instead of opening another app when the target package
                    // cannot handle it.
                    try {
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(jumpUrl))
                        intent.setPackage(targetPkg)
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        appContext?.startActivity(intent)
                        launched = true
                        android.util.Log.i("ChatViewModel", "Graceful Exit: direct-to-app OK ($targetPkg)")
                    } catch (e: Exception) {
                        android.util.Log.w("ChatViewModel", "Graceful Exit: direct-to-app failed: ${e.message}")
                    }
                }

                // Strategy 2: Generic launch
                if (!launched) {
                    try {
                        // Same URL without a package, so the system picks any app that can handle
                        // it.
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(jumpUrl))
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        appContext?.startActivity(intent)
                        android.util.Log.i("ChatViewModel", "Graceful Exit: generic launch OK")
                    } catch (e: Exception) {
                        android.util.Log.w("ChatViewModel", "Graceful Exit: generic launch failed: ${e.message}")
                    }
                }

                // This message is appended whether or not any launch succeeded; appendAgentMessage
                // also records it in the history.
                appendAgentMessage("✅ ${chatResp.user_message ?: chatResp.voice_brief ?: "已为您拉起应用"}")
                return@launch
            }

            // Show structured card in chat bubble
            if (chatResp.card_data != null && chatResp.card_type != null) {
                // Requires both card data and type; with either missing the response is handled by
                // the later branches.
                clearStatus()
                val chatMsg = ChatMessage(
                    type = MessageType.AGENT_RESULT,
                    text = chatResp.voice_brief ?: chatResp.user_message ?: "",
                    cardType = chatResp.card_type,
                    cardData = chatResp.card_data
                )
                _state.update { it.copy(messages = it.messages + chatMsg) }
                persistMessages()
                addToHistory("AI: ${chatResp.user_message}")
                return@launch
            }

            if (chatResp.chat_has_action) {
                // chat_execute_intent from the server wins; otherwise buildAgentGoal returns the
                // command unchanged.
                val agentGoal = chatResp.chat_execute_intent ?: buildAgentGoal(cmd)
                appendStatus("执行中...")
                OmniAccessibilityService.instance?.performHome()
                delay(500)
                agentExecutor.execute(agentGoal, null, false, false, chatResp.chat_is_nav)
                // 记录任务到历史，供后续追问使用
                addToHistory("系统: 上一个任务已执行：$agentGoal")
                // Lets the next platform-plus-action command lock a new intent.
                initialIntent = null  // 任务执行后清空 initialIntent，下次指令重新锁定
                return@launch
            }

            // The options branch runs only when no action was requested, since the action branch
            // returns first.
            if (!chatResp.chat_options.isNullOrEmpty()) {
                // 显示选择按钮
                val msg = chatResp.user_message ?: "请选择："
                appendAgentMessageWithOptions(msg, chatResp.chat_options.orEmpty())
                return@launch
            }

            // Simple Q&A
            if (!chatResp.user_message.isNullOrBlank()) {
                appendAgentMessage(chatResp.user_message)
                return@launch
            }

            // All branches null — give user feedback
            appendAgentMessage("⚠️ 服务器返回空响应，请稍后重试")
        }
    }

    // ── State Observation ───────────────────────────────────────────

    fun observeAgent(agentExecutor: AgentExecutor) {
        // Only one collector stays active, so calling this again does not duplicate results in the
        // list.
        observerJob?.cancel()
        observerJob = viewModelScope.launch(Dispatchers.Main.immediate) {
            agentExecutor.agentState.collect { event ->
                when (event) {
                    is AgentEvent.Status -> {
                        // Marks the agent busy on every status event; a Result sets it back to
                        // false.
                        _state.update { it.copy(isAgentActive = true) }
                    }
                    is AgentEvent.Result -> {
                        // dedup within 500ms
                        val now = System.currentTimeMillis()
                        // Example: a Result at 1000 ms then another at 1300 ms gives 300 < 500, so
                        // the second is dropped and lastResultTime stays 1000.
                        if (now - lastResultTime < 500) {
                            android.util.Log.w("ChatViewModel", "dedup: skipping duplicate Result")
                            return@collect
                        }
                        lastResultTime = now
                        _state.update { it.copy(isAgentActive = false) }
                        clearStatus()
                        appendResult(event)
                    }
                }
            }
        }
    }

    // ── UI actions ──────────────────────────────────────────────────

    fun updateInput(text: String) {
        _state.update { it.copy(inputText = text) }
    }

    fun clearHistory() {
        val greeting = ChatMessage(type = MessageType.AGENT_TEXT, text = "你好，我是淘沙龙虾。告诉我你想做什么。")
        // Resets the list to one greeting and drops keep-foreground; chatHistory and initialIntent
        // are left as they are.
        _state.update { it.copy(messages = listOf(greeting), keepAppForeground = false) }
        viewModelScope.launch(Dispatchers.IO) {
            // Requires initDatabase to have run, since appContext is dereferenced with !!.
            ChatHistoryStore.clear(appContext!!)
        }
    }

    // ── buildAgentGoal ──────────────────────────────────────────────
    private fun buildAgentGoal(chatGoal: String): String {
        // Returns its input as is, so a missing execute intent runs the user's own command text.
        return chatGoal
    }

    private fun anyWord(text: String, vararg words: String): Boolean {
        return words.any { text.contains(it) }
    }

    /**
     * 标记上一个任务被手动打断。
     * 在历史中记录打断信号。
     */
    fun markInterrupted() {
        // The note goes only into the request context, so the next server call sees the
        // interruption; no chat message is added.
        addToHistory("系统: 用户主动打断了上一个任务。请完全忘记上一步的动作和UI状态，重新聚焦以下新指令。")
        _state.update { it.copy(isAgentActive = false) }
    }

    // ── Direct execution (skip Clarifier) ──
    fun executeDirect(goal: String) {
        // Skips both the cache lookup and the server: it goes home, waits 500 ms, runs the goal
        // and records it in the history.
        clearStatus()
        appendStatus("执行中...")
        addToHistory("用户: $goal")
        viewModelScope.launch(Dispatchers.IO) {
            OmniAccessibilityService.instance?.performHome()
            delay(500)
            agentExecutor.execute(goal)
            addToHistory("系统: 上一个任务已执行：$goal")
        }
    }

    // ── appendAgentMessage ──────────────────────────────────────────
    private fun appendAgentMessage(text: String) {
        // Also adds the text to the request context, so the server sees its own earlier replies.
        addToHistory("AI: $text")
        val msg = ChatMessage(type = MessageType.AGENT_TEXT, text = text)
        _state.update { it.copy(messages = it.messages + msg) }
        persistMessages()
    }

    // ── appendAgentMessageWithOptions ───────────────────────────────────────────
    private fun appendAgentMessageWithOptions(text: String, options: List<String>) {
        addToHistory("AI: $text")
        val msg = ChatMessage(type = MessageType.AGENT_TEXT, text = text, options = options)
        _state.update { it.copy(messages = it.messages + msg) }
        persistMessages()
    }

    // ── appendResult ────────────────────────────────────────────────
    private fun appendResult(event: AgentEvent.Result) {
        // Applied before the modality checks, so even a silent result updates keepAppForeground.
        _state.update { it.copy(keepAppForeground = event.keepAppForeground) }

        val modality = event.interceptType
        // Modality wins over card data: "handover" gives plain text and "card" always gives a
        // card, even without data; other results become a card only when both data and type are
        // present.
        if (modality == "silent") return
        if (modality == "handover") {
            val msg = ChatMessage(type = MessageType.AGENT_TEXT, text = event.summary)
            _state.update { it.copy(messages = it.messages + msg) }
            persistMessages()
        } else if (modality == "card") {
            val msg = ChatMessage(
                type = MessageType.AGENT_RESULT,
                text = event.summary,
                cardType = event.cardType,
                cardData = event.cardData
            )
            _state.update { it.copy(messages = it.messages + msg) }
            persistMessages()
        } else if (event.cardData != null && event.cardType != null) {
            // Reached only for other modalities that still carry both card fields.
            val msg = ChatMessage(
                type = MessageType.AGENT_RESULT,
                text = event.summary,
                cardType = event.cardType,
                cardData = event.cardData
            )
            _state.update { it.copy(messages = it.messages + msg) }
            persistMessages()
        } else if (event.success) {
            // A success without card fields becomes an info card built from the title and summary.
            val msg = ChatMessage(
                type = MessageType.AGENT_RESULT,
                text = event.summary,
                cardType = "info",
                cardData = mapOf("title" to event.cardTitle, "summary" to event.summary)
            )
            _state.update { it.copy(messages = it.messages + msg) }
            persistMessages()
        } else {
            val msg = ChatMessage(type = MessageType.AGENT_TEXT, text = "⚠️ ${event.summary}")
            _state.update { it.copy(messages = it.messages + msg) }
            persistMessages()
        }
    }

    // ── appendStatus: shows status message, replaces previous status ──
    private fun appendStatus(text: String) {
        // At most one status message exists, and it is always moved to the end of the list. The
        // change is made inside update, so a message added meanwhile on another thread is kept.
        _state.update { st ->
            val current = st.messages.toMutableList()
            current.removeAll { it.type == MessageType.AGENT_STATUS }
            current.add(ChatMessage(type = MessageType.AGENT_STATUS, text = text))
            st.copy(messages = current)
        }
    }

    /**
     * Removes every status line; clearing when none is present leaves the list unchanged.
     */
    private fun clearStatus() {
        _state.update { st -> st.copy(messages = st.messages.filter { it.type != MessageType.AGENT_STATUS }) }
    }

    private fun appendUserMessage(text: String) {
        val msg = ChatMessage(type = MessageType.USER_TEXT, text = text)
        _state.update { it.copy(messages = it.messages + msg) }
        persistMessages()
    }

    /**
     * The image is stored by URI string only; the list keeps no image data itself.
     */
    fun appendUserImage(uri: String, caption: String = "") {
        val msg = ChatMessage(
            type = MessageType.USER_IMAGE,
            text = caption,
            imageUri = uri
        )
        _state.update { it.copy(messages = it.messages + msg) }
        persistMessages()
    }
}
