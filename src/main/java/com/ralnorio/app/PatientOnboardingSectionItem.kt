package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item that wraps the onboarding buttons in a Section.
 */
internal class PatientOnboardingSectionItem(
    private val viewModel: CareViewModel,
    private val context: Context,
    private val showProfileFormState: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Nothing to redraw when the inputs are unchanged and the composer allows skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1024462333,
                changed,
                -1,
                "com.ralnorio.app.PatientOnboardingScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3465)",
            )
        }
        Section(
            title = "البدء",
            content = rememberComposableLambda(
                    -905925492,
                    true,
                    PatientOnboardingButtonsContent(viewModel, context, showProfileFormState),
                    composer,
                    0x36,
                ),
            composer = composer,
            changed = 0x36 or (0x180 and 0x70),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
