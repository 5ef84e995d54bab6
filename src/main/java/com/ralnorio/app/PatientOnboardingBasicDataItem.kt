/*
 * Renders the patient's basic-data section as a lazy-list item, editing a shared MutableState of
 * PatientProfile in place. Each field reads from profile.value and writes back a copied profile.
 * The save button passes the current snapshot to viewModel.saveProfile.
 */
package com.ralnorio.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.ralnorio.app.data.PatientProfile

@Composable
fun LazyItemScope.PatientOnboardingBasicDataItem(
    profile: MutableState<PatientProfile>,
    viewModel: CareViewModel
) {
    Section("البيانات الأساسية") {
        // Every edit assigns a new copy with one field changed instead of mutating the object, so
        // composables reading profile.value recompose. Other fields stay as they were.
        TextInput("اسم المريض", profile.value.name) { profile.value = profile.value.copy(name = it) }
        TextInput("رقم الهوية", profile.value.nationalId) { profile.value = profile.value.copy(nationalId = it) }
        TextInput("رقم الجوال", profile.value.phone) { profile.value = profile.value.copy(phone = it) }
        // Each slot lambda receives the Modifier chosen by AdaptiveTwoColumnRow as it.
        // BirthDateItemContent(profile) returns a function that is applied to that modifier.
        AdaptiveTwoColumnRow(
            first = { BirthDateItemContent(profile)(it) },
            second = { InfoLine("العمر", profile.value.age.ifBlank { "يُحسب تلقائيًا" }, it) }
        )
        AdaptiveTwoColumnRow(
            first = { TextInput("الطول بالسم", profile.value.heightCm, modifier = it) { profile.value = profile.value.copy(heightCm = it) } },
            second = { TextInput("الوزن بالكيلو", profile.value.weightKg, modifier = it) { profile.value = profile.value.copy(weightKg = it) } }
        )
        GenderSelector(profile.value.gender) { profile.value = profile.value.copy(gender = it) }
        DiseaseTypeSelector(profile.value.diseaseType) { profile.value = profile.value.copy(diseaseType = it) }
        TextInput("الطبيب المسؤول", profile.value.primaryDoctor) { profile.value = profile.value.copy(primaryDoctor = it) }
        // The button is enabled only when hasRequiredPatientData accepts the profile and
        // savingAction is not "profile". Another tap cannot start a save while one is marked in
        // progress.
        Button(
            onClick = { viewModel.saveProfile(profile.value) },
            modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
            enabled = hasRequiredPatientData(profile.value) && viewModel.savingAction != "profile",
            shape = CareDimens.buttonShape,
            colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary)
        ) {
            Text("حفظ وإغلاق")
        }
        Text("يمكن تعديل باقي البيانات لاحقًا من ملف المريض.", color = CareColors.muted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}
