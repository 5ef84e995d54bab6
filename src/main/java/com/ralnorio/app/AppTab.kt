/*
 * Defines the fixed set of app sections, each pairing an Arabic display label with an outlined
 * Material icon.
 */
package com.ralnorio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Healing
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of values(), so reordering changes
 * anything that relies on position.
 */
enum class AppTab(val title: String, val icon: ImageVector) {
    Today("اليوم", Icons.Outlined.Favorite),
    Profile("الملف", Icons.Outlined.AccountCircle),
    Meds("الأدوية", Icons.Outlined.Medication),
    Appointments("المواعيد", Icons.Outlined.CalendarMonth),
    Symptoms("الأعراض", Icons.Outlined.Healing),
    /**
     * Reports and DoctorReport share the Description icon, so the icon alone cannot tell these two
     * tabs apart.
     */
    Reports("التقارير", Icons.Outlined.Description),
    DoctorReport("تقرير الطبيب", Icons.Outlined.Description),
    Settings("الإعدادات", Icons.Outlined.Settings),
}
