/*
 * Runs one phone task at a time on a background IO coroutine. It may first replay a cached skill
 * sequence, then loops up to MAX_STEPS rounds: read the compressed UI tree, ask NetworkClient for
 * the next action, and perform it through OmniAccessibilityService. Progress goes out both through
 * stateCallback and as Status events on agentState. The outcome lands in lastResult and, outside
 * quiet mode, is spoken and emitted as a Result. Successful steps are collected so that a STOP
 * carrying a user message, app package and intent can record and upload them through
 * SequenceReflexCache. execute cancels any running job before launching the next one.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Agent 执行引擎：在后台按「观察 UI 树 → 请求后端决策 → 通过无障碍服务执行动作」循环完成手机任务，
 * 直到后端返回 STOP。命中已学会的技能时先直接重放其步骤。
 */
class AgentExecutor(
    private val context: Context,
    val networkClient: NetworkClient,
    private val tts: TTSManager,
) {
    companion object {
        private const val TAG = "AgentExecutor"
        /**
         * Reaching this many rounds without a STOP ends the task as a failure; the tests expect
         * exactly 20 step requests and 20 BACK actions against a backend that never stops.
         */
        private const val MAX_STEPS = 20
        /** Pause after each action so the UI settles; also keeps tree extractions apart. */
        private const val SETTLE_MS = 600L
        /**
         * How long USE_VISION waits for the screenshot callback before the step counts as failed.
         */
        private const val SCREENSHOT_TIMEOUT_MS = 5000L
    }

    /** 每次状态变化时回调 */
    var stateCallback: ((EngineState) -> Unit)? = null

    /**
     * The buffer of 64 lets emit return without suspending while collectors lag. With no
     * subscriber and no replay, emitted events are simply dropped.
     */
    private val _agentState = MutableSharedFlow<AgentEvent>(extraBufferCapacity = 64)
    val agentState: SharedFlow<AgentEvent> = _agentState.asSharedFlow()

    /** 上一个任务的结果 */
    @Volatile
    var lastResult: AgentEvent.Result? = null
        private set

    /**
     * Set from the caller's thread but read on the IO coroutine inside finish, so it is volatile.
     */
    @Volatile
    private var quietMode = false
    /**
     * SupervisorJob keeps one failed task from cancelling the scope, so later execute calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Runs on construction, so TTS is ready and SequenceReflexCache already holds networkClient
     * before any task starts.
     */
    init {
        tts.init()
        SequenceReflexCache.setCloudClient(networkClient)
    }

    /** 安静模式下任务不播报，也不向 agentState 发出 Result */
    fun setQuietMode(quiet: Boolean) {
        quietMode = quiet
    }

    /**
     * 在后台开始执行 goal；正在运行的任务先被停止。
     * @param screenshot 首次请求附带的截图
     * @param completion 补全模式：用 requestCompletionStep 请求
     * @param keyboardVisible 首次请求时键盘已弹出
     * @param isNav 导航类任务：结束后目标 App 留在前台
     */
    fun execute(
        goal: String,
        screenshot: String? = null,
        completion: Boolean = false,
        keyboardVisible: Boolean = false,
        isNav: Boolean = false,
    ) {
        // Cancellation is cooperative, so the old coroutine may still be finishing its current
        // step when the new job starts. stopExecution also stops speech and reports IDLE.
        if (job?.isActive == true) stopExecution()
        // Cleared so that anyone polling lastResult sees only this task's outcome.
        lastResult = null
        job = scope.launch { runTask(goal, screenshot, completion, keyboardVisible, isNav) }
    }

    /**
     * Suspends until the current job completes or is cancelled, and returns at once if no job was
     * ever started.
     */
    suspend fun joinExecution() {
        job?.join()
    }

    /**
     * Reports IDLE only through stateCallback; no Status or Result is emitted on agentState.
     */
    fun stopExecution() {
        job?.cancel()
        tts.stop()
        setState(EngineState.IDLE)
    }

    fun stopAudio() {
        tts.stop()
    }

    fun speak(text: String) {
        tts.speak(text)
    }

    private fun setState(state: EngineState) {
        stateCallback?.invoke(state)
    }

    /**
     * Unlike setState, this also emits a Status event, suspending only if the 64-slot buffer is
     * full.
     */
    private suspend fun status(state: EngineState, message: String) {
        setState(state)
        _agentState.emit(AgentEvent.Status(state, message))
    }

    private suspend fun runTask(goal: String, screenshot: String?, completion: Boolean, keyboardVisible: Boolean, isNav: Boolean) {
        val startTime = System.currentTimeMillis()
        // The service is read once per task; later rounds keep using this reference.
        val svc = OmniAccessibilityService.instance
        if (svc == null) {
            finish(AgentEvent.Result(success = false, summary = "无障碍服务未开启，请在系统设置中开启 OmniTouch 无障碍服务"))
            return
        }

        // Only steps that succeeded, including replayed ones, are collected here; finishFromStop
        // records them as a skill.
        val executed = mutableListOf<SequenceReflexCache.SequenceStep>()
        // Sent with each request so the backend knows how the previous action went. It stays null
        // on the first request unless a replay succeeded.
        var last: LastStepResult? = null

        // 1. 技能命中：直接重放
        val hit = SequenceReflexCache.findSequence(goal)
        if (hit != null) {
            status(EngineState.REPLAYING, "重放技能 ${hit.key}")
            val replayed = replay(svc, hit, goal)
            // After a full replay, the next request reports the last replayed action as a success
            // so the backend continues from there. The replay test expects just one more step
            // request, reporting CLICK.
            if (replayed != null) {
                executed += replayed
                last = LastStepResult(success = true, action = replayed.lastOrNull()?.action)
            } else {
                Log.w(TAG, "Replay failed: ${hit.key}")
                // A failed replay lowers that skill's standing, then the normal loop starts from
                // whatever screen the partial replay left.
                SequenceReflexCache.penalizeByKey(hit.key)
            }
        }

        // 2. 观察-决策-执行循环
        var shot = screenshot
        // The caller's screenshot and keyboard flag apply to the first request only. After that, a
        // screenshot is sent only when USE_VISION has just filled shot.
        var keyboard = keyboardVisible
        for (step in 1..MAX_STEPS) {
            status(EngineState.OBSERVING, "第 $step 步")
            val tree = svc.extractCompressedUITree()
            val currentApp = svc.currentApp
            status(EngineState.THINKING, "第 $step 步：思考中")
            val kb = keyboard || svc.isKeyboardVisible()
            val resp = if (completion) networkClient.requestCompletionStep(goal, tree, currentApp, shot, kb)
                else networkClient.requestAgentStep(goal, tree, currentApp, shot, last, kb)
            shot = null
            keyboard = false
            resp.plan?.let { PlanTracker.startPlan(it) }
            resp.plan_update?.let { PlanTracker.updateStepFromAI(it) }

            // A missing action is treated as STOP, which ends the task.
            val action = resp.action?.uppercase() ?: "STOP"
            Log.i(TAG, "Step $step: $action target=${resp.target_id}")
            if (action == "STOP") {
                finishFromStop(resp, goal, executed, startTime, isNav)
                return
            }

            status(EngineState.ACTING, action)
            var target = resp.target_id
            var error: String? = null
            val ok = when (action) {
                "CLICK" -> {
                    val fx = resp.click_frac_x
                    val fy = resp.click_frac_y
                    // The node is looked up by the id the backend chose; it is null when no tree
                    // entry has that id.
                    val node = tree.firstOrNull { it["id"] == resp.target_id }
                    // Fractional coordinates take precedence over target_id. The target is
                    // rewritten as frac_<x>_<y>, for example frac_0.5_0.25, which is the form
                    // replay parses back. A successful tap is also cached in ReflexCache under the
                    // page fingerprint.
                    if (fx != null && fy != null) {
                        target = "frac_${fx.toFloat()}_${fy.toFloat()}"
                        clickFraction(svc, fx.toFloat(), fy.toFloat()).also {
                            if (it) ReflexCache.put(currentApp, ReflexCache.pageFingerprint(tree),
                                node?.get("type") as? String ?: "view", fx.toFloat(), fy.toFloat())
                        }
                    } else svc.clickNode(resp.target_id ?: "", node)
                }
                "INPUT_TEXT" -> svc.inputText(resp.target_id ?: "", resp.input_text ?: "")
                "SCROLL_FORWARD" -> svc.performScroll(resp.scroll_direction ?: "DOWN")
                "SCROLL_BACKWARD" -> svc.performScroll(resp.scroll_direction ?: "UP")
                "BACK" -> svc.performBack()
                "HOME" -> svc.performHome()
                "LAUNCH_APP" -> {
                    // Package resolution order: the explicit app_pkg, then target_id resolved as
                    // an app name, then the whole goal text.
                    val pkg = resp.app_pkg ?: resp.target_id?.let { svc.resolveAppPackage(it) } ?: svc.resolveAppPackage(goal)
                    target = pkg
                    if (pkg == null) {
                        error = "无法解析应用包名"
                        false
                    } else {
                        val (launched, launchError) = svc.launchApp(pkg)
                        error = launchError
                        if (launched) {
                            // Only a successful launch stamps the launch time, records the visit
                            // and calls purifyEntranceEnvironment.
                            svc.lastLaunchSuccessTime = System.currentTimeMillis()
                            PlanTracker.recordAppVisit(pkg)
                            svc.purifyEntranceEnvironment()
                        }
                        launched
                    }
                }
                "PRESS_SEARCH_KEY" -> svc.performSearchKey()
                "USE_VISION" -> {
                    // Bridges the callback-based screenshot into the coroutine. A timeout leaves
                    // shot null and fails the step; a success keeps the image for the next
                    // request.
                    shot = withTimeoutOrNull(SCREENSHOT_TIMEOUT_MS) {
                        suspendCancellableCoroutine { cont -> svc.captureScreenshotAsBase64 { cont.resume(it) } }
                    }
                    shot != null
                }
                else -> {
                    error = "未知动作: $action"
                    false
                }
            }
            // Gives every failure an error message for LastStepResult, even when the action itself
            // did not supply one.
            if (!ok && error == null) error = "$action 执行失败"
            last = LastStepResult(success = ok, action = action, error = error, input_text = resp.input_text, target = target)
            // Failed steps are left out, so a recorded skill holds only actions that worked.
            if (ok) executed += SequenceReflexCache.SequenceStep(action, target, resp.input_text, resp.scroll_direction)
            // This wait runs after failed steps too, giving the screen time to settle before the
            // next tree is read.
            delay(SETTLE_MS)
        }
        // Reached only when no STOP came within MAX_STEPS rounds.
        finish(AgentEvent.Result(success = false, summary = "已达到最大步数 $MAX_STEPS，任务未完成"))
    }

    /** 点击屏幕上 (fx, fy) 比例处 */
    private fun clickFraction(svc: OmniAccessibilityService, fx: Float, fy: Float): Boolean {
        // Fractions are scaled by the service's display size. For example, 0.5 and 0.25 on a
        // 1080x2400 display tap at (540, 600).
        val dm = svc.resources.displayMetrics
        return svc.clickAt(fx * dm.widthPixels, fy * dm.heightPixels)
    }

    /** 重放技能步骤；任一步失败返回 null */
    private suspend fun replay(
        svc: OmniAccessibilityService,
        hit: SequenceReflexCache.CachedSequence,
        goal: String,
    ): List<SequenceReflexCache.SequenceStep>? {
        // Takes the text after 搜索 on the goal's first line; for example, "打开应用后搜索 耳机" gives "耳机".
        // Without 搜索, substringAfter returns the whole first line.
        val keyword = goal.lineSequence().first().substringAfter("搜索").trim()
        val steps = SkillStore.substitute(hit.steps, keyword)
        for (s in steps) {
            val ok = when (s.action) {
                "launch_app" -> s.target != null && svc.launchApp(s.target).first.also {
                    if (it) {
                        svc.lastLaunchSuccessTime = System.currentTimeMillis()
                        PlanTracker.recordAppVisit(s.target)
                    }
                }
                "input_text" -> svc.inputText(s.target ?: "", s.value ?: "")
                "click" -> {
                    val t = s.target ?: ""
                    // A target such as frac_0.5_0.25 splits into 0.5 and 0.25. A missing or
                    // unparsable part fails the step instead of tapping.
                    if (t.startsWith("frac_")) {
                        val parts = t.removePrefix("frac_").split("_")
                        val fx = parts.getOrNull(0)?.toFloatOrNull()
                        val fy = parts.getOrNull(1)?.toFloatOrNull()
                        fx != null && fy != null && clickFraction(svc, fx, fy)
                    } else svc.clickNode(t)
                }
                "press_search_key" -> svc.performSearchKey()
                else -> false
            }
            Log.i(TAG, "Replay ${s.action} ${s.target} → $ok")
            // Steps that already ran are not undone, so the main loop continues from whatever
            // screen they left.
            if (!ok) return null
            delay(SETTLE_MS)
        }
        // Actions are uppercased to match the names the main loop records. Each step is rebuilt
        // from action, target and value only.
        return steps.map { SequenceReflexCache.SequenceStep(it.action.uppercase(), it.target, it.value) }
    }

    private suspend fun finishFromStop(
        resp: AgentResponse,
        goal: String,
        executed: List<SequenceReflexCache.SequenceStep>,
        startTime: Long,
        isNav: Boolean,
    ) {
        // Success means the backend gave a non-blank user message; a STOP with only a stop_reason
        // counts as a failure.
        val success = !resp.user_message.isNullOrBlank()
        val result = AgentEvent.Result(
            success = success,
            cardTitle = resp.card_data?.get("title") as? String ?: "任务完成",
            summary = resp.user_message ?: resp.stop_reason ?: "任务结束",
            cardType = resp.card_type,
            cardData = resp.card_data,
            interceptType = resp.output_modality,
            ttsText = resp.voice_brief ?: resp.user_message,
            keepAppForeground = isNav || resp.keep_app_foreground == true,
        )
        val appPkg = resp.app_pkg
        val intent = resp.intent
        // A skill is recorded and uploaded only when the task succeeded and the response names
        // both an app package and an intent.
        if (success && appPkg != null && intent != null) {
            SequenceReflexCache.recordSequence(goal, executed, System.currentTimeMillis() - startTime, resp.payload, appPkg, intent)
            SequenceReflexCache.uploadToCloud(appPkg, intent)
        }
        finish(result)
    }

    private suspend fun finish(result: AgentEvent.Result) {
        // Runs on every ending, so the plan is cleared on failure too.
        PlanTracker.clearPlan()
        lastResult = result
        setState(if (result.success) EngineState.IDLE else EngineState.ERROR)
        // In quiet mode, lastResult and the state callback are still updated; only speech and the
        // emitted Result are skipped.
        if (quietMode) return
        result.ttsText?.takeIf { it.isNotBlank() }?.let { tts.speak(it) }
        _agentState.emit(result)
    }
}
