/*
 * Events that AgentExecutor emits on agentState: any number of Status updates while a task runs,
 * then one Result at the end unless quiet mode suppresses it.
 */
package com.mellebex.omnitouch2

/** AgentExecutor 发出的事件：任务运行中的 Status，结束时的一个 Result */
sealed class AgentEvent {
    data class Status(val state: EngineState, val message: String = "") : AgentEvent()

    data class Result(
        val success: Boolean,
        val cardTitle: String = "",
        val summary: String = "",
        val cardType: String? = null,
        val cardData: Map<String, Any?>? = null,
        val interceptType: String? = null,
        val ttsText: String? = null,
        val keepAppForeground: Boolean = false
    ) : AgentEvent()
}
