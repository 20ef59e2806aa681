package com.alrotro

/**
 * The till that sends an Alrotro request: app name and version.
 */
data class Vendor(
    val app: String,
    val version: String?
)
