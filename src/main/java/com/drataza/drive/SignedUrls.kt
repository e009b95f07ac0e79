/*
 * Value holder pairing one path with its stream, preview and download URLs.
 */
package com.drataza.drive

data class SignedUrls(
    val path: String,
    val streamUrl: String,
    val previewUrl: String,
    val downloadUrl: String,
)
