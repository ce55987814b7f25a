package com.altarix.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// Reloads the catalog once a minute, flagging whether the last attempt failed.
suspend fun CatalogRepository.refreshCatalog(
    catalog: MutableState<Catalog>,
    failed: MutableState<Boolean>,
) {
    while (true) {
        try {
            catalog.value = load()
            failed.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The last good catalog stays shown.
            failed.value = true
        }
        delay(60_000)
    }
}
