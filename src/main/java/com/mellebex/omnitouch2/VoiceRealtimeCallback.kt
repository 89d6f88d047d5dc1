package com.mellebex.omnitouch2

/**
 * 语音实时通信回调接口
 */
interface VoiceRealtimeCallback {

    // ==================== 录音状态 ====================

    /** 录音已开始 */
    fun onRecordingStarted()

    /** 录音已停止 */
    fun onRecordingStopped()

    /** 录音错误 */
    fun onRecordError(error: VoiceError)

    // ==================== 事件回调 ====================

    /**
     * 语音 → 决策 LLM 返回结构化指令
     * @param action 动作名称
     * @param userMessage LLM 给用户的回复
     * @param thoughtProcess LLM 的思考过程
     * @param targetId 目标元素 ID
     * @param inputText 输入文本
     * @param plan 执行计划状态
     * @param planUpdate 计划更新
     */
    fun onVoiceDecision(
        action: String,
        userMessage: String,
        thoughtProcess: String,
        targetId: String?,
        inputText: String?,
        plan: Map<String, Any>?,
        planUpdate: Map<String, Any>?
    )

    /**
     * 意图被打断，默认不处理
     * @param reason 打断原因
     */
    fun onInterrupted(reason: String) {}

    /**
     * 语音 → 对话回复（含音频）
     * @param text LLM 对话文本
     * @param audioBase64 音频的 base64 编码
     * @param format 音频格式
     * @param modality 模态类型
     */
    fun onVoiceAudio(text: String, audioBase64: String, format: String, modality: String)

    /**
     * 卡片交互回复
     * @param cardType 卡片类型
     * @param cardData 卡片数据
     */
    fun onVoiceCard(cardType: String, cardData: Map<String, Any>?)

    /**
     * 完成事件
     * @param modality 模态类型
     * @param action 动作名称
     */
    fun onVoiceComplete(modality: String, action: String)

    /**
     * ASR 转录结果
     * @param text 识别的文字
     * @param isFinal 是否为最终识别结果
     */
    fun onPartialTranscription(text: String, isFinal: Boolean)
}
