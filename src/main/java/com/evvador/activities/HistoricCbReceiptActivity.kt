/*
 * Lists the CB receipts stored for one chosen day, starting with today, and lets the user print or
 * mail any of them. The chosen date lives in dateChoosen. The date picker replaces it, and
 * getAllCbReceipt then reloads the list. invalidateOptionsMenu makes the toolbar button show the
 * new date. The query result goes to onPostExecute, which swaps the contents of the list shared
 * with the adapter. Tapping a receipt goes through onReceiptClicked and onItemClick, which choose
 * between printing the customer copy, printing the merchant copy and mailing the receipt.
 */
package com.evvador.activities

import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.HistoricCbReceiptAdapter
import com.evvador.asynctask.coroutines.Observable
import com.evvador.datas.list.ListDialogItem
import com.evvador.datas.payment.CBReceipt
import com.evvador.dialogs.MyListDialog
import com.evvador.dialogs.ProgressDialog
import com.evvador.dialogs.PromptDialog
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.manager.ResponsiveMenuManager
import com.evvador.tools.Tools
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.evvador.utility.drawer_utility.MyIcons
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import org.json.JSONObject
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements the adapter's ReceiptClicked callback, so taps on list rows come back to
 * onReceiptClicked.
 */
class HistoricCbReceiptActivity : MyAppCompatActivity(), HistoricCbReceiptAdapter.Companion.ReceiptClicked {

    private val TAG = "HistoricCbReceipt"

