package com.mellebex.omnitouch2

import android.view.accessibility.AccessibilityNodeInfo

/** Function reference to [OmniAccessibilityService.findNodeById] bound to a service instance. */
internal class ClickNodeTargetFinder(
    private val receiver: OmniAccessibilityService
) : (AccessibilityNodeInfo, String) -> AccessibilityNodeInfo? {

    /**
     * Forwards both arguments unchanged, so results, including null, match findNodeById on the
     * receiver.
     */
    override fun invoke(node: AccessibilityNodeInfo, targetId: String): AccessibilityNodeInfo? =
        receiver.findNodeById(node, targetId)
}
