package com.mellebex.omnitouch2

/** 代理返回的单步动作描述 */
data class AgentResponse(
    val thought_process: String? = null,
    val user_message: String? = null,
    val action: String? = null,
    val target_id: String? = null,
    val input_text: String? = null,
    val scroll_direction: String? = null,
    val stop_reason: String? = null,
    /** 点击目标中心 X 坐标 */
    val click_frac_x: Double? = null,
    /** 点击目标中心 Y 坐标 */
    val click_frac_y: Double? = null,
    /** 结构化多步计划 */
    val plan: Map<String, Any>? = null,
    /** 对当前计划的增量修订 */
    val plan_update: Map<String, Any>? = null,
    
    val output_modality: String? = null,
    val card_type: String? = null,
    val card_data: Map<String, Any>? = null,
    val keep_app_foreground: Boolean? = null,
    val voice_brief: String? = null,
    
    val chat_has_action: Boolean = false,
    val chat_execute_intent: String? = null,
    val chat_is_nav: Boolean = false,
    val chat_options: List<String>? = null,
    val chat_prefs: List<String>? = null,
    val memory_tags: List<Map<String, String>>? = null,
    
    val auto_jump_url: String? = null,
    val wxa_app_id: String? = null,
    val wxa_path: String? = null,
    
    // ===== 地图坐标 =====
    val dest_lat: Double? = null,
    val dest_lng: Double? = null,
    val src_lat: Double? = null,
    val src_lng: Double? = null,

    // ===== 跨 App 调用 =====
    val app_pkg: String? = null,
    val intent: String? = null,
    val payload: String? = null
)
