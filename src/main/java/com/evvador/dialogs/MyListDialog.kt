/*
 * Shows a list of MyListOption rows in a RecyclerView inside a MyDialog and turns a tap into a
 * callback. A tapped row goes to one of two abstract onListItemClick overloads: the ListDialogItem
 * one when the row carries an idItem, otherwise the Int one with the row's id. After the callback
 * the dialog dismisses itself. Disabled rows swallow taps and leave the dialog open. The companion
 * object of MyListOption holds integer choice ids grouped by the screen that uses them, and
 * createArray builds options whose ids are their array positions.
 */
package com.evvador.dialogs

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.adapter.OptionListAdapter
import com.evvador.datas.list.ListDialogItem
import com.evvador.utility.Debug
import com.evvador.utility.ItemClickSupport
import com.mikepenz.materialdrawer.holder.ImageHolder

/**
 * Subclasses must implement both onListItemClick overloads, since either may be called depending
 * on whether the tapped option has an idItem.
 */
abstract class MyListDialog(ctx: Context, itemss: ArrayList<MyListOption>) : MyDialog(ctx, RecyclerView(ctx), 16) {

    /**
     * Same list instance as the one given to the adapter, so a click position indexes the same
     * option the adapter shows at that position.
     */
    private val items = itemss

    /**
     * One row of the list: an id or an idItem that identifies the choice, plus the display data
     * the adapter receives.
     */
    class MyListOption {

        @JvmField
        var id: Int = 0
        @JvmField
        var name: String = ""
        @JvmField
        var subtitle: String? = null
        var tag: Any? = null
        @JvmField
        var imageHolder: ImageHolder? = null
        @JvmField
        var disabled: Boolean = false
        @JvmField
        var color: String? = null
        @JvmField
        var bold: Boolean = false
        @JvmField
        var idItem: ListDialogItem? = null

        /**
         * The id is set to -99 because this option is routed through idItem. The click handler
         * checks idItem first, so the -99 is never passed to onListItemClick(Int).
         */
        constructor(idItem: ListDialogItem, name: String, subtitle: String?, imageHolder: ImageHolder?) {
            this.id = -99
            this.idItem = idItem
            this.name = name
            this.subtitle = subtitle
            this.imageHolder = imageHolder
        }

        constructor(id: Int, name: String, subtitle: String?, imageHolder: ImageHolder?) {
            this.id = id
            this.name = name
            this.subtitle = subtitle
            this.imageHolder = imageHolder
        }

        constructor(id: Int, name: String, subtitle: String?, imageHolder: ImageHolder?, color : String?) {
            this.id = id
            this.name = name
            this.subtitle = subtitle
            this.imageHolder = imageHolder
            this.color = color
        }

        override fun toString(): String {
            return name
        }

        fun setBold(bold: Boolean) {
            this.bold = bold
        }

        fun setSubtitle(subtitle: String?) {
            this.subtitle = subtitle
        }

