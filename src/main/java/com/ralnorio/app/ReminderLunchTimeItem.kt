package com.ralnorio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.ReminderSettings

/**
 * Lunch reminder time. settings.value is replaced before saving, so the save call receives the
 * newly picked time rather than the previous one.
 */
internal class ReminderLunchTimeItem(
    private val settings: MutableState<ReminderSettings>,
    private val viewModel: CareViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        val lunchTime: String = settings.value.lunchTime
        // A newly picked time is stored and saved right away.
        val lunchOnValueChange: (String) -> Unit = { it: String ->
            settings.value = settings.value.copy(lunchTime = it)
            viewModel.saveReminderSettings(context, settings.value)
        }
        TimeField(
            "وقت الغداء",
            lunchTime,
            itemModifier,
            lunchOnValueChange,
        )
    }
}