    private lateinit var noData: TextView
    /**
     * The adapter is given this same instance, so it is only changed in place, never reassigned,
     * and every change must be followed by a notify call.
     */
    private val listCbReceipt: MutableList<CBReceipt> = ArrayList()
    /**
     * Both the receipt query and the date label in the options menu read this field, so it must be
     * set before getAllCbReceipt runs and before the picker is built.
     */
    private lateinit var dateChoosen: Date
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: HistoricCbReceiptAdapter
    private lateinit var materialDatePicker: MaterialDatePicker<Long>

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.historic_cb_receipt_activity)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as MaterialToolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.historic_cb_receipt)
            displayOptions = ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE
        }
        noData = findViewById(R.id.no_data) as TextView

        // By default the dateChoosen is set to today
        dateChoosen = Calendar.getInstance().time

        recyclerView = findViewById(R.id.list_cb_receipt) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = HistoricCbReceiptAdapter(this, listCbReceipt, this)        
        // Add the adapter to the recycler view
        recyclerView.adapter = adapter
        // Runs only after the adapter is attached, because onPostExecute notifies the adapter and
        // toggles noData.
        getAllCbReceipt()
        // Only today and earlier dates can be picked
        val validator: CalendarConstraints.DateValidator = DateValidatorPointBackward.before(
            Calendar.getInstance().time.time
        )

        // Built once and reused for every date change. Its initial selection is the current time
        // in milliseconds, and the validator only accepts dates before that moment.
        materialDatePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(dateChoosen.time)
            .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
            .setCalendarConstraints(CalendarConstraints.Builder().setValidator(validator).build()).build()
        materialDatePicker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener { selection ->
            dateChoosen = Date(Tools.dateFromUTC(selection).time)
            getAllCbReceipt()
            // Makes the framework call onPrepareOptionsMenu again so the date button shows the
            // newly chosen day.
            invalidateOptionsMenu()
        })

        // The callback is registered as enabled, so any back navigation sent to the dispatcher
        // closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Use responsive menu creation
        responsiveMenuManager = createResponsiveOptionsMenu(menu, R.menu.menu_choose_date)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Update date button text if it exists
        responsiveMenuManager.getActionViewButton(R.id.choose_date)?.let {
            // Uses the short pattern for display. The query in doInBackGround formats the same
            // date with Tools.DATE_PATTERN instead.
            val dateFormat = SimpleDateFormat(Tools.STRING_SHORT_DATE_PATTERN, Locale.getDefault())
            val dateStr = dateFormat.format(dateChoosen)
            it.text = dateStr
        }
        return true
    }

    private lateinit var responsiveMenuManager: ResponsiveMenuManager

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle back button
        if (item.itemId == android.R.id.home) {
            // Sends the toolbar home tap through the same back handling as the system back key,
            // which ends in finish().
            onBackPressed()
            return true
        }
        // Handle choose_date menu item click
        if (item.itemId == R.id.choose_date) {
            _chooseDate()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The callback from onCreate stays enabled, so this branch is the one taken.
        // super.onBackPressed hands the event to the dispatcher, which calls finish().
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            super.onBackPressed()
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun _chooseDate() {
        materialDatePicker.show(supportFragmentManager, "Datepickerdialog")
    }

    private fun getAllCbReceipt() {
        // Passes doInBackGround as the callable and onPostExecute as the handler that receives its
        // list.
        Observable.fromCallable({ doInBackGround() }, ::onPostExecute)
    }

    private fun doInBackGround(): List<CBReceipt> {
        // Loads the receipts of the chosen date
        val dateFormat = SimpleDateFormat(Tools.DATE_PATTERN, Locale.getDefault())
        // The date is turned into a string with Tools.DATE_PATTERN, and cbReceiptHelper.getAll
        // uses that string to select the receipts.
        val dateStr = dateFormat.format(dateChoosen)
        return MyApplication.getInstance().database.cbReceiptHelper.getAll(dateStr)
    }

    internal fun onPostExecute(listCbReceipt: List<CBReceipt>) {
        // The old size is read before clearing so the removal covers every previous row. For
        // example, with 5 old rows and 3 new ones, rows 0 to 4 are reported removed and rows 0 to
        // 2 inserted.
        val size = this.listCbReceipt.size
        this.listCbReceipt.clear()
        adapter.notifyItemRangeRemoved(0, size)
        // An empty result hides the list and shows the noData text, leaving the cleared list with
        // nothing in it.
        if (listCbReceipt.isEmpty()) {
            noData.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            noData.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            this.listCbReceipt.addAll(listCbReceipt)
            adapter.notifyItemRangeInserted(0, this.listCbReceipt.size)
        }

    }

    /**
     * Offers a customer print if dataCustomer is non-empty, a mail option if there is also a
     * positive idCloud, and a merchant print if dataMerchant is non-empty, so at most three
     * options. For example, customer data with idCloud 0 and no merchant data gives one option,
     * which prints right away. With no data at all, nothing happens.
     */
    override fun onReceiptClicked(cbReceipt: CBReceipt) {
        val listItems = ArrayList<MyListDialog.MyListOption>()
        if(cbReceipt.dataCustomer.isNotEmpty()) {
            listItems.add(MyListDialog.MyListOption(
                ListDialogItem.HISTORY_PRINT_CB_RECEIPT,
                resources.getString(R.string.cb_customer_receipt),
                "",
                MyIcons.print
            ))
            // A receipt with a cloud ID can be sent to the customer by mail
            if(cbReceipt.idCloud > 0)
                listItems.add(MyListDialog.MyListOption(
                    ListDialogItem.HISTORY_CLIENT_MAIL_1,
                    resources.getString(R.string.cb_customer_receipt),
                    "",
                    MyIcons.envelope
                ))
        }
        // Then let's offer the option to print the merchant receipt...
        if(cbReceipt.dataMerchant.isNotEmpty()) {
            listItems.add(MyListDialog.MyListOption(
                ListDialogItem.HISTORY_PRINT_CB_MERCHANT,
                resources.getString(R.string.cb_merchant_receipt),
                "",
                MyIcons.print
            ))
        }
        // If only one option is available...
        if(listItems.size == 1) {
            // simply trigger the execution without any user interface stuff
            onItemClick(cbReceipt, listItems[0].idItem!!)
        } else if(listItems.isNotEmpty()) {
            // or show a list of available possibilities
            object : MyListDialog(this@HistoricCbReceiptActivity, listItems) {
                // default value
                override fun onListItemClick(id: Int) {

                }
                // update with ListDialogItem implementation
                override fun onListItemClick(item: ListDialogItem) {
                    // The dialog subclass sends each chosen ListDialogItem to onItemClick together
                    // with the tapped receipt.
                    onItemClick(cbReceipt, item)
                }
            }.show()
        }
    }

    /**
     * Asks for an email address with an email-type text field. On OK it shows a progress dialog
     * and posts the receipt's idCloud with the typed address through ApiFulleApps.
     */
    private fun sendReceiptByMail(cbReceipt: CBReceipt) {
        object : PromptDialog(
            myContext,
            R.string.send_by_mail,
            "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0
        ) {
            override fun onOkClicked(input: String, checked: Boolean): Boolean {
                Debug.d("MyDialog", "onOkClicked is called")
                Debug.d("MyDialog", "mail = $input")

                // An instance of progressDialog appears when Async task is run.
                val progressDialog = ProgressDialog(myContext, myContext.getString(R.string.is_handling))
                progressDialog.show()

                val apiFulleAppsAsyncTask =
                    object : ApiFulleAppsAsyncTask(applicationContext) {
                        override fun onSuccess(result: JSONObject) {
                            // A success toast is the only feedback. onError below does nothing.
                            Toast.makeText(applicationContext, R.string.operation_success, Toast.LENGTH_LONG).show()
                        }

                        override fun onError() {
                        }
                    }
                // The progress dialog is handed to executeRoutine along with the request.
                apiFulleAppsAsyncTask.executeRoutine(
                    ApiFulleApps(applicationContext).postCBReceiptMail(
                        cbReceipt.idCloud,
                        input
                    ),
                    progressDialog
                )
                return true
            }
        }.show()
    }

    /**
     * Both print options call launchCBReceipt, with the customer data or the merchant data. Items
     * not handled here are ignored.
     */
    fun onItemClick(cbReceipt: CBReceipt, item: ListDialogItem) {
        when (item) {
            ListDialogItem.HISTORY_CLIENT_MAIL_1 -> {
                sendReceiptByMail(cbReceipt)
            }
            ListDialogItem.HISTORY_PRINT_CB_RECEIPT -> {
                MyApplication.getInstance().printService.launchCBReceipt(cbReceipt.dataCustomer)
            }
            ListDialogItem.HISTORY_PRINT_CB_MERCHANT -> {
                MyApplication.getInstance().printService.launchCBReceipt(cbReceipt.dataMerchant)
            }
            else -> {

            }
        }
    }

}
