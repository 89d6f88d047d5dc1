/*
 * Tracks progress through a multi-step plan as a process-wide singleton. startPlan turns the raw
 * map's "steps" list into PlanSteps with 1-based ids, marking step 1 IN_PROGRESS and the rest
 * PENDING. updateStepFromAI then moves statuses forward, and generatePlanContext and getPlanForUI
 * read the shared fields back as plain maps. A new startPlan or a clearPlan replaces whatever plan
 * came before. Listeners hear of starts, updates, finished or skipped steps and plan end; for
 * start and update they are called before the input is checked.
 */
package com.mellebex.omnitouch2

/**
 * 计划执行状态追踪器。
 *
 * 负责在 Android 端追踪 Agent 生成的多步骤计划，
 * 并生成结构化上下文供 Agent 了解当前执行进度。
 *
 * 流程：
 * 1. 调用 startPlan() 初始化状态
 * 2. 调用 updateStepFromAI() 更新状态
 * 3. 通过 generatePlanContext() 输出结构化上下文给 Agent
 * 4. 调用 clearPlan() 清除计划
 */
object PlanTracker {

    /** 步骤执行状态 */
    enum class StepStatus {
        PENDING,
        IN_PROGRESS,
        COMPLETED,
        FAILED_SKIPPED,
    }

    /** 单个计划步骤 */
    data class PlanStep(
        val id: Int,
        val description: String,
        val app: String? = null,
    )

    /** 完整计划 */
    data class Plan(
        val steps: List<PlanStep>,
        val totalSteps: Int,
        val description: String = "",
    )

    /**
     * Null means no plan; hasActivePlan and generatePlanContext both depend on this field.
     */
    private var currentPlan: Plan? = null
    /**
     * Last step id reported by the Agent, 0 after clearPlan; it is not advanced when a step
     * completes.
     */
    private var currentStepId: Int = 0
    private val stepStatuses = mutableMapOf<Int, StepStatus>()
    /**
     * Descriptions in the order steps were completed or skipped, each prefixed with a marker.
     */
    private val completedDescriptions = mutableListOf<String>()
    private val crossAppHistory = mutableListOf<String>()

    // ---- 计划监听器 ----
    private val listeners = mutableListOf<PlanStateListener>()

    /**
     * No duplicate check: adding the same listener twice makes it receive every callback twice.
     */
    fun addListener(listener: PlanStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PlanStateListener) {
        listeners.remove(listener)
    }

    /**
     * 从 Agent 返回的 plan JSON 初始化计划。
     *
     * @param planJson AI 返回的 plan 字段，包含 description 和 steps
     */
    fun startPlan(planJson: Map<*, *>) {
        for (listener in listeners) {
            listener.onPlanStarted()
        }

        // Without a "steps" list the method returns here, so the previous plan and its statuses
        // stay in place even though onPlanStarted has already fired.
        val stepsRaw = planJson["steps"] as? List<*> ?: return
        // Ids come from list position, not from the input; a non-map entry still takes its slot as
        // a placeholder step, so ids stay contiguous.
        val steps = stepsRaw.mapIndexed { index, raw ->
            val step = raw as? Map<*, *> ?: return@mapIndexed PlanStep(index + 1, "未知步骤")
            PlanStep(
                id = index + 1,
                description = (step["description"] as? String) ?: "步骤 ${index + 1}",
                app = step["app"] as? String,
            )
        }

        currentPlan = Plan(
            steps = steps,
            totalSteps = steps.size,
            description = (planJson["description"] as? String) ?: "",
        )
        // Resetting here keeps statuses and history from an earlier plan out of the new one.
        currentStepId = 1
        stepStatuses.clear()
        completedDescriptions.clear()
        crossAppHistory.clear()

        // 初始化所有步骤为 PENDING，第一步设为 IN_PROGRESS
        steps.forEach { stepStatuses[it.id] = StepStatus.PENDING }
        stepStatuses[1] = StepStatus.IN_PROGRESS
    }

