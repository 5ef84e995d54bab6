package com.ralnorio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnorio.app.data.ReminderSettings

/**
 * Dinner reminder time. settings.value is replaced before saving, so the save call receives the
 * newly picked time rather than the previous one.
 */
internal class ReminderDinnerTimeItem(
    private val settings: MutableState<ReminderSettings>,
    private val viewModel: CareViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemModifier: Modifier) {
        val dinnerTime: String = settings.value.dinnerTime
        // A newly picked time is stored and saved right away.
        val dinnerOnValueChange: (String) -> Unit = { it: String ->
            settings.value = settings.value.copy(dinnerTime = it)
            viewModel.saveReminderSettings(context, settings.value)
        }
        TimeField(
            "وقت العشاء",
            dinnerTime,
            itemModifier,
            dinnerOnValueChange,
        )
    }
}
