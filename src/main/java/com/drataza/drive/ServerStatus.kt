/*
 * Immutable value holder bundling account name, tg key and authorization state, channel title,
 * vault state, encryption mode, file totals and WebDAV URL.
 */
package com.drataza.drive

data class ServerStatus(
    val username: String,
    val tgHasKeys: Boolean,
    val tgAuthorized: Boolean,
    val tgName: String,
    val tgUsername: String,
    val channelTitle: String,
    val vaultEnabled: Boolean,
    val vaultUnlocked: Boolean,
    val encryptionMode: String,
    val fileCount: Int,
    val totalBytes: Long,
    val webdavUrl: String,
)
