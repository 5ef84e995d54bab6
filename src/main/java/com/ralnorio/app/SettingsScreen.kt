/*
 * Builds the Settings tab as one scrolling column with reminder, sync and data sections, plus two
 * dialogs. Reminder controls edit a local copy of viewModel.reminderSettings. Each change goes
 * through the save lambda, which updates that copy and hands it to viewModel.saveReminderSettings.
 * A single string state chooses which delete confirmation is open and which delete call runs. A
 * second dialog asks, after sign-in, whether this phone's data should be uploaded and merged.
 */
package com.ralnorio.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ralnorio.app.data.ReminderSettings
import kotlinx.coroutines.launch

/**
 * The Settings tab: reminder settings (each change saved and the reminders scheduled again), the
 * notification permission, the cloud sync, the export of the data, and deleting it.
 */
@Composable
fun SettingsScreen(viewModel: CareViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the view model's settings object, so a new object from the view model reseeds the
    // local copy. Otherwise local edits show at once.
    val settings = remember(viewModel.reminderSettings) { mutableStateOf(viewModel.reminderSettings) }
    // Below API 33 there is no runtime notification permission, so the flag starts true. It is
    // read once and afterwards changed only by the permission callback.
    var notificationsGranted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial stores false, so the activation button stays visible for another request.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { notificationsGranted = it }
    // "local", "cloud" or "account" while its confirmation is open.
    var confirmDelete by remember { mutableStateOf("") }
    // Every control copies settings.value, so each change builds on the latest local settings
    // rather than on the view model's.
    val save = { changed: ReminderSettings ->
        settings.value = changed
        viewModel.saveReminderSettings(context, changed)
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(CareDimens.SectionGap),
    ) {
        if (viewModel.message.isNotBlank()) Text(viewModel.message, color = CareColors.primaryDeep, fontWeight = FontWeight.Bold)
        Section("التذكيرات") {
            SettingSwitch("تذكير شرب الماء", settings.value.waterEnabled) { save(settings.value.copy(waterEnabled = it)) }
            TimeField("وقت الفطور", settings.value.breakfastTime) { save(settings.value.copy(breakfastTime = it)) }
            // The lunch and dinner items receive the settings state, the view model and the
            // context, rather than the save lambda.
            AdaptiveTwoColumnRow(
                first = { ReminderLunchTimeItem(settings, viewModel, context)(it) },
                second = { ReminderDinnerTimeItem(settings, viewModel, context)(it) },
            )
            SettingSwitch("متابعة الجرعة إذا لم تُؤكَّد", settings.value.medicineFollowUpEnabled) {
                save(settings.value.copy(medicineFollowUpEnabled = it))
            }
            // Shown only while follow-up is on. A stored minute count outside 5, 10, 15 and 30
            // leaves no chip selected.
            if (settings.value.medicineFollowUpEnabled) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(5, 10, 15, 30).forEach { minutes ->
                        FilterChip(
                            selected = settings.value.medicineFollowUpMinutes == minutes,
                            onClick = { save(settings.value.copy(medicineFollowUpMinutes = minutes)) },
                            label = { Text("$minutes دقيقة") },
                        )
                    }
                }
            }
            Text("أهمية التنبيه", color = CareColors.ink, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Importance is stored as "normal" or "high". Any other stored value selects
                // neither chip.
                listOf("normal" to "عادية", "high" to "عالية").forEach { (value, label) ->
                    FilterChip(
                        selected = settings.value.importance == value,
                        onClick = { save(settings.value.copy(importance = value)) },
                        label = { Text(label) },
                    )
                }
            }
            // Hidden once the permission is granted or not needed.
            if (!notificationsGranted) {
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    modifier = Modifier.fillMaxWidth().height(CareDimens.compactButtonHeight),
                    shape = CareDimens.buttonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = CareColors.coral),
                    content = NotificationsActivateLabel,
                )
            }
        }
        Section("المزامنة مع السحابة") {
            AdaptiveTwoColumnRow(first = { SyncStatusItemContent(viewModel, it) }, second = { SyncEmailItemContent(viewModel, it) })
            SyncUploadItemContent(viewModel, Modifier.fillMaxWidth())
            // When signed in, it syncs pending data in this screen's scope, which is cancelled if
            // the screen leaves composition. Otherwise it starts the Google sign-in. It is
            // disabled while viewModel.busy is set.
            Button(
                onClick = { if (viewModel.isSignedIn) scope.launch { viewModel.syncPending() } else viewModel.signInWithGoogle(context) },
                modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
                enabled = !viewModel.busy,
                shape = CareDimens.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary),
            ) {
                Text(if (viewModel.isSignedIn) "مزامنة الآن" else "تسجيل الدخول بحساب Google", fontWeight = FontWeight.Bold)
            }
        }
        Section("البيانات") {
            // ExportDataCoroutine(context, viewModel) is invoked with the launched coroutine's
            // scope, so it is also tied to this screen's lifetime.
            Button(
                onClick = { scope.launch { ExportDataCoroutine(context, viewModel)(this) } },
                modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight),
                shape = CareDimens.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = CareColors.primaryDeep),
            ) { Text("تصدير نسخة من البيانات", fontWeight = FontWeight.Bold) }
            DeleteButton("حذف البيانات من هذا الجهاز") { confirmDelete = "local" }
            // Cloud and account deletion are offered only when signed in. Local deletion is always
            // offered.
            if (viewModel.isSignedIn) {
                DeleteButton("حذف البيانات السحابية") { confirmDelete = "cloud" }
                DeleteButton("حذف الحساب") { confirmDelete = "account" }
            }
        }
    }
    // An empty string means no dialog. Any value other than "local" or "cloud" is treated as
    // "account", both in the question and in the action.
    if (confirmDelete.isNotEmpty()) {
        val question = when (confirmDelete) {
            "local" -> "ستُحذف كل البيانات والتذكيرات من هذا الجهاز."
            "cloud" -> "ستُحذف بياناتك المحفوظة في السحابة."
            else -> "سيُحذف حسابك وبياناته السحابية."
        }
        AlertDialog(
            onDismissRequest = { confirmDelete = "" },
            title = { Text("تأكيد الحذف", color = CareColors.ink, fontWeight = FontWeight.Bold) },
            text = { Text("$question لا يمكن التراجع عن ذلك.") },
            confirmButton = {
                TextButton(onClick = {
                    when (confirmDelete) {
                        "local" -> viewModel.deleteLocalData(context)
                        "cloud" -> viewModel.deleteCloudData()
                        else -> viewModel.deleteAccount()
                    }
                    confirmDelete = ""
                }) { Text("حذف", color = CareColors.coral, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = "" }) { Text("إلغاء") } },
        )
    }
    // Asked once after a sign-in, before anything of this phone is sent.
    if (viewModel.isSignedIn && !viewModel.busy && viewModel.localStore?.isSyncChoicePending() == true) {
        // The dismiss request does nothing, so tapping outside or pressing back leaves the dialog
        // open. It is hidden while busy, and a null localStore counts as no pending choice.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("بيانات هذا الهاتف", color = CareColors.ink, fontWeight = FontWeight.Bold) },
            text = { Text("هل ترفع بيانات هذا الهاتف إلى حسابك وتدمجها مع بياناتك السحابية؟") },
            confirmButton = { TextButton(onClick = { viewModel.chooseSync(true) }) { Text("نعم، ارفعها") } },
            dismissButton = { TextButton(onClick = { viewModel.chooseSync(false) }) { Text("لا، استخدم بيانات الحساب") } },
        )
    }
}

/**
 * The label takes the remaining width, so the switch sits at the row's end.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = CareColors.ink, fontWeight = FontWeight.Bold)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Only calls onClick. On this screen every caller uses it to open a confirmation rather than to
 * delete directly.
 */
@Composable
private fun DeleteButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().height(CareDimens.compactButtonHeight), shape = CareDimens.buttonShape) {
        Text(label, color = CareColors.coral, fontWeight = FontWeight.Bold)
    }
}
