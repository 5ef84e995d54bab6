/*
 * Builds the body of a confirmation shown after patient data is saved: a circular mint badge
 * holding a save icon, a bold centered heading, a muted centered explanation and a full-width
 * button. The class holds only the dismiss callback and is called like a composable function
 * through operator invoke. Pressing the button calls onDismiss. Closing the surrounding dialog or
 * updating any state is left to whoever supplied the callback.
 */
package com.ralnorio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class ProfileSavedDialogContent(
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Everything is centered horizontally with 14dp gaps between the badge, the two texts and
        // the button, inside 24dp of padding.
        Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The size comes before clip and background, so the mint fill is cut to a 78dp circle
            // rather than to the full available width.
            Box(modifier = Modifier.size(78.dp).clip(CircleShape).background(CareColors.softMint), contentAlignment = Alignment.Center) {
                // A null content description marks the icon as decorative, so screen readers go
                // straight to the heading text below it.
                Icon(imageVector = Icons.Outlined.Save, contentDescription = null, modifier = Modifier.size(38.dp), tint = CareColors.primary)
            }
            Text(text = "تم حفظ بيانات المريض", fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge, color = CareColors.ink)
            Text(text = "تم تحديث الملف بنجاح ويمكن متابعة البيانات الجديدة الآن.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium, color = CareColors.muted)
            // Height and shape come from CareDimens, so this button keeps the same size and
            // corners as other buttons that use those values.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(CareDimens.buttonHeight), shape = CareDimens.buttonShape, colors = ButtonDefaults.buttonColors(containerColor = CareColors.primary)) {
                Text(text = "حسناً", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
