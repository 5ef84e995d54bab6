package com.ralnorio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The Profile tab: quick tiles of the stored profile and the form that edits it. The form starts
 * from the stored profile and is saved as a whole; a confirmation dialog follows each save.
 */
@Composable
fun ProfileScreen(viewModel: CareViewModel) {
    val stored = viewModel.state.profile
    val profile = remember(stored) { mutableStateOf(stored) }
    var showSaved by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        item {
            Section(stored.name.ifBlank { "ملف المريض" }) {
                AdaptiveTwoColumnRow(first = { PatientAgeTile(stored)(it) }, second = { PatientNationalIdTile(stored)(it) })
                AdaptiveTwoColumnRow(first = { PatientPhoneTile(stored)(it) }, second = { PatientPrimaryDoctorTile(stored)(it) })
            }
        }
        item {
            Section("تعديل بيانات المريض") {
                TextInput("اسم المريض", profile.value.name) { profile.value = profile.value.copy(name = it) }
                TextInput("رقم الهوية", profile.value.nationalId) { profile.value = profile.value.copy(nationalId = it) }
                TextInput("رقم الجوال", profile.value.phone) { profile.value = profile.value.copy(phone = it) }
                AdaptiveTwoColumnRow(first = { ProfileBirthDateItem(profile)(it) }, second = { ProfileAgeItem(profile)(it) })
                AdaptiveTwoColumnRow(first = { ProfileHeightItem(profile)(it) }, second = { ProfileWeightItem(profile)(it) })
                GenderSelector(profile.value.gender) { profile.value = profile.value.copy(gender = it) }
                DiseaseTypeSelector(profile.value.diseaseType) { profile.value = profile.value.copy(diseaseType = it) }
                TextInput("الطبيب المسؤول", profile.value.primaryDoctor) { profile.value = profile.value.copy(primaryDoctor = it) }
                TextInput("ملاحظات", profile.value.notes, minLines = 3) { profile.value = profile.value.copy(notes = it) }
                Button(
                    onClick = {
                        viewModel.saveProfile(profile.value)
                        showSaved = true
                    },
                    modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
                    enabled = hasRequiredPatientData(profile.value) && viewModel.savingAction != "profile",
                    shape = CareDimens.buttonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
                ) {
                    ProfileSaveButtonContent(viewModel)(this)
                }
            }
        }
    }
    if (showSaved) {
        Dialog(onDismissRequest = { showSaved = false }) {
            Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = CareColors.Card)) {
                ProfileSavedDialogContent { showSaved = false }(this)
            }
        }
    }
}
