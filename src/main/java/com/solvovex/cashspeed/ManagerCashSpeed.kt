/*
 * Builds a JSON transaction request and sends it to a cash server over TCP. The login, logout,
 * payment and reset methods fill in fixed values and pass them to sendTransaction. sendTransaction
 * reads the server credentials, address and port from the PreferenceManagerCashspeed given to the
 * constructor. Each call opens a new socket, writes one newline-terminated UTF-8 JSON line,
 * flushes and closes it, and reads no reply.
 */
package com.solvovex.cashspeed

import com.solvovex.payment.TransactionParameters

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

class ManagerCashSpeed(val preference: PreferenceManagerCashspeed) {
    companion object{
        /**
         * Each constant's string is written into the request's "type" field; only LOGIN, LOGOUT,
         * PAYMENT and RESET have wrapper methods here.
         */
        enum class TypesTransactions(val types: String) {
            LOGIN("login"),
            LOGOUT("logout"),
            PAYMENT("payment"),
            VOID("void"),
            RETURN("return"),
            TENDEREXCHANGE("tenderExchange"),
            PICKUP("pickup"),
            LOAN("loan"),
            RESET("reset"),
            COUNTING("counting")
        }
    }

    private val TAG = "ManagerCashSpeed"

    private val socket: Socket = Socket()

    /**
     * Set to the current connection's streams inside sendTransaction and not cleared after that
     * socket closes.
     */
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null






    fun login(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
    ){
        // No money moves on login, so the transaction id and amount are both sent as 0.
        sendTransaction(
            date,
            time,
            storeNumber,
            operator,
            pos,
            0,
            TypesTransactions.LOGIN,
            0
        )
    }

    fun logout(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
    ) {
        sendTransaction(
            date,
            time,
            storeNumber,
            operator,
            pos,
            0,
            TypesTransactions.LOGOUT,
            0
        )
    }

    /**
     * Unpacks TransactionParameters into the positional overload, with amountInCentime passed as
     * the amount.
     */
    fun payment(transactionsParameters: TransactionParameters){
        payment(
            transactionsParameters.date,
            transactionsParameters.time,
            transactionsParameters.storeNumber,
            transactionsParameters.operator,
            transactionsParameters.pos,
            transactionsParameters.idTransaction,
            transactionsParameters.amountInCentime
        )
    }

    fun payment(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
        idTransaction: Long,
        amount: Int,
    ) {
        // The amount is sent exactly as given, with no scaling or rounding.
        sendTransaction(
            date,
            time,
            storeNumber,
            operator,
            pos,
            idTransaction,
            TypesTransactions.PAYMENT,
            amount
        )
    }

    fun reset(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
    ) {
        sendTransaction(
            date,
            time,
            storeNumber,
            operator,
            pos,
            0,
            TypesTransactions.RESET,
            0
        )
    }

    fun sendTransaction(
        date: String,
        time: String,
        storeNumber: Int,
        operator: String,
        pos: String,
        idTransaction: Long,
        transactions: TypesTransactions,
        amount: Int,
    ) {
        // The request is a root object with all fields nested under a single key.
        val root = JSONObject()


        val operations = JSONObject()
        operations.put("login", preference.loginServer)
        operations.put("password", preference.passwordServer)
        operations.put("date", date)
        operations.put("time", time)
        operations.put("storeNumber", storeNumber)
        operations.put("operator", operator)
        operations.put("pos", pos)
        // Carries the caller's id for payments and 0 for the other operations.
        operations.put("transaction", idTransaction)
        operations.put("type", transactions.types)
        operations.put("amount", amount)

        // The key is spelled with an accented é, so its bytes on the wire depend on the UTF-8
        // encoding used below.
        root.put("opérations", operations)
        try {
            // use closes the socket when the block exits, even on exception. A non-numeric port
            // makes toInt throw NumberFormatException, which the IOException handler does not
            // catch.
            Socket().use { socket ->
                // Connect to the cash server with a 500 ms timeout
                socket.connect(InetSocketAddress(preference.ipServerAddress, preference.portServerAddress.toInt()), 500)
                inputStream = socket.getInputStream()
                outputStream = socket.getOutputStream()
                // The trailing newline ends the message as a single line.
                outputStream?.write((root.toString() + "\n").toByteArray(Charsets.UTF_8))
                // The flush must come before use closes the socket at the end of the block.
                outputStream?.flush()
            }





        } catch (e: IOException) {
            // Connection failures are logged and passed on, so the caller knows nothing was sent.
            e.printStackTrace()
            throw e
        }
    }
}
