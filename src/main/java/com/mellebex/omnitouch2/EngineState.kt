/*
 * Phases that AgentExecutor reports through stateCallback and Status events.
 */
package com.mellebex.omnitouch2

/** AgentExecutor 运行状态 */
enum class EngineState {
    IDLE,
    REPLAYING,
    OBSERVING,
    THINKING,
    ACTING,
    ERROR
}
