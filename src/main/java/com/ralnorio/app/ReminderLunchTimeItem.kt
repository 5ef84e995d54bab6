/*
 * Shows the lunch reminder time; a newly picked time updates the shared settings state, which is
 * then passed with the context to the view model for saving.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.ReminderSettings

internal class ReminderLunchTimeItem(
    private val settings: MutableState<ReminderSettings>,
    private val viewModel: CareViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        TimeField(
            "وقت الغداء",
            settings.value.lunchTime,
            itemModifier,
            // A newly picked time is stored and saved right away.
            {
                // Assigned before the save call, because the save reads settings.value and must
                // receive the copy with the new lunchTime.
                settings.value = settings.value.copy(lunchTime = it)
                viewModel.saveReminderSettings(context, settings.value)
            },
        )
    }
}
