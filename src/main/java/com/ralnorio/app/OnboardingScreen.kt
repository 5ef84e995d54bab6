package com.ralnorio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Label of the onboarding Google sign-in button. */
internal val GoogleSignInLabel: @Composable RowScope.() -> Unit = { Text("الدخول بحساب Google", fontWeight = FontWeight.ExtraBold) }

/**
 * Shown while the stored profile lacks its required data: the start section, and the basic data
 * form once "ابدأ الآن" opens it. Saving the form with the required data leads to the tabs.
 */
@Composable
fun OnboardingScreen(viewModel: CareViewModel) {
    val context = LocalContext.current
    val showProfileForm = remember { mutableStateOf(false) }
    // A profile that arrives later (sign-in, sync) refills the form.
    val profile = remember(viewModel.state.profile) { mutableStateOf(viewModel.state.profile) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(CareColors.Canvas),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        item {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Image(painterResource(R.drawable.rihlat_shifa_logo_circle), contentDescription = null, modifier = Modifier.size(96.dp))
                Text(stringResource(R.string.app_name), color = CareColors.ink, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
                Text("سجّل بيانات المريض الأساسية للبدء.", color = CareColors.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            }
        }
        item { PatientOnboardingSectionItem(viewModel, context, showProfileForm)(this) }
        if (showProfileForm.value) {
            item { EntryFormItem { PatientOnboardingBasicDataItem(profile, viewModel) }.invoke(this) }
        }
    }
}
