/*
 * The app's single activity. On start it applies a tapped reminder's target, reschedules every
 * reminder, asks for notification permission where the platform needs it, and re-syncs whenever a
 * default network becomes available. The UI is forced right-to-left and shows onboarding until the
 * patient profile holds the required data, then a tabbed scaffold. selectedTab and focusedId are
 * Compose state, so writes from onCreate or onNewIntent switch the visible tab at once. onDestroy
 * unregisters the network callback that onCreate registered.
 */
package com.ralnorio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the view model to this activity's store, so it outlives rotation while the
     * activity's own fields do not.
     */
    private val viewModel: CareViewModel by viewModels()
    private var selectedTab by mutableStateOf(AppTab.Today)
    // The item a reminder points at, highlighted on its tab until another tab is chosen.
    private var focusedId by mutableStateOf("")
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Result launchers must be registered before the activity starts, hence the field initializer.
     * The user's answer is ignored.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.attach(this)
        openReminderTarget(intent)
        // Runs in lifecycleScope, so it is cancelled with the activity and launched again on every
        // onCreate.
        lifecycleScope.launch { ScheduleAllRemindersCoroutine(applicationContext, viewModel.state, viewModel.reminderSettings)() }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable runs on a ConnectivityManager thread. Launching in lifecycleScope
                // moves the sync onto the main dispatcher and stops it once the activity is
                // destroyed.
                lifecycleScope.launch { ConnectivitySyncOnAvailable(viewModel)() }
            }
        }
        // A default-network callback also reports the current network right after registration, so
        // a sync starts at launch when already online.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback)
        // The same instance is kept so onDestroy can unregister it.
        networkCallback = callback
        setContent {
            MaterialTheme {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    // This is checked on every composition, so completing onboarding swaps
                    // straight to the tabs.
                    if (!hasRequiredPatientData(viewModel.state.profile)) {
                        OnboardingScreen(viewModel)
                    } else {
                        Scaffold(
                            containerColor = CareColors.Canvas,
                            bottomBar = {
                                ScrollableTabRow(selectedTabIndex = selectedTab.ordinal, containerColor = CareColors.Card, contentColor = CareColors.primary) {
                                    // The tab row's index is the enum ordinal, so tabs must be
                                    // drawn in entries order for the highlight to match.
                                    AppTab.entries.forEach { tab ->
                                        Tab(
                                            selected = tab == selectedTab,
                                            onClick = { selectedTab = tab; focusedId = "" },
                                            text = { Text(tab.title) },
                                            icon = { Icon(tab.icon, contentDescription = null) },
                                            unselectedContentColor = CareColors.muted,
                                        )
                                    }
                                }
                            },
                        ) { padding ->
                            Box(Modifier.padding(padding)) {
                                when (selectedTab) {
                                    AppTab.Today -> TodayScreen(viewModel)
                                    AppTab.Profile -> ProfileScreen(viewModel)
                                    // Only the medicines and appointments tabs take focusedId. Any
                                    // other target tab opens with no item highlighted.
                                    AppTab.Meds -> MedicinesScreen(viewModel, focusedId)
                                    AppTab.Appointments -> AppointmentsScreen(viewModel, focusedId)
                                    AppTab.Symptoms -> SymptomsScreen(viewModel)
                                    AppTab.Reports -> ReportsScreen(viewModel)
                                    AppTab.DoctorReport -> DoctorReportScreen(viewModel)
                                    AppTab.Settings -> SettingsScreen(viewModel)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later recreation replays this reminder's target
        // rather than the original launch intent.
        setIntent(intent)
        openReminderTarget(intent)
    }

    override fun onDestroy() {
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    // A tapped reminder names its tab and item (ReminderReceiver's EXTRA_TARGET_TAB / EXTRA_TARGET_ID).
    private fun openReminderTarget(intent: Intent?) {
        // A null intent or an absent or unknown tab returns early, leaving both the tab and the
        // focus as they were, so a plain launch stays on Today.
        selectedTab = when (intent?.getStringExtra(EXTRA_TARGET_TAB)) {
            TARGET_TAB_TODAY -> AppTab.Today
            TARGET_TAB_MEDICINE -> AppTab.Meds
            TARGET_TAB_APPOINTMENT -> AppTab.Appointments
            TARGET_TAB_SETTINGS -> AppTab.Settings
            else -> return
        }
        // A missing id becomes an empty string, which highlights nothing.
        focusedId = intent.getStringExtra(EXTRA_TARGET_ID).orEmpty()
    }
}
