package com.galvivan.geho.data

/**
 * Search criteria for GetHotelInvoices: customer name and room number, each left out of the
 * request when null or empty.
 */
data class ClientGeho(val name: String?, val roomNumber: String?)
