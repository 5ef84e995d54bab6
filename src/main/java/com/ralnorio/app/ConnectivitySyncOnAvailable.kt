/*
 * Forwards each invocation to the model's pending sync, suspending until it finishes.
 */
package com.ralnorio.app

internal class ConnectivitySyncOnAvailable(private val model: CareViewModel) {
    suspend operator fun invoke() {
        model.syncPending()
    }
}
