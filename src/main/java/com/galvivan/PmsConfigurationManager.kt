/*
 * Associates a note ticket with a hotel PMS booking and transfers the note to that PMS. If the
 * note has no booking yet, getPointOfSaleConfiguration fetches the PMS configurations from the
 * API. The response is stored in jsonArray, one configuration is chosen (by the user, or
 * automatically when there is only one), and SelectHotelBookingDialog opens; its callback sets the
 * client and calls the abstract onPmsCustomerAssociated. If a booking already exists, the user can
 * dissociate it or transfer the note. The transfer adds a PMS payment, closes and saves the note,
 * records a tracing event, and sends the note to GEHO when needed. It then prints the note and
 * finishes the activity.
 */
package com.galvivan

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evvador.R
import com.evvador.asynctask.multipos.InsertNoteTask
import com.evvador.datas.NoteTicket
import com.evvador.datas.clients.Client
import com.evvador.datas.payment.Movement
import com.evvador.datas.payment.MovementConstant
import com.evvador.datas.list.ListDialogItem
import com.evvador.dialogs.AlertView
import com.evvador.dialogs.ConfirmDialog
import com.evvador.dialogs.MyListDialog
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.evvador.utility.drawer_utility.MyIcons
import com.nf_525.tracing.CustomEvents
import com.nf_525.tracing.TracingDatabaseManager
import com.galvivan.dialog.SelectHotelBookingDialog
import com.galvivan.geho.GehoSender
import org.json.JSONArray
import org.json.JSONObject

/**
 * myNote is a var because the note returned by InsertNoteTask replaces it, and every later
 * transfer step reads that saved instance.
 */
abstract class PmsConfigurationManager(private val activity: AppCompatActivity, private var myNote: NoteTicket) {

    companion object{

        const val PMS_THAIS = 1
        const val PMS_GEHO = 2
        const val PMS_HOTELLO = 3
        const val PMS_INAXEL = 4
        const val PMS_SEQUOIASOFT = 5
        const val PMS_MEWS = 6

        const val TYPE_HOTELLO = "HOTELLO"
        const val TYPE_GEHO = "GEHO"
        const val TYPE_INAXEL = "INAXEL"

        const val TAG = "PmsConfigurationManager"

    }

    /**
     * Called after the note's client has been set or cleared, both on dissociation and from the
     * booking dialog callback; the transfer path never calls it.
     */
    abstract fun onPmsCustomerAssociated()

    /**
     * Holds the "list" array from the last configuration response, so selectPmsSetting only works
     * after onSuccessGetPmsConfiguration has filled it; before that the !! reads throw.
     */
    var jsonArray: JSONArray? = null

    /**
     * Created and shown in transferNotetoPms and dismissed in onTransferFinished, so those two
     * calls share one instance.
     */
    var progressDialog: ProgressDialog? = null

    fun getPointOfSaleConfiguration(){

        if (myNote.pmsBooking != null){

            // Une réservation PMS est déjà associée à la note.
            val myOptionList = ArrayList<MyListDialog.MyListOption>()
            myOptionList.add(MyListDialog.MyListOption(
                MyListDialog.MyListOption.CONTEXT_TRANSFER_PMS,
                activity.getString(R.string.transfer_note_to_pms),
                "",
                MyIcons.hotel
            ))
            myOptionList.add(MyListDialog.MyListOption(
                MyListDialog.MyListOption.CONTEXT_TRANSFER_DESASSOCIATE,
                activity.getString(R.string.desassociate_client),
                "",
                MyIcons.ban
            ))
            // The received index is compared with the values passed as each option's first
            // argument, CONTEXT_TRANSFER_DESASSOCIATE and CONTEXT_TRANSFER_PMS.
            val myDialog = object : MyListDialog(activity, myOptionList) {
                override fun onListItemClick(item: ListDialogItem) {

                }
                override fun onListItemClick(index: Int) {
                    Debug.d("MyDialog", "onListItemClick / index = $index")
                    if (index == MyListDialog.MyListOption.CONTEXT_TRANSFER_DESASSOCIATE){
                        // Dissociation is refused with a toast while any client account or client
                        // credit payment is on the note; otherwise both the booking and the client
                        // are cleared before the subclass is notified.
                        if (myNote.payments.hasClientAccountPayment() || myNote.payments.hasClientCreditPayment()){
                            Toast.makeText(activity, R.string.impossible_operation, Toast.LENGTH_SHORT).show()
                        }else {
                            myNote.pmsBooking = null
                            myNote.setClient(activity, null, true)
                            onPmsCustomerAssociated()
                        }
                    } else if (index == MyListDialog.MyListOption.CONTEXT_TRANSFER_PMS){
                        // The transfer runs on a new anonymous manager over the same note, with a
                        // no-op onPmsCustomerAssociated and its own progressDialog and jsonArray
                        // fields.
                        object: PmsConfigurationManager(activity, myNote){
                            override fun onPmsCustomerAssociated() {}
                        }.askForTransferNote()
                    }
                }
            }
            myDialog.setTitle(String.format("%s / %s", myNote.pmsBooking.room, myNote.pmsBooking.client))
            myDialog.show()

        }else {
            // With no booking, configurations are requested; onError is empty, so a failed request
            // ends the flow without any message from this class.
            object: ApiFulleAppsAsyncTask(activity){
                override fun onSuccess(result: JSONObject?) {
                    onSuccessGetPmsConfiguration(result)
                }
                override fun onError() {

                }
            }.executeRoutine(ApiFulleApps(activity).getPmsConfiguration(), ProgressDialog(activity, activity.getString(R.string.is_handling)))
        }
    }