    /**
     * 根据 Agent 通过 plan_update 返回的信息更新步骤状态。
     *
     * @param updateJson AI 返回的 plan_update 字段
     */
    fun updateStepFromAI(updateJson: Map<*, *>) {
        for (listener in listeners) {
            listener.onPlanStepUpdated()
        }
        // Missing or non-numeric fields end the update silently; the step id is not checked
        // against the plan's range.
        val stepId = (updateJson["current_step_id"] as? Number)?.toInt() ?: return
        val statusStr = updateJson["step_status"] as? String ?: return

        // The name must match an enum constant exactly, e.g. "COMPLETED"; "completed" makes
        // valueOf throw and the update is dropped.
        val status = try {
            StepStatus.valueOf(statusStr)
        } catch (_: Exception) {
            return
        }

        stepStatuses[stepId] = status
        currentStepId = stepId

        when (status) {
            StepStatus.COMPLETED -> {
                val stepDesc = currentPlan?.steps?.find { it.id == stepId }?.description ?: "步骤 $stepId"
                completedDescriptions.add("✅ $stepDesc")
                for (listener in listeners) {
                    listener.onPlanStepCompleted(stepId, stepDesc)
                }
                // 自动将下一步设为 IN_PROGRESS
                val nextId = stepId + 1
                // Example: completing step 2 of 3 marks step 3 IN_PROGRESS while currentStepId
                // stays 2; completing step 3 marks nothing further. With no plan the bound is 0,
                // so no step is marked.
                if (nextId <= (currentPlan?.totalSteps ?: 0)) {
                    stepStatuses[nextId] = StepStatus.IN_PROGRESS
                }
            }
            // A skipped step reaches listeners through the same completion callback as a finished
            // one.
            StepStatus.FAILED_SKIPPED -> {
                val stepDesc = currentPlan?.steps?.find { it.id == stepId }?.description ?: "步骤 $stepId"
                completedDescriptions.add("⚠️ $stepDesc (已跳过)")
                for (listener in listeners) {
                    listener.onPlanStepCompleted(stepId, stepDesc)
                }
                val nextId = stepId + 1
                if (nextId <= (currentPlan?.totalSteps ?: 0)) {
                    stepStatuses[nextId] = StepStatus.IN_PROGRESS
                }
            }
            else -> { /* IN_PROGRESS / PENDING — 不触发回调 */ }
        }
    }

    /**
     * 记录访问过的应用包名（去重）。
     */
    fun recordAppVisit(packageName: String) {
        // Keeps each package once, in order of first visit.
        if (!crossAppHistory.contains(packageName)) {
            crossAppHistory.add(packageName)
        }
    }

    /**
     * 生成结构化计划上下文；无计划时返回 null。
     */
    fun generatePlanContext(): Map<String, Any>? {
        val plan = currentPlan ?: return null

        // Empty when currentStepId matches no step, such as an id outside the plan.
        val currentDesc = plan.steps.find { it.id == currentStepId }?.description ?: ""

        // The lists and status map are copied, so callers get a snapshot that later updates do not
        // change.
        return mapOf(
            "active" to true,
            "current_step" to currentStepId,
            "total_steps" to plan.totalSteps,
            "current_description" to currentDesc,
            "completed_descriptions" to completedDescriptions.toList(),
            "cross_app_history" to crossAppHistory.toList(),
            "step_statuses" to stepStatuses.mapValues { it.value.name },
        )
    }

    /**
     * 检查当前是否有活跃的计划。
     */
    fun hasActivePlan(): Boolean = currentPlan != null

    /**
     * 获取计划用于 UI 展示。
     */
    fun getPlanForUI(): List<Map<String, Any>>? {
        // Steps without a recorded status are shown as PENDING.
        return currentPlan?.steps?.map { step ->
            mapOf(
                "id" to step.id,
                "description" to step.description,
                "status" to (stepStatuses[step.id]?.name ?: "PENDING"),
            )
        }
    }

    /**
     * 清除当前计划状态并通知监听器。
     */
    fun clearPlan() {
        currentPlan = null
        currentStepId = 0
        stepStatuses.clear()
        completedDescriptions.clear()
        crossAppHistory.clear()

        // Listeners are notified after the reset, so one that queries PlanTracker sees no active
        // plan.
        for (listener in listeners) {
            listener.onPlanEnded()
        }
    }
}
