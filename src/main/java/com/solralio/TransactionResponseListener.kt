/*
 * Declares a listener class whose only member is a log tag.
 */
package com.solralio

class TransactionResponseListener {

    private val TAG = "TransactionResponseListener"
}