        /**
         * Plain integers used as option ids. Values repeat across groups, so an id only has
         * meaning together with the dialog that built the list.
         */
        companion object {

            @JvmField
            var HISTORY_CLIENT_MAIL_1 = 0
            @JvmField
            var HISTORY_CLIENT_MAIL_2 = 1
            @JvmField
            var HISTORY_CLIENT_PHONE_1 = 2
            @JvmField
            var HISTORY_CLIENT_PHONE_2 = 3
            @JvmField
            var HISTORY_CLIENT_ITINARY = 4

            var HISTORY_SPLIT_PAYERS = 1
            var HISTORY_SPLIT_DETAILS = 0

            var CONTEXT_CLIENT_CHANGE = 1
            var CONTEXT_CLIENT_EDIT = 2
            var CONTEXT_CLIENT_DESASSOCIATE = 0
            var CONTEXT_CLIENT_ADVANCE_PAYMENT = 3
            var CONTEXT_CLIENT_MYFULLE_SMS = 4
            var CONTEXT_CLIENT_USE_ADVANCE_PAYMENT = 5

            @JvmField
            var ROOM_ITEM_REMOVE = 1
            @JvmField
            var ROOM_ITEM_SALE_METHOD = 2
            @JvmField
            var ROOM_ITEM_DUPLICATE = 3

            @JvmField
            var ROOM_ITEM_RECT2_TABLE = 0
            @JvmField
            var ROOM_ITEM_RECT4_TABLE = 1
            @JvmField
            var ROOM_ITEM_RECT8_TABLE = 2
            @JvmField
            var ROOM_ITEM_TRANSAT1 = 3
            @JvmField
            var ROOM_ITEM_BARCHAIR = 4
            @JvmField
            var ROOM_ITEM_BARREL = 5

            @JvmField
            var HOME_BARCODE_SEARCH_CLIENT = 0
            @JvmField
            var HOME_BARCODE_GIFT_CARD = 1
            @JvmField
            var HOME_BARCODE_CHECK_CARD = 2

            @JvmField
            var CONTEXT_PRINT_ORDER = 0
            @JvmField
            var CONTEXT_PRINT_ORDER_KITCHEN = 1
            @JvmField
            var CONTEXT_PRINT_ORDER_STICKER = 2
            @JvmField
            var CONTEXT_PRINT_ORDER_A4 = 2

            @JvmField
            var CONTEXT_GENERATE_INVOICE = 0

            @JvmField
            var CONTEXT_MENU_BARCODE_C_PRODUCT = 0
            @JvmField
            var CONTEXT_MENU_BARCODE_E_PRODUCT = 1

            @JvmField
            var BARCODE_ADD_PRODUCT = 0
            @JvmField
            var BARCODE_EDIT_PRODUCT = 1
            @JvmField
            var BARCODE_ADD_CLIENT = 2
            @JvmField
            var BARCODE_EDIT_CLIENT = 3
            @JvmField
            var BARCODE_GIFT_CARD = 4

            @JvmField
            var CONTEXT_PRODUCT_GALLERY_PHOTO = 1
            @JvmField
            var CONTEXT_PRODUCT_TAKE_PHOTO = 0
            @JvmField
            var CONTEXT_PRODUCT_DELETE_PHOTO = 2

            @JvmField
            var DATA_ADD_PRODUCT = 0
            @JvmField
            var DATA_ADD_FORMULA = 1
            @JvmField
            var DATA_ADD_GIFT_CARD = 2


            @JvmField
            var ROOM_PLAN_IMPORT_LIST = 0
            @JvmField
            var ROOM_PLAN_IMPORT_CODE = 1
            @JvmField
            var ROOM_PLAN_DELETE_DEVICE = 0
            @JvmField
            var ROOM_PLAN_DELETE_FOREVER = 1

            var CONTEXT_TRANSFER_PMS = 1
            var CONTEXT_TRANSFER_DESASSOCIATE = 2

            @JvmField
            var CONTEXT_EDIT_PAYMENT = 1

            @JvmField
            var CONTEXT_REASON_WEATHER_MERCHANT_REASON = 1
            @JvmField
            var EXCEP_CLOSING_REASON = 2
            @JvmField
            var FULL_REASON = 3
            @JvmField
            var WEATHER_CUSTOMER_REASON = 4
            @JvmField
            var DISEASE_REASON = 5
            @JvmField
            var FAMILY_REASON = 6
            @JvmField
            var PRO_REASON = 7
            @JvmField
            var OTHER_REASON = 8
            @JvmField
            var OPINION_CHANGE_REASON = 9
            @JvmField
            var IMPERIAL_REASON = 10
            @JvmField
            var NOT_SATISFIED_REASON = 11
        }
    }

    init {

        Debug.d("MyDialog", "MyListDialog is called")

        // Throws ClassCastException unless view is a RecyclerView; the constructor hands a new
        // RecyclerView(ctx) to MyDialog.
        val recyclerView = view as RecyclerView

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        // The divider orientation is read from the layout manager set just above, which defaults
        // to vertical, so the dividers run between the rows.
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, (recyclerView.layoutManager as LinearLayoutManager?)!!.orientation))

        // This tells RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true)

        recyclerView.adapter = OptionListAdapter(ctx, itemss)

        // The position comes from the RecyclerView and is used directly as an index into items,
        // which is valid because the adapter holds the same list.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener { recyclerView, position, v ->
            if (!items[position].disabled) {
                if (items[position].idItem != null) onListItemClick(items[position].idItem!!)
                else  onListItemClick(items[position].id)
                // The dialog is dismissed only after the callback returns, so a subclass still has
                // the dialog open while it handles the choice.
                dismiss()
            }
        }

        // With the positive and neutral buttons hidden, a row tap or the negative button are the
        // only shown ways to close the dialog.
        this.setNeutralVisibility(View.GONE)
        this.setPositiveVisibility(View.GONE)
        this.setNegativeListener {  this.dismiss() }

    }

    abstract fun onListItemClick(item: ListDialogItem)

    abstract fun onListItemClick(id: Int)


    companion object {

        // Each element's toString becomes the option name and its index becomes the id. For
        // example, ["Red", "Blue"] gives options (0, "Red") and (1, "Blue"), with no subtitle or
        // image.
        @JvmStatic
        fun createArray(array: Array<Any>): ArrayList<MyListOption> {

            val options = ArrayList<MyListOption>()
            for (i in array.indices) {
                options.add(MyListOption(i, array[i].toString(), null, null))
            }

            return options
        }
    }
}
