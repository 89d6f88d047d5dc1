package com.mellebex.omnitouch2

/** NetworkClient.testConnection 的结果 */
data class ConnectionTestResult(
    val success: Boolean,
    val message: String,
    val responseTime: Long
)
