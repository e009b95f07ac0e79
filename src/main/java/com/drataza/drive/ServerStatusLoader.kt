/*
 * Suspending wrapper that fetches the current ServerStatus from the API client.
 */
package com.drataza.drive

internal class ServerStatusLoader(
    private val api: ApiClient
) {
    suspend operator fun invoke(): ServerStatus {
        return api.getStatus()
    }
}
