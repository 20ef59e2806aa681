/*
 * Subclass of HandlerRequestCashSpeed that inherits its handleMessage unchanged.
 */
package com.solvovex

import android.os.Handler

import com.solvovex.cashspeed.HandlerRequestCashSpeed

class HandlerCashSpeedEvvador(callback: Handler) : HandlerRequestCashSpeed() {

}
