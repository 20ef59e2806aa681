package com.alrotro

/**
 * A payment or reversal asked to the Alrotro app, sent as Gson JSON in the deep link's data.
 * Amounts in cents; type is "debit" or "reversal".
 */
data class TransactionRequest(
    val amount: Int,
    val giftAmount: Int?,
    val currency: String,
    val customer: Customer,
    val installments: Int,
    val paymentMethod: String,
    val orderId: String?,
    val description: String?,
    val document: String?,
    val type: String,
    val vendor: Vendor
)
