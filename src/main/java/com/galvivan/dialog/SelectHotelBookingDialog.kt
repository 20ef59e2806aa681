/*
 * A dialog fragment that searches a hotel system's bookings and attaches the chosen one to the
 * current note ticket. Filter inputs are built from pmsSetting.fields, and every edit or dropdown
 * pick calls refreshHotelBookings. For type "GEHO" that call goes through ControllerGeho, and the
 * results come back in onGetHotelInvoicesResponse; for any other type it sends an
 * ApiFulleAppsAsyncTask request whose JSON goes to onApiResult. Both paths refill the one bookings
 * list that backs the recycler adapter and set the binding flags request, noData and errorData.
 * Validating calls createClient, which sets noteTicket.pmsBooking, may first post the association
 * to the server, then dismisses and notifies the callback.
 */
package com.galvivan.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.databinding.SelectCustomerHotelloDialogBinding
import com.evvador.datas.NoteTicket
import com.evvador.datas.clients.Client
import com.evvador.dialogs.MyDialogFragment
import com.evvador.dialogs.ProgressDialog
import com.evvador.http.api.ApiFulleApps
import com.evvador.http.api.ApiFulleAppsAsyncTask
import com.evvador.tools.nfc.NfcCallback
import com.evvador.tools.nfc.NfcManager
import com.evvador.utility.Debug
import com.evvador.utility.MyApplication
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.galvivan.PmsBooking
import com.galvivan.PmsSetting
import com.galvivan.PmsSettingFilter
import com.galvivan.adapter.HotelBookingRecyclerAdapter
import com.galvivan.geho.ControllerGeho
import com.galvivan.geho.data.ClientGeho
import org.json.JSONObject

/**
 * Implements CallbackRequestGeho so that a ControllerGeho built with this instance reports its
 * invoice list and errors straight back to the dialog.
 */
