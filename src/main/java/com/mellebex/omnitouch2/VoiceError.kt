package com.mellebex.omnitouch2

/**
 * One set of failure causes, shared by VoiceInputCallback.onError and
 * VoiceRealtimeCallback.onRecordError.
 */
enum class VoiceError {
    NO_SPEECH_SERVICE,      // 设备不支持语音识别服务
    NO_PERMISSION,          // 未授权录音权限
    START_FAILED,           // 启动语音识别失败
    AUDIO_ERROR,            // 录音错误
    CLIENT_ERROR,           // 客户端错误
    NETWORK_ERROR,          // 网络错误
    NO_MATCH,               // 未能识别语音内容
    RECOGNIZER_BUSY,        // 识别服务繁忙
    SERVER_ERROR,           // 服务器错误
    SPEECH_TIMEOUT,         // 语音输入超时
    LANGUAGE_NOT_SUPPORTED, // 不支持的语言
    LANGUAGE_UNAVAILABLE,   // 语言不可用
    UNKNOWN,                // 未知错误
}
