/*
 * Callback interface for plan start, step completion, step update and end events.
 */
package com.mellebex.omnitouch2

/**
 * Plan 执行状态监听器，所有回调默认为空实现。
 */
interface PlanStateListener {
    fun onPlanStarted() {}
    fun onPlanStepCompleted(stepId: Int, description: String) {}
    fun onPlanEnded() {}
    fun onPlanStepUpdated() {}
}