class SelectHotelBookingDialog(
    // Defaults let the system re-create the dialog; without a callback it closes.
    val pmsSetting: PmsSetting = PmsSetting(0, "", "", false, ArrayList()),
    val callback: Companion.CallbackSelectCustomerHotelloDialog? = null
) : MyDialogFragment(), ControllerGeho.Companion.CallbackRequestGeho {

    private val TAG: String = "SelectHotelBookingDialog"
    /**
     * The adapter receives this same instance at creation, so every update clears and refills it
     * in place rather than replacing it; a new list would not be seen by the adapter.
     */
    private lateinit var bookings: ArrayList<PmsBooking>
    private lateinit var listClientContainer: RecyclerView
    private lateinit var hotelBookingRecyclerAdapter: HotelBookingRecyclerAdapter
    private lateinit var linearLayoutFilters: LinearLayout
    /**
     * Holds the inflated inputs in the order of pmsSetting.fields, but only for fields whose
     * action is "search" or "select". Each view's tag is its PmsSettingFilter, which the two
     * filter readers cast back.
     */
    private val listFiltersFields = ArrayList<TextInputLayout>()
    lateinit var binding: SelectCustomerHotelloDialogBinding
    /**
     * Must be set by the caller before the positive button is used, because createClient
     * dereferences it with !! on every path.
     */
    var noteTicket: NoteTicket? = null
    /**
     * Each API request captures ++latestRequestId, and only the response whose id still matches is
     * applied. For example, typing "a" then "b" sends requests 1 and 2; if 1 answers after 2, it
     * is dropped. The GEHO path does not use this counter.
     */
    private var latestRequestId = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a callback there is no way to report a selection, so the dialog closes before
        // any view or binding setup.
        if (callback == null) {
            dismiss()
            return
        }

        setTitle(pmsSetting.name)
        setSubTitle(R.string.search_hotel_booking)
        setCancelable(true)

        // The layout stored in the arguments by newInstance must contain bindingContainerView
        // bound to SelectCustomerHotelloDialogBinding, or this cast fails.
        binding = DataBindingUtil.bind<ViewDataBinding>(mainView.findViewById(R.id.bindingContainerView))!!
                as SelectCustomerHotelloDialogBinding



        bookings = ArrayList<PmsBooking>()
        hotelBookingRecyclerAdapter = HotelBookingRecyclerAdapter(requireActivity(), bookings)

        listClientContainer = view.findViewById(com.evvador.R.id.list_client)
        negativeButton = view.findViewById(com.evvador.R.id.negative)
        positiveButton = view.findViewById(com.evvador.R.id.positive)

        linearLayoutFilters = view.findViewById(R.id.linear_layout_filters)

        // Filters must exist before the first refresh at the end of this method, since both
        // request builders read listFiltersFields and its default selections.
        loadFilterFields()

        listClientContainer.layoutManager = LinearLayoutManager(requireContext())
        listClientContainer.adapter = hotelBookingRecyclerAdapter

        // The NFC button appears only when the setting asks for it and the device reports NFC
        // support; otherwise it is removed from the layout.
        if (pmsSetting.handleNFC && NfcManager.isNFCAvailable(context)) {
            setNeutralVisibility(View.VISIBLE)
            setNeutralButton(com.evvador.R.string.nfc_title_dialog)
            setNeutralListener {
                onNfcButton()
            }
        } else {
            setNeutralVisibility(View.GONE)
        }

        setNegativeVisibility(View.VISIBLE)
        setNegativeButton(com.evvador.R.string.action_cancel)
        setNegativeListener { view1: View? ->
            dismiss()
        }

        setPositiveVisibility(View.VISIBLE)
        setPositiveButton(com.evvador.R.string.valid)
        // With nothing selected the click does nothing and the dialog stays open.
        setPositiveListener { view1: View? ->
            val pmsBooking = hotelBookingRecyclerAdapter.getSelected()
            if (pmsBooking != null) {
                createClient(pmsBooking)
            }
        }


        // Resize mode lets the list shrink above the soft keyboard while the user types into the
        // filters.
        requireDialog().window!!
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Initial load, which already includes any default dropdown values preselected in
        // loadFilterFields.
        refreshHotelBookings()

    }

    /**
     * Fields with any action other than "search" or "select" are skipped. The views are collected
     * first and added to the container together at the end, in field order.
     */
    private fun loadFilterFields() {
        if (pmsSetting.fields.isNotEmpty()) {
            val inflater =
                requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            for (i in 0 until pmsSetting.fields.size) {
                val filter = pmsSetting.fields[i]
                if (filter.action == "search") {
                    val textInputLayout =
                        inflater.inflate(
                            R.layout.partial_pms_edittext_view,
                            linearLayoutFilters,
                            false
                        ) as TextInputLayout
                    textInputLayout.tag = filter

                    // Types other than "string" and "integer" keep whatever input type the
                    // inflated layout declares.
                    if (filter.type == "string") {
                        textInputLayout.editText!!.inputType = InputType.TYPE_CLASS_TEXT
                    } else if (filter.type == "integer") {
                        textInputLayout.editText!!.inputType = InputType.TYPE_CLASS_NUMBER
                    }

                    textInputLayout.hint = pmsSetting.fields[i].title
                    textInputLayout.editText!!.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // A request is sent on every keystroke with no delay; latestRequestId
                            // keeps only the newest answer on the API path.
                            refreshHotelBookings()
                        }

                        override fun afterTextChanged(s: Editable) {}
                    })

                    listFiltersFields.add(textInputLayout)
                } else if (filter.action == "select") {

                    val textInputLayout =
                        inflater.inflate(
                            R.layout.partial_pms_spinner_view,
                            linearLayoutFilters,
                            false
                        ) as TextInputLayout
                    textInputLayout.tag = filter

                    val adapter = ArrayAdapter(
                        requireActivity(),
                        android.R.layout.simple_spinner_dropdown_item,
                        filter.values
                    )
                    (textInputLayout.editText as? MaterialAutoCompleteTextView)?.setAdapter(
                        adapter
                    )

                    val autocompleteTextView =
                        textInputLayout.editText as? MaterialAutoCompleteTextView
                    // Only choosing an entry from the dropdown refreshes the list; the
                    // preselection below uses setText with filtering off and fires no item click.
                    autocompleteTextView?.setOnItemClickListener { _, _, _, _ ->
                        refreshHotelBookings()
                    }

                    // Preselect the first value flagged as default, without filtering the dropdown
                    for (j in 0 until filter.values.size) {
                        if (filter.values[j].isDefault) {
                            (textInputLayout.editText as? MaterialAutoCompleteTextView)?.setText(
                                filter.values[j].toString(),
                                false
                            )
                            break
                        }
                    }


                    listFiltersFields.add(textInputLayout)

                }
            }

            // Adding the views only after the loop keeps them in the same order as
            // pmsSetting.fields.
            for (item in listFiltersFields) {
                linearLayoutFilters.addView(item)
            }

        }
    }

    /**
     * The card number read by NfcManager is used as a client reference lookup. Failure only shows
     * a toast, posted through runOnUiThread so it runs on the UI thread.
     */
    private fun onNfcButton() {
        NfcManager.execute(requireActivity() as AppCompatActivity, object : NfcCallback {
            override fun onSuccess(cardNumber: String) {

                searchByClientReference(cardNumber)

            }

            override fun onFailed() {
                requireActivity().runOnUiThread {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        requireActivity().resources.getString(R.string.nfc_error_card),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

        })
    }


    /**
     * For "GEHO" nothing is sent: the booking goes on the ticket and the callback receives null.
     * Otherwise a progress dialog covers a post that associates the booking. A success with code >
     * 0 stores the returned Client in the local database, dismisses, and passes that client on;
     * any other outcome shows a retry toast and leaves the dialog open.
     */
    private fun createClient(pmsBooking: PmsBooking) {
        if (pmsSetting.type == "GEHO") {
            noteTicket!!.pmsBooking = pmsBooking
            dismiss()
            callback?.onPMSCustomerAssociated(null)
        } else {
            val dialog: ProgressDialog = ProgressDialog(requireActivity(), getString(R.string.is_handling))
            dialog.show()
            object : ApiFulleAppsAsyncTask(
                requireContext()
            ) {
                override fun onSuccess(result: JSONObject?) {
                    dialog.dismiss()
                    if (result != null && result.getInt("code") > 0) {
                        noteTicket!!.pmsBooking = pmsBooking
                        val client = Client(result.getJSONObject("object"))
                        MyApplication.getInstance().database.clientHelper.insert(client)
                        dismiss()
                        callback?.onPMSCustomerAssociated(client)
                    } else {
                        Toast.makeText(
                            requireContext().applicationContext,
                            requireContext().getString(R.string.error_retry),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError() {
                    Debug.d("ApiFulleAppsAsyncTask", "onError")
                    dialog.dismiss()
                    Toast.makeText(
                        requireContext().applicationContext,
                        requireContext().getString(R.string.error_retry),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }.executeRoutine(
                ApiFulleApps(
                    requireContext()
                ).postPmsAssociateClient(
                    pmsSetting.id,
                    pmsBooking.idBooking,
                    pmsBooking.toJSON()!!
                ), null
            )
        }
    }


    /**
     * An empty reference is ignored. A hit is passed to onApiResult with selectByDefault true, so
     * the first booking found is preselected.
     */
    private fun searchByClientReference(ref: String) {

        if (ref.isEmpty())
            return

        Debug.d(TAG, "searchByClientReference() is called = $ref")

        binding.request = true
        val params = JSONObject()
        params.put("client_reference", ref)
        // Shares the counter with refreshHotelBookings, so a later keystroke search makes an
        // earlier NFC answer stale, and the other way round.
        val requestId = ++latestRequestId

        object : ApiFulleAppsAsyncTask(
            requireContext()
        ) {
            override fun onSuccess(result: JSONObject?) {

                if (requestId == latestRequestId)
                    onApiResult(result, true)

            }

            /**
             * On failure only the loading flag is cleared; the list shown before stays in place.
             */
            override fun onError() {
                binding.request = false
            }
        }.executeRoutine(
            ApiFulleApps(requireContext()).getPmsBookings(
                pmsSetting.id,
                params
            ),
            null
        )

    }

    private fun refreshHotelBookings(){

        Debug.d(TAG, "doOnTextChanged() is called")
        // GEHO results are not tagged with a request id, so overlapping requests are applied in
        // whatever order they arrive.
        if (pmsSetting.type == "GEHO") {

            getFiltersGehoFields()

        } else {

            binding.request = true

            val params: JSONObject = getFiltersFields()
            val requestId = ++latestRequestId

            object : ApiFulleAppsAsyncTask(
                requireContext()
            ) {
                override fun onSuccess(result: JSONObject?) {

                    if (requestId == latestRequestId)
                        onApiResult(result, false)

                }

                override fun onError() {
                    binding.request = false
                }
            }.executeRoutine(
                ApiFulleApps(requireContext()).getPmsBookings(
                    pmsSetting.id,
                    params
                ),
                null
            )

        }

    }

    /**
     * Reads only the filters named "room_number" and "client_name", untrimmed; any of the two that
     * is absent is sent as an empty string.
     */
    fun getFiltersGehoFields() {
        var roomNumber = ""
        var clientName = ""
        for (item in listFiltersFields) {
            val filter = item.tag as PmsSettingFilter
            if (filter.name == "room_number")
                roomNumber = item.editText!!.text.toString()
            else if (filter.name == "client_name")
                clientName = item.editText!!.text.toString()
        }

        binding.request = true
        ControllerGeho(
            this,
            requireContext()
        ).getHotelInvoices(
            pmsSetting,
            ClientGeho(clientName, roomNumber)
        )
    }

    /**
     * Builds the query from the filters. Search text is trimmed, and blank fields are left out. A
     * select field is matched by comparing its shown text with each value's toString and sends the
     * matching value's id: a value shown as "X" with id 7 adds filter.name → 7. Text that matches
     * nothing adds no key, and if two values share the same text the later one overwrites the
     * earlier.
     */
    fun getFiltersFields(): JSONObject {
        val params = JSONObject()
        for (item in listFiltersFields) {
            val filter = item.tag as PmsSettingFilter

            if(filter.action == "search") {
                if (item.editText!!.text.toString().trim().isNotEmpty()) {
                    Debug.d(
                        TAG,
                        "search = " + item.editText!!.text.toString().trim()
                    )
                    params.put(filter.name, item.editText!!.text.toString().trim())
                }
            } else if(filter.action == "select") {
                Debug.d(TAG, "select = " + item.editText!!.getText())

                for (i in 0 until filter.values.size) {
                    Debug.d(TAG, "value.toString = " + filter.values[i].toString())
                    if(filter.values[i].toString() == item.editText!!.getText()!!.toString()) {
                        params.put(filter.name, filter.values[i].id)
                    }
                }

            }
        }
        Debug.d(TAG, "params = $params")
        return params
    }

    /**
     * The isAdded check stops getString and binding updates after the fragment is detached. Only a
     * result containing "list" changes anything; any other result leaves the list and loading flag
     * untouched.
     */
    fun onApiResult(result: JSONObject?, selectByDefault: Boolean) {
        Debug.d("ApiFulleAppsAsyncTask", "result = $result")
        if (!isAdded) return
        if (result != null && result.has("list")) {
            bookings.clear()
            // Notifying right after clearing matters for an empty result, where this is the only
            // notification the adapter gets.
            hotelBookingRecyclerAdapter.notifyDataSetChanged()
            for (i in 0 until result.getJSONArray("list").length()) {
                val item = result.getJSONArray("list").getJSONObject(i)
                val client_name = item.getString("client_name")
                val room_number = item.getString("room_number")
                val room_type = item.getString("room_type")
                val rate_code = item.getString("rate_code")
                val id = item.getString("id")
                // Credit arrives as a string and is parsed to Float; the other fields are copied
                // as strings, with the local id set to 0.
                val credit = item.getString("credit").toFloat()
                val id2 = item.getString("id2")
                val enableTransfer = item.getBoolean("enable_transfer")
                bookings.add(
                    PmsBooking(
                        0,
                        pmsSetting.id,
                        pmsSetting.type,
                        client_name,
                        room_type,
                        rate_code,
                        room_number,
                        credit,
                        id,
                        id2,
                        enableTransfer
                    )
                )
            }
            binding.request = false
            if (bookings.isEmpty()) {
                binding.noData = true
                binding.errorData = getString(R.string.no_data)
            } else {
                Debug.d("ApiFulleAppsAsyncTask", "bookings = " + bookings.size)
                binding.noData = false
                binding.errorData = ""

                // Set only by the NFC lookup, where the first matching booking is selected so the
                // user can validate at once.
                if (selectByDefault) {
                    if (bookings.size > 0)
                        hotelBookingRecyclerAdapter.selectItem(bookings[0])
                }

                hotelBookingRecyclerAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * Stores the layout id and top gravity in the fragment arguments under the keys "layout"
         * and "gravity", alongside the constructor values.
         */
        fun newInstance(
            pmsSetting: PmsSetting,
            dialog: CallbackSelectCustomerHotelloDialog
        ): SelectHotelBookingDialog {
            val myDialogFragment = SelectHotelBookingDialog(pmsSetting, dialog)
            val args = Bundle()

            args.putInt("layout", R.layout.select_customer_hotello_dialog)
            args.putInt("gravity", Gravity.TOP)
            myDialogFragment.arguments = args
            return myDialogFragment
        }

        /**
         * Receives null for a "GEHO" association and the server-created client for the other
         * types.
         */
        interface CallbackSelectCustomerHotelloDialog {
            fun onPMSCustomerAssociated(client: Client?)
        }
    }

    /**
     * GEHO counterpart of onApiResult: it refills the shared list and flags the same way but never
     * preselects a booking.
     */
    override fun onGetHotelInvoicesResponse(listHotelInvoices: List<PmsBooking>) {
        Debug.d(TAG, "onGetHotelInvoicesResponse() is called / size = ${listHotelInvoices.size}")
        if (!isAdded) return
        bookings.clear()
        hotelBookingRecyclerAdapter.notifyDataSetChanged()

        bookings.addAll(listHotelInvoices)
        binding.request = false
        if (bookings.isEmpty()) {
            binding.noData = true
            binding.errorData = getString(R.string.no_data)
        } else {
            Debug.d("ApiFulleAppsAsyncTask", "bookings = " + bookings.size)
            binding.noData = false
            binding.errorData = ""

            hotelBookingRecyclerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Only logs; the dialog does nothing further for this event.
     */
    override fun onTransferToHotel() {
        Debug.d(TAG, "onTransferToHotel() is called")
    }

    override fun onSynchronisedInvoiceToHotel() {
        Debug.d(TAG, "onSynchronisedInvoiceToHotel() is called")
    }

    /**
     * Only logs the code and message; the list and binding flags are left as they were.
     */
    override fun onError(code: Int, message: String) {
        Debug.d(TAG, "onError() is called $code $message")
    }

}
