package com.alrotro

/**
 * The Alrotro app's answer, read with Gson from the "response" extra. status "ok" means the
 * transaction went through; amounts in cents.
 */
data class TransactionResponse(
    val status: String?,
    val amount: Long,
    val giftAmount: Long?,
    val clientCardTicket: String?,
    val merchantCardTicket: String?,
    val transactionId: String?
)
