/*
 * Holds one payment transaction's identifying fields and its amount in two forms: a float in main
 * units and an integer in hundredths. Each constructor fills one form from the other.
 */
package com.solvovex.payment

import kotlin.math.roundToInt

class TransactionParameters {

    var date: String
    var time: String
    var storeNumber: Int = 0
    var operator: String
    var pos: String
    var idTransaction = 0L
    /**
     * Both amount fields are plain vars, so assigning one later does not update the other.
     */
    var amount = 0f
    var amountInCentime = 0

    /**
     * Hundredths are computed as amount times 100 rounded to the nearest integer, e.g. 12.34 gives
     * 1234; roundToInt throws on NaN.
     */
    constructor(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
        idTransaction: Long,
        amount: Float
    ) {
        this.date = date
        this.time = time
        this.storeNumber = storeNumber
        this.operator = operator
        this.pos = pos
        this.idTransaction = idTransaction
        this.amount = amount
        amountInCentime = (amount * 100).roundToInt()
    }

    /**
     * The float is computed by dividing the hundredths by 100, e.g. 1234 gives about 12.34 within
     * float precision.
     */
    constructor(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
        idTransaction: Long,
        amountInCentime: Int
    ) {
        this.date = date
        this.time = time
        this.storeNumber = storeNumber
        this.operator = operator
        this.pos = pos
        this.idTransaction = idTransaction
        this.amountInCentime = amountInCentime
        amount = amountInCentime.toFloat() / 100f
    }
}
