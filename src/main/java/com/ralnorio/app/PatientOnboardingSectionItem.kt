/*
 * Puts the onboarding buttons inside a titled Section within a lazy list item. A new
 * PatientOnboardingButtonsContent is created on each composition and invoked with the section's
 * column scope.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PatientOnboardingSectionItem(
    private val viewModel: CareViewModel,
    private val context: Context,
    private val showProfileFormState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Section(
            title = "البدء",
            content = {
                    PatientOnboardingButtonsContent(viewModel, context, showProfileFormState)(this)
                },
        )
    }
}
