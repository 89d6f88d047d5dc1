/*
 * Orders UI node maps so the highest-scoring node comes first.
 */
package com.mellebex.omnitouch2

import kotlin.comparisons.compareValues

/**
 * Sorts UI tree nodes by descending score:
 * clickable +10, non-empty text +5, EditText class +8.
 */
internal class UiTreeScoreComparator : Comparator<Map<String, Any?>> {

    /**
     * The arguments are swapped so that larger scores sort first, and equal scores compare as
     * zero.
     */
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int =
        compareValues(score(b), score(a))

    private fun score(node: Map<String, Any?>): Int {
        var score = 0
        if ((node["clickable"] as? Boolean) == true) score += 10
        // Missing or non-String text and class values count as empty; for example, a clickable
        // EditText with no text scores 18.
        val nText = node["text"] as? String ?: ""
        if (nText.isNotEmpty()) score += 5
        val nClass = node["class"] as? String ?: ""
        if (nClass.contains("EditText")) score += 8
        return score
    }
}
