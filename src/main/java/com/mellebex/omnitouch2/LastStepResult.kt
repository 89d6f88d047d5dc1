/*
 * Records one step's outcome: a success flag plus optional action, error, input and target.
 */
package com.mellebex.omnitouch2

data class LastStepResult(
    val success: Boolean,
    val action: String? = null,
    val error: String? = null,
    val input_text: String? = null,
    val target: String? = null
)
