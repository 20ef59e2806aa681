package com.alrotro

/**
 * The customer of an Alrotro transaction; the app sends its receipt to the mail or phone given.
 */
data class Customer(
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val phone: String?
)
