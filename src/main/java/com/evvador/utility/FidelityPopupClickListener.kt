package com.evvador.utility

import com.evvador.activities.MyAppCompatActivity
import com.evvador.datas.NoteTicket
import com.evvador.datas.clients.Client
import com.evvador.dialogs.FidelityChooseDialog

/**
 * Step run before cashing a note whose client can spend fidelity points: execute() opens the
 * fidelity choice, and onFinished() runs once the cashier has closed it. Confirming applies the
 * chosen lines; cancelling leaves the note as it was. Either way the payment goes on (the choice
 * would otherwise come back at every attempt to pay).
 */
abstract class FidelityPopupClickListener(val activity: MyAppCompatActivity, val noteTicket: NoteTicket) {

    abstract fun onFinished()

    fun execute() {
        object : FidelityChooseDialog(activity, noteTicket) {
            override fun onValid() {
                dismiss()
                onFinished()
            }

            override fun onDismiss() {
                onFinished()
            }
        }.show()
    }
}

private const val TAG = "FidelityPopupClickListener"

/**
 * Work run in the background when the two inputs of a FidelityPopupDialog are confirmed: they are
 * the first and last name of the note's client. A non-blank name replaces the stored one, on the
 * client of the note and in the local client table. Returns the client, or null when the note
 * has none.
 */
fun ok(listener: FidelityPopupClickListener, firstName: String?, lastName: String?): () -> Client? = {
    val client: Client? = listener.noteTicket.client
    if (client != null) {
        if (!firstName.isNullOrBlank()) {
            client.setFirstName(firstName.trim())
            MyApplication.getInstance().database.clientHelper.updateFirstname(client.id, firstName.trim())
        }
        if (!lastName.isNullOrBlank()) {
            client.setLastName(lastName.trim())
            MyApplication.getInstance().database.clientHelper.updateLastname(client.id, lastName.trim())
        }
    }
    client
}

/**
 * The names are stored: the listener's step is over.
 */
fun success(listener: FidelityPopupClickListener): (Client?) -> Unit = {
    listener.onFinished()
}

/**
 * The names could not be stored (one of them may have been): the failure is logged and the
 * listener's step is over all the same, so the payment goes on.
 */
fun error(listener: FidelityPopupClickListener): (Throwable) -> Unit = { throwable ->
    Debug.e(TAG, "Throwable " + throwable.message)
    listener.onFinished()
}
