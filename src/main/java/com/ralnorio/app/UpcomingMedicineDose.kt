/*
 * Groups a medicine with one dose time and the Long moment it triggers.
 */
package com.ralnorio.app

import com.ralnorio.app.data.Medicine

data class UpcomingMedicineDose(val medicine: Medicine, val time: String, val triggerAt: Long)
