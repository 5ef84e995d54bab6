/*
 * Chooses the bold text of a medicine's stop or resume button from its status. Only the exact
 * string "stopped" gives the reactivate label in the primary color. Any other status, including
 * case variants, gives the stop label in the muted color.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.ralnorio.app.data.Medicine

internal class MedicineStatusButtonLabel(
    private val medicine: Medicine
) {

    @Composable
    fun invoke(scope: RowScope) {
        val isStopped = medicine.status == "stopped"
        Text(
            if (isStopped) "إعادة تفعيل الدواء" else "إيقاف الدواء",
            color = if (isStopped) CareColors.primary else CareColors.muted,
            fontWeight = FontWeight.Bold
        )
    }
}
