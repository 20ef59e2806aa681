/*
 * Pushes records that are not yet synchronized to the HTTP API in a fixed order: card receipts,
 * then payments through paymentHelper, then period cashflow rows, then tickets matched by a status
 * filter, and finally a hotel invoice sync when a Geho IP is configured. A static volatile flag,
 * checked and set under the class lock, makes a second call return false while a run is in
 * progress, and the returns shown below clear it. Progress text goes to the optional Handler as
 * message what 11 with a string resource id. Receipt errors are only logged, while a failing
 * cashflow row or ticket ends the run with false.
 */
package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.galvivan.PmsBooking;
import com.galvivan.geho.ControllerGeho;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envoi des données non synchronisées (reçus CB, paiements, flux de caisse, commandes)
 * au serveur http
 */
public class _TicketSync {

    // Nom du log
    public static String TAG = "_TicketSync";

    /**
     * Shared by all callers. It is set inside the class lock but cleared without it, so volatile
     * is what makes the cleared value visible to the next thread.
     */
    private static volatile boolean SYNCHRONIZING = false;

    /** Envoi les ticket non synchronisés.
     *
     * @return boolean - Commande réalisée avec succès ?
     **/
    public static boolean send(Context context, MyHttpConnection conn, Handler loadingHandler) {

        Debug.d(TAG, "send() is called");

        // Doing the check and the set under one lock keeps two threads from both seeing false and
        // running the upload twice.
        synchronized (_TicketSync.class) {
            if(SYNCHRONIZING) {
                Debug.d(TAG, "SYNCHRONIZING = true");
                return false;
            }

            SYNCHRONIZING = true;
        }

        // A caller without a connection gets a fresh one built from the context, and the same
        // object is then used for every request below.
        MyHttpConnection conn_ = conn == null ? new MyHttpConnection(context) : conn;

        if(loadingHandler != null)
            loadingHandler.sendMessage(loadingHandler.obtainMessage(11, R.string.audit_cash_overflow));

        ArrayList<CBReceipt> allCbReceipts = MyApplication.getInstance().getDatabase().cbReceiptHelper.getNotSynchronized();

        // The try wraps the whole loop, so one exception abandons the remaining receipts, but the
        // method still goes on to payments and does not return false.
        try{
            for (CBReceipt cbReceipt: allCbReceipts) {
                // Sending
                JSONObject json = conn_.apiFulleApps(context, "POST", "/cb_receipts", cbReceipt.toJSON());
                if(json != null) {
                    int code = json.getInt("code");
                    // A null response or a code of 0 or less leaves the receipt unsynchronized, so
                    // the next run picks it up again; on success the server's "id" is stored with
                    // it.
                    if (code > 0) // Response : OK
                        MyApplication.getInstance().getDatabase().cbReceiptHelper.setSync(cbReceipt.getId(), json.getLong("id"));
                }
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception : " + e.getMessage());
        }

        // Payments are delegated to the helper with the same connection, and nothing here checks
        // whether that step succeeded.
        MyApplication.getInstance().getDatabase().paymentHelper.sync(conn_);

        JSONArray periodsCash = MyApplication.getInstance().getDatabase().serviceCashflowHelper.get();
        for (int i = 0; i < periodsCash.length(); i++) {
            try{
                JSONObject json = conn_.apiFulleApps(context, "POST", "/period_cashflow", periodsCash.getJSONObject(i));
                // A null response throws a NullPointerException here, which ends the run with
                // false. A code of 0 or less just leaves the row for a later run and moves on to
                // the next one.
                if(json.getInt("code") > 0) // Response : OK
                    MyApplication.getInstance().getDatabase().serviceCashflowHelper.updateSynchronized(periodsCash.getJSONObject(i).getLong("id"));
            } catch (NullPointerException e) {
                Debug.e(TAG, "NullPointerException : " + e.getMessage());
                SYNCHRONIZING = false;
                return false;
            } catch (Exception e) {
                Debug.e(TAG, "Exception : " + e.getMessage());
                SYNCHRONIZING = false;
                return false;
            }
        }

        // The status argument is the fragment " = " followed by NoteTicket.CLOSED, and the other
        // arguments are passed exactly as written.
        GetTicketsFilter mFilter = new GetTicketsFilter(null, null, -1, " = " + NoteTicket.CLOSED, 1, true, 0L, 0L, 0L, null, new int[] { 0, 0 }, 0);
        List<NoteTicket> ticketList = MyApplication.getInstance().getDatabase().noteHelper.getAll(mFilter);

        // The Geho step is nested in this block, so a run with no matching tickets never contacts
        // the hotel.
        if (!ticketList.isEmpty()) {
            if (loadingHandler != null)
                loadingHandler.sendMessage(loadingHandler.obtainMessage(11, R.string.synchronize_orders));
            // On envoie chaque ticket
            for (NoteTicket ticket: ticketList) {
                JSONObject responseObject;
                try{

                    JSONObject params = ticket.toJSON(context);
                    Debug.d(TAG, params.toString());

                    // A ticket whose JSON already carries an "id" is posted to /tickets/{id};
                    // otherwise it is posted to /tickets.
                    if(params.has("id"))
                        responseObject = conn_.apiFulleApps(context, "POST", "/tickets/" + params.getLong("id"), params);
                    else
                        responseObject = conn_.apiFulleApps(context, "POST", "/tickets", params);
                    // A null response skips this ticket silently and continues with the next one,
                    // unlike a rejected code, which ends the run.
                    if(responseObject != null){

                        Debug.d(TAG, responseObject.toString());

                        // Success marks the ticket SYNCHRONIZED locally; any code of 0 or less
                        // stops here, leaving every later ticket unsent.
                        if (responseObject.getInt("code") > 0) {
                            // Response : OK
                            MyApplication.getInstance().getDatabase().noteHelper.updateLevel(ticket.getIdTicket(), NoteTicket.SYNCHRONIZED);

                            // The level is already set to SYNCHRONIZED, but the cloud id and
                            // client are stored only for ids above 0.
                            if(responseObject.getLong("id") > 0) {
                                ticket.setCloudId(responseObject.getLong("id"));
                                MyApplication.getInstance().getDatabase().noteHelper.updateCloudId(ticket.getIdTicket(), ticket.getCloudId());

                                // if has field client
                                if(responseObject.has("client")) {
                                    Debug.d(TAG, responseObject.getJSONObject("client").toString());
                                    JSONObject json = responseObject.getJSONObject("client");
                                    Client client = new Client(json);
                                    MyApplication.getInstance().getDatabase().clientHelper.insert(client);
                                }
                            }
                        } else {
                            SYNCHRONIZING = false;
                            return false;   // Stop synchronize
                        }
                    }
                } catch (NullPointerException e) {
                    Debug.e(TAG, "NullPointerException : " + e.getMessage());
                    SYNCHRONIZING = false;
                    return false;   // Stop synchronize
                } catch (Exception e) {
                    Debug.e(TAG, "Exception : " + e.getMessage());
                    SYNCHRONIZING = false;
                    return false;   // Stop synchronize
                }
            }

            // An empty IP string disables the hotel step.
            if(!ControllerGeho.Companion.getIp(context).isEmpty()){
                // Every callback is empty, so the result or error of the hotel request is ignored
                // and does not change what this method returns.
                ControllerGeho.Companion.CallbackRequestGeho callbackRequestGeho = new ControllerGeho.Companion.CallbackRequestGeho() {
                    @Override
                    public void onTransferToHotel() {

                    }

                    @Override
                    public void onSynchronisedInvoiceToHotel() {

                    }

                    @Override
                    public void onGetHotelInvoicesResponse(List<PmsBooking> response) {

                    }

                    @Override
                    public void onError(int code, String error) {

                    }
                };

                ControllerGeho controllerGeho = new ControllerGeho(callbackRequestGeho, context);
                // Only the first ticket's serviceDate is sent. The list is known to be non-empty
                // because of the enclosing check.
                controllerGeho.synchronisedInvoiceToHotel(ticketList.get(0).serviceDate);
            }
        }
        // True is returned even if some receipts, cashflow rows with a non-positive code, or
        // tickets with a null response were left unsynchronized.
        SYNCHRONIZING = false;
        return true;
    }
}
