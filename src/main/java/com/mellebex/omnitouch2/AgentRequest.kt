/*
 * Carries the data for one agent request: the goal, the current screen's UI tree and app, plus
 * optional images, prior results, history and context.
 */
package com.mellebex.omnitouch2

/**
 * Only goal, ui_tree and current_app must be given; the other fields default to null or false.
 */
data class AgentRequest(
    val goal: String,
    val ui_tree: List<Map<String, Any?>>,
    val current_app: String,
    val screenshot_base64: String? = null,
    val image_base64: String? = null,
    val last_step_result: LastStepResult? = null,
    val plan_context: Map<String, Any>? = null,
    val keyboard_visible: Boolean = false,
    val completion: Boolean = false,
    val history: List<String>? = null,
    val initial_intent: String? = null,
    val geo_context: Map<String, Any>? = null
)
