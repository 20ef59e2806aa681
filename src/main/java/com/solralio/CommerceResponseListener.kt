/*
 * Declares a listener class whose only member is a log tag.
 */
package com.solralio

class CommerceResponseListener {

    private val TAG = "CommerceResponseListener"
}
