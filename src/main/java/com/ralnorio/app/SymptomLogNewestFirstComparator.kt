/*
 * Provides a reusable comparator for sorting symptom log lists.
 */
package com.ralnorio.app

import com.ralnorio.app.data.SymptomLog
import kotlin.comparisons.compareValues

// Orders symptom logs newest first.
internal class SymptomLogNewestFirstComparator : Comparator<SymptomLog> {
    /**
     * Swapped arguments reverse the order: createdAt 200 against 100 gives a positive result, so
     * 200 sorts first.
     */
    override fun compare(first: SymptomLog, second: SymptomLog): Int =
        compareValues(second.createdAt, first.createdAt)
}