    // Request Responses
    // ***********************************************************************************************

    fun onSuccessGetPmsConfiguration(result: JSONObject?) {
        try {
            Debug.d(TAG, "result $result")
            // A null result makes the !! throw; the catch below only logs it, so the user sees
            // nothing.
            jsonArray = result!!.getJSONArray("list")

            if (jsonArray!!.length() == 0) {
                AlertView.showError(R.string.no_pms_configuration, activity)
            }else {
                // A single configuration is used directly, except in debug mode, where the list is
                // always shown. For example, three entries give a dialog with options 0..2, and
                // one entry outside debug calls selectPmsSetting(0). Each option's id is its array
                // index, so the clicked position maps straight back into jsonArray.
                if (Debug.debug || jsonArray!!.length() != 1) {
                    val list = ArrayList<MyListDialog.MyListOption>()
                    for (i in 0 until jsonArray!!.length()) {
                        list.add(
                            MyListDialog.MyListOption(
                                i,
                                jsonArray!!.getJSONObject(i).getString("name"),
                                jsonArray!!.getJSONObject(i).getString("type"),
                                MyIcons.hotel
                            )
                        )
                    }
                    val myDialog: MyListDialog = object : MyListDialog(activity, list) {
                        override fun onListItemClick(item: ListDialogItem) {

                        }

                        override fun onListItemClick(position: Int) {
                            selectPmsSetting(position)
                        }
                    }
                    myDialog.setTitle(activity.getString(R.string.select_pms_configuration))
                    myDialog.show()

                } else {
                    Debug.d(TAG, "jsonArray.length() == 1")
                    selectPmsSetting(0)
                }
            }
        } catch (e: Exception) {
            Debug.e(TAG, "Exception " + e.message)
        }
    }

    // Actions User
    // ***********************************************************************************************

    // Sélection de la configuration PMS
    fun selectPmsSetting(position: Int){
        // Reads id, name, type, handle_nfc and fields from the chosen entry. A missing key throws
        // a JSONException, which is caught only on the automatic single-entry path; a later click
        // in the list dialog runs outside that try.
        val pmsSetting = PmsSetting(
            jsonArray!!.getJSONObject(position).getLong("id"),
            jsonArray!!.getJSONObject(position).getString("name"),
            jsonArray!!.getJSONObject(position).getString("type"),
            jsonArray!!.getJSONObject(position).getBoolean("handle_nfc"),
            PmsSettingFilter.toArrayList(jsonArray!!.getJSONObject(position).getJSONArray("fields"))
        )
        onSelectPmsSetting(pmsSetting)
    }

