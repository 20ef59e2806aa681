package com.galvivan.geho.data

/**
 * One sending of a ticket to the GEHO hotel software: the SOAP request and response, whether it
 * was accepted (1) and by which request, the ticket date and its note.
 */
data class GehoSync(
    val id: Long,
    val request: String?,
    val response: String?,
    val synchronised: Int,
    val origin: String,
    val date: String?,
    val idNote: Long
)
