/*
 * Suspending wrapper that asks the API to sign URLs for one entry's path.
 */
package com.drataza.drive

internal class SignUrlAction(
    private val api: ApiClient,
    private val entry: DriveEntry
) {
    suspend operator fun invoke(): SignedUrls {
        return api.signUrls(entry.path)
    }
}
