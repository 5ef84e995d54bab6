/*
 * Shows the onboarding actions: a Google sign-in button, a button that opens the profile form, a
 * progress bar while the view model is busy, and the view model's message when it is not blank.
 * Both buttons are disabled while isBusy() is true. Each click handler is cached in its own
 * composition group and rebuilt only when the view model, context or state holder it captures
 * changes.
 */
package com.ralnorio.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal class PatientOnboardingButtonsContent(
    private val viewModel: CareViewModel,
    private val context: Context,
    private val showProfileFormState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        val composer = currentComposer
        composer.startReplaceGroup(-1454507801)
        // Uses or rather than || so that changedInstance runs for both the view model and the
        // context.
        val signInChanged = composer.changedInstance(viewModel) or composer.changedInstance(context)
        val signInRemembered = composer.rememberedValue()
        val onSignIn: () -> Unit =
            if (signInChanged || signInRemembered === Composer.Companion.Empty) {
                { viewModel.signInWithGoogle(context) }.also { composer.updateRememberedValue(it) }
            } else {
                signInRemembered as () -> Unit
            }
        composer.endReplaceGroup()
        // Sign-in hands the context to the view model, and the button stays disabled while a
        // request is busy so it cannot be started twice.
        Button(
            enabled = !viewModel.isBusy(),
            modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
            onClick = onSignIn,
            shape = CareDimens.buttonShape,
            colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
            content = GoogleSignInLabel,
        )
        composer.startReplaceGroup(-1454484166)
        // changed() compares by equality rather than identity before the stored handler is reused.
        val profileChanged = composer.changed(showProfileFormState)
        val profileRemembered = composer.rememberedValue()
        val onShowProfileForm: () -> Unit =
            if (profileChanged || profileRemembered === Composer.Companion.Empty) {
                { showProfileFormState.value = true }.also { composer.updateRememberedValue(it) }
            } else {
                profileRemembered as () -> Unit
            }
        composer.endReplaceGroup()
        // Starting now only opens the profile form through the shared state holder; the caller
        // decides what that flag shows.
        OutlinedButton(
            enabled = !viewModel.isBusy(),
            modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
            onClick = onShowProfileForm,
            shape = CareDimens.buttonShape,
            content = StartNowLabel,
        )
        // The conditional bar sits inside its own group, so showing or hiding it does not shift
        // the slots of the content that follows.
        composer.startReplaceGroup(-1454463987)
        if (viewModel.isBusy()) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = CareColors.primary,
                trackColor = CareColors.softMint,
            )
        }
        composer.endReplaceGroup()
        // The message line is left out entirely while the message is blank.
        if (viewModel.message.isNotBlank()) {
            Text(
                text = viewModel.message,
                modifier = Modifier.fillMaxWidth(),
                color = CareColors.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
