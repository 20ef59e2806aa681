/*
 * Asks for an e-mail address and asks the server to mail the ticket to it. The prompt is filled in
 * from the ticket's client. When the user confirms, an API task posts the ticket's cloud id and
 * the typed address while a progress dialog is shown. The task then shows a toast with either the
 * server's message or a generic retry error.
 */
package com.evvador.manager

import android.content.Context
import android.text.InputType
import android.widget.Toast
import com.evvador.R
import com.evvador.datas.NoteTicket
import com.evvador.dialogs.ProgressDialog
import com.evvador.dialogs.PromptDialog
import com.evvador.http.MyHttpConnectionError
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import org.json.JSONObject

class InvoiceMailManagement(internal val ctx: Context) {

    fun sendMail(current: NoteTicket) {

        var promptDialog: PromptDialog

        run {
            // When both addresses are set, the primary mail is checked second and so replaces the
            // secondary one. If only the secondary is set, it is the default. With no client, or
            // two empty addresses, the default stays null.
            var default: String? = null
            if (current.getClient() != null) {
                if (current.getClient().getSecondaryMail().length != 0) default =
                    current.getClient().getSecondaryMail()
            }

            if (current.getClient() != null) {
                if (current.getClient().getMail().length != 0) default =
                    current.getClient().getMail()
            }

            promptDialog = object : PromptDialog(ctx, R.string.send_by_mail, default, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0) {
                // The text is sent exactly as typed; nothing here checks its format.
                override fun onOkClicked(input: String, checked: Boolean): Boolean {
                    val dialog = ProgressDialog(ctx, ctx.getString(R.string.is_handling))
                    dialog.show()
                    // This copies the dialog's own `context` into a local, which both callbacks
                    // use for their toasts through its application context.
                    val context = context
                    object : ApiFulleAppsAsyncTask(context) {
                        override fun onSuccess(result: JSONObject?) {
                            // The server reply is expected to carry a "message" key. It is passed
                            // through `getMessageAPI` before display.
                            Toast.makeText(context.applicationContext, MyHttpConnectionError.getMessageAPI(ctx, result!!.getString("message")), Toast.LENGTH_SHORT).show()
                        }

                        override fun onError() {
                            Toast.makeText(context.applicationContext, R.string.error_retry, Toast.LENGTH_SHORT).show()
                        }
                    }.executeRoutine(ApiFulleApps(ctx).postTicketMail(current.getCloudId(), input), dialog)
                    return true
                }
            }
        }

        promptDialog.show()
    }
}
