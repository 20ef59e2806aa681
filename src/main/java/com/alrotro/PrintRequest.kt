package com.alrotro

/**
 * A ticket for the Alrotro app to print: the command set and the commands in hex.
 */
data class PrintRequest(
    val format: String,
    val data: String
)
