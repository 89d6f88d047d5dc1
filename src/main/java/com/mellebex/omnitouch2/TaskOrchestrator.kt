/*
 * Runs a multi-platform price comparison plan one step at a time and reports on a shared event
 * flow. execute() parses the plan's steps. For each step it presses HOME, waits, then hands a goal
 * to AgentExecutor in quiet mode and waits up to a time limit for its result, which becomes a
 * PlatformResult. The steps share one executor and the device screen, so they run strictly in
 * order. synthesizeResults then sends normalized results to the aggregate endpoint through
 * NetworkClient, and builds a comparison card locally if no card data comes back.
 */
package com.mellebex.omnitouch2

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 跨平台任务协同器
 * 负责将多平台比价请求拆解为独立单步并顺序执行，最后聚合结果
 *
 * 子任务以安静模式运行。
 * 每完成一个平台就 emit StepDone 更新进度。
 * 所有平台完成（或 partial failure）后由 synthesizeResults() 统一生成最终比价报告。
 */
class TaskOrchestrator(
    val agentExecutor: AgentExecutor,
    val networkClient: NetworkClient,
    private val appContext: Context,
) {
    companion object {
        private const val TAG = "TaskOrchestrator"
        /**
         * Limit on waiting for one step; 120_000 ms is two minutes, after which the step is
         * recorded as failed with the reason 执行超时.
         */
        private const val STEP_TIMEOUT_MS = 120_000L
        /**
         * Pause after pressing HOME so the launcher settles before the next platform's task
         * starts.
         */
        private const val HOME_DELAY_MS = 800L
    }

    /** 内联备用包名映射（后端未返回 app_pkg 时兜底） */
    private val knownPackages = mapOf(
        "淘宝" to "com.taobao.taobao",
        "京东" to "com.jingdong.app.mall",
        "拼多多" to "com.xunmeng.pinduoduo",
        "美团" to "com.sankuai.meituan",
    )

    // ─── 事件总线 ────────────────────────────────────────────────────

    sealed class OrchestratorEvent {
        // current and total are 0 at the start, run 1..total during the loop, and both equal total
        // while the report is being built.
        data class Progress(val message: String, val current: Int = 0, val total: Int = 0) : OrchestratorEvent()
        data class StepDone(val platform: String, val success: Boolean, val itemCount: Int) : OrchestratorEvent()
        data class Complete(val agentEvent: AgentEvent.Result) : OrchestratorEvent()
        data class Error(val message: String) : OrchestratorEvent()
    }

    /**
     * With replay = 1, a collector that subscribes late receives only the latest event, such as
     * the final Complete or Error, not the earlier progress.
     */
    private val _events = MutableSharedFlow<OrchestratorEvent>(replay = 1)
    val events: SharedFlow<OrchestratorEvent> = _events.asSharedFlow()

    // ─── 内部数据 ────────────────────────────────────────────────────

    private data class StepDef(val id: Int, val platform: String, val appPkg: String, val goal: String)

    /**
     * status is "success" only when items is non-empty; "partial" means the agent succeeded but no
     * items were extracted.
     */
    data class PlatformResult(
        val platform: String,
        val status: String,                         // "success", "failed", "partial"
        val items: List<Map<String, String>>,
        val reason: String? = null,
    )

    /**
     * 执行跨平台协同计划
     * @param planJson 包含 steps[] 与 description 的计划 JSON
     */
    suspend fun execute(planJson: Map<String, Any>) {
        // Non-map entries and blank goals are dropped. A missing platform becomes 未知平台, app_pkg
        // falls back to knownPackages and then to an empty string, and a missing id becomes 0.
        val steps = (planJson["steps"] as? List<*>)?.mapNotNull { step ->
            val m = step as? Map<*, *> ?: return@mapNotNull null
            val platform = m["platform"] as? String ?: "未知平台"
            val appPkg = m["app_pkg"] as? String ?: knownPackages[platform] ?: ""
            val goal = m["goal"] as? String ?: ""
            // 目标为空的步骤直接跳过
            if (goal.isBlank()) return@mapNotNull null
            StepDef(
                id = (m["id"] as? Number)?.toInt() ?: 0,
                platform = platform,
                appPkg = appPkg,
                goal = goal,
            )
        } ?: run {
            // Reached only when steps is absent or not a list; a list whose entries were all
            // dropped is handled by the empty check below.
            _events.emit(OrchestratorEvent.Error("计划格式错误：缺少 steps"))
            return
        }

        if (steps.isEmpty()) {
            agentExecutor.setQuietMode(false)
            _events.emit(OrchestratorEvent.Error("没有有效的执行步骤"))
            return
        }

        Log.i(TAG, "=== 协同器启动: ${steps.size} 个平台 ===")

        val goalDescription = planJson["description"] as? String ?: "多平台比价"

        _events.emit(OrchestratorEvent.Progress(
            "📋 $goalDescription（共 ${steps.size} 个平台）",
            0, steps.size,
        ))

        // 顺序执行每个平台
        val results = mutableListOf<PlatformResult>()

        // With three steps the messages read 1/3, 2/3 and 3/3, and each is followed by that step's
        // StepDone.
        for ((index, step) in steps.withIndex()) {
            val msg = "🔍 正在前往 ${step.platform} (${index + 1}/${steps.size})..."
            Log.i(TAG, msg)
            _events.emit(OrchestratorEvent.Progress(msg, index + 1, steps.size))

            // HOME + 等待
            performHomeAndDelay()

            // 执行单步
            val result = executeSingleStep(step)
            results.add(result)

            // A partial result is reported as unsuccessful, with its item count of 0.
            val success = result.status == "success"
            _events.emit(OrchestratorEvent.StepDone(step.platform, success, result.items.size))
            Log.i(TAG, "  ${step.platform}: ${result.status}, ${result.items.size} items")
        }

        // 检查是否全部失败
        if (results.all { it.status == "failed" }) {
            // Reached only if every step failed; a single partial result is enough to go on to
            // synthesis.
            agentExecutor.setQuietMode(false)
            _events.emit(OrchestratorEvent.Error("所有平台均无法访问，请检查网络后重试"))
            return
        }

        // 合成最终结果（统一归一化 → 调 /aggregate → 降级合成）
        _events.emit(OrchestratorEvent.Progress("📊 正在生成比价报告...", steps.size, steps.size))

        // Quiet mode is turned off only after synthesis, so it stays set across the whole run
        // until the final Complete is emitted.
        val finalResult = synthesizeResults(results, goalDescription)
        agentExecutor.setQuietMode(false)
        _events.emit(OrchestratorEvent.Complete(finalResult))
        Log.i(TAG, "=== 协同器完成 ===")
    }

    // ─── 单步执行 ────────────────────────────────────────────────────

    private suspend fun executeSingleStep(step: StepDef): PlatformResult = withContext(Dispatchers.IO) {
        try {
            // The goal gets an installed-app hint, e.g. "[已安装应用: 淘宝=com.taobao.taobao]".
            val goal = buildString {
                append(step.goal)
                append("\n[已安装应用: ${step.platform}=${step.appPkg}]")
            }
            Log.i(TAG, "  → 执行: ${goal.take(80)}")

            // 设置安静模式
            agentExecutor.setQuietMode(true)

            // 启动执行
            agentExecutor.execute(goal)

            // 等待执行完成，超时返回 null
            val done = withTimeoutOrNull(STEP_TIMEOUT_MS) {
                // Returns true once the execution joins; withTimeoutOrNull yields null if the time
                // limit passes first.
                agentExecutor.joinExecution()
                true
            }

            // 读取执行结果
            val result = if (done != null) agentExecutor.lastResult else null
            // A null result covers both a timeout and a finished run with no lastResult, and both
            // are logged and reported as a timeout.
            if (result == null) {
                Log.w(TAG, "  ⏰ ${step.platform} 超时（${STEP_TIMEOUT_MS}ms）")
                agentExecutor.setQuietMode(false)
                return@withContext PlatformResult(step.platform, "failed", emptyList(), "执行超时")
            }

            // Any agent result that is unsuccessful or lacks cardData counts as failed; its
            // summary is used as the reason, or 执行异常 if that is blank.
            if (!result.success || result.cardData == null) {
                return@withContext PlatformResult(step.platform, "failed", emptyList(), result.summary.ifBlank { "执行异常" })
            }

            // 结构化提取
            val items = result.cardData["items"] as? List<Map<String, String>> ?: emptyList()
            agentExecutor.setQuietMode(false)
            // An empty items list still counts as a reached platform, so it gets partial status
            // with an explanatory reason instead of failed.
            PlatformResult(
                platform = step.platform,
                status = if (items.isNotEmpty()) "success" else "partial",
                items = items,
                reason = if (items.isEmpty()) "搜索完成但未提取到商品数据" else null,
            )
        } catch (e: CancellationException) {
            // Cancellation is caught before the general handler and passed on, so execute() ends
            // here; the platform's running task is stopped and quiet mode turned off first.
            agentExecutor.stopExecution()
            agentExecutor.setQuietMode(false)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "  ✗ ${step.platform} 异常: ${e.message}")
            // Other exceptions become a failed result, so the loop goes on to the next platform.
            PlatformResult(step.platform, "failed", emptyList(), e.message ?: "未知异常")
        }
    }

    // ─── 结果合成 ────────────────────────────────────────────────────

    /**
     * 统一归一化所有平台结果 → 调 /aggregate → 降级本地合成
     */
    private suspend fun synthesizeResults(results: List<PlatformResult>, goalDescription: String): AgentEvent.Result {
        return withContext(Dispatchers.IO) {
            // 1. 统一归一化 platforms（字段对齐）
            val normalizedPlatforms = results.map { r ->
                mapOf(
                    "platform" to r.platform,
                    "status" to r.status,
                    "items" to r.items.map { item ->
                        mapOf(
                            "label" to (item["label"] ?: ""),
                            "value" to (item["value"] ?: ""),
                        )
                    },
                    "reason" to (r.reason ?: ""),
                )
            }

            // Each item now has only label and value, with missing ones as empty strings, and a
            // null reason is sent as an empty string.
            Log.i(TAG, "归一化完成: ${normalizedPlatforms.size} 个平台 → 调用 /aggregate")

            // 2. 调用 /aggregate
            val serverResult = try {
                // Any exception here is turned into null, which leads to the local fallback below.
                networkClient.requestAggregate(goalDescription, normalizedPlatforms)
            } catch (e: Exception) {
                Log.e(TAG, "聚合请求失败: ${e.message}")
                null
            }

            // The server reply is used only if it carries card_data. The summary comes from
            // card_data, then user_message, then 比价完成, and the spoken text prefers user_message
            // over that summary.
            if (serverResult != null && serverResult.card_data != null) {
                val cardData = serverResult.card_data
                val title = cardData["title"] as? String ?: "比价结果"
                val summary = cardData["summary"] as? String
                    ?: serverResult.user_message ?: "比价完成"
                val tts = serverResult.user_message ?: summary
                val cardType = serverResult.card_type ?: "comparison"
                return@withContext AgentEvent.Result(
                    success = true,
                    cardTitle = title,
                    summary = summary,
                    cardType = cardType,
                    cardData = cardData,
                    interceptType = "card",
                    ttsText = tts,
                )
            }

            // 3. 降级本地合成
            val allItems = mutableListOf<Map<String, String>>()
            // Partial platforms are in neither list, so the summary does not name them.
            val ok = results.filter { it.status == "success" }.map { it.platform }
            val fail = results.filter { it.status == "failed" }.map { it.platform }

            // Labels are prefixed with the platform, e.g. 价格 from 京东 becomes 京东·价格, so items from
            // different platforms stay distinct.
            for (r in results) {
                for (item in r.items) {
                    val label = item["label"] ?: ""
                    allItems.add(mapOf(
                        "label" to "${r.platform}·$label",
                        "value" to (item["value"] ?: ""),
                    ))
                }
            }

            // E.g. two successes and a failed 淘宝 give "已对比 2 个平台，淘宝 暂未获取到数据".
            val summary = buildString {
                append("已对比 ${ok.size} 个平台")
                if (fail.isNotEmpty()) append("，${fail.joinToString("、")} 暂未获取到数据")
            }

            // The title is cut to 20 characters and items are kept to the first 12 in step order;
            // no ttsText is set on this path.
            AgentEvent.Result(
                success = true,
                cardTitle = goalDescription.take(20),
                summary = summary,
                cardType = "comparison",
                cardData = mapOf(
                    "title" to goalDescription.take(20),
                    "summary" to summary,
                    "items" to allItems.take(12), // 最多 12 项
                ),
                interceptType = "card",
            )
        }
    }

    // ─── 辅助 ────────────────────────────────────────────────────────

    private suspend fun performHomeAndDelay() {
        // The accessibility call runs on the main thread; if no service instance exists it only
        // logs, and the delay still follows.
        withContext(Dispatchers.Main) {
            val svc = OmniAccessibilityService.instance
            if (svc != null) {
                svc.performHome()
                Log.d(TAG, "HOME pressed")
            } else {
                Log.w(TAG, "AccessibilityService not available for HOME")
            }
        }
        delay(HOME_DELAY_MS)
    }

    /**
     * True for every state except IDLE and ERROR.
     */
    private fun isActive(state: EngineState): Boolean =
        state != EngineState.IDLE && state != EngineState.ERROR
}