    // Sélection de la configuration PMS
    private fun onSelectPmsSetting(pmsSetting: PmsSetting){
        Debug.d(TAG, "onSelectPmsSetting / " + pmsSetting.id + " / " + pmsSetting.type)

        val fragmentManager = activity.supportFragmentManager

        // The client chosen in the dialog, possibly null, replaces the note's client before the
        // subclass is told.
        val callback = object: SelectHotelBookingDialog.Companion.CallbackSelectCustomerHotelloDialog{
            override fun onPMSCustomerAssociated(client: Client?) {
                myNote.setClient(activity, client, true)
                onPmsCustomerAssociated()
            }
        }
        val dialog = SelectHotelBookingDialog.newInstance(pmsSetting, callback)
        dialog.noteTicket = myNote
        dialog.show(fragmentManager, "SelectCustomerGehoDialog")
    }

    fun askForTransferNote(){
        // Without a booking this returns silently. A note with no detail lines gets a toast
        // instead of the confirmation.
        if (myNote.pmsBooking == null){
            return
        }
        if (myNote.details.isEmpty()){
            Toast.makeText(activity, activity.getString(R.string.select_an_item_to_order), Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = object : ConfirmDialog(R.string.transfer_note_to_pms, R.string.back, activity.getString(R.string.transfer_note_to_pms), activity.getString(R.string.ask_galvivan_invoice), activity) {
            override fun onValid() {
                transferNotetoPms()
            }
            override fun onCancel() {}
        }
        dialog.setButtonsVertical()
        dialog.setSubTitle(String.format("%s / %s", myNote.pmsBooking.room, myNote.pmsBooking.client))
        dialog.show()

    }

    fun transferNotetoPms(){
        Debug.d(TAG, "executeAddBookings() is called")
        if (myNote.pmsBooking == null){
            return
        }
        // The note comment becomes room and room type joined by " - ", e.g. room "12" and type
        // "Double" give "12 - Double", replacing any existing comment.
        myNote.comment = myNote.pmsBooking.room + " - " + myNote.pmsBooking.roomType

        progressDialog = ProgressDialog(activity, activity.getString(R.string.is_handling))
        progressDialog!!.show()

        // Ajout du mode payment.
        if (myNote.level != NoteTicket.CLOSED) {
            myNote.payments
                .add(myNote.identification, 0,
                    Movement(
                        1, 1,
                        MovementConstant.getPmsTransfer(activity),
                        myNote.dynamicTotalTTC, Tools.now(), myNote.service.date, "",
                        MyApplication.getInstance().userLogManager.loggedOperatorID, null
                    ))
        }
        // The note is closed before it is saved, so the stored note is always in the CLOSED level.
        myNote.level = NoteTicket.CLOSED

        object: InsertNoteTask(progressDialog, true){
            override fun onSuccess(noteTicket: NoteTicket) {
                Debug.d(TAG, "InsertNoteTask onSuccess")
                // From here on, the saved note returned by the task is used, including for
                // printing.
                myNote = noteTicket

                val data: MutableMap<String, String> = HashMap()
                // The HOTEL_TRANSFER tracing line carries the ticket reference under the key
                // data_1.
                data["data_1"] = myNote.ticketReference
                MyApplication.getInstance().tracing.addCustomOperation(
                    activity, CustomEvents.HOTEL_TRANSFER,
                    TracingDatabaseManager.getJsonLine(activity, CustomEvents.HOTEL_TRANSFER, data).toString())

                // Only a booking whose pmsName is exactly "GEHO" is sent through GehoSender. On
                // failure it shows an alert and onTransferFinished is not called, so the activity
                // stays open; every other PMS name finishes at once.
                if (myNote.pmsBooking.pmsName == "GEHO"){
                    Debug.d(TAG, "GehoSender")
                    GehoSender(activity, myNote, Runnable {
                        onTransferFinished(myNote)
                    }, Runnable {
                        AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_retry), activity, null)
                    }).transferToHotel()
                }else {
                    onTransferFinished(myNote)
                }
            }
            /**
             * If saving fails, only an alert is shown; the in-memory note keeps the payment and
             * closed level set above.
             */
            override fun onError() {
                AlertView.showAlert(activity.getString(R.string.error), activity.getString(R.string.error_retry), activity, null)
            }
        }.launch(activity, myNote)

    }

    /**
     * Ends the transfer: prints the saved note, dismisses the progress dialog and finishes the
     * hosting activity.
     */
    private fun onTransferFinished(noteTicket: NoteTicket){
        MyApplication.getInstance().printService.noteOrTicket(noteTicket)
        progressDialog!!.dismiss()
        activity.finish()
    }

}
