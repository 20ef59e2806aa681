/*
 * Immutable value grouping barcodes, a template id, a name, a quantity and prices.
 */
package com.evvador.datas

data class PrintBarcode(
    val productBarcode: List<ProductBarcode>,
    val templateID: Int,
    val nameToPrint: String,
    val quantityToPrint: Int,
    val listPrice : List<Price>
)
