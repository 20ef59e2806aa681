/*
 * Asks for a reason for giving an order line free and for a quantity, then passes both to the
 * callback. newInstance stores the layout, gravity and button label ids in the arguments for the
 * MyDialogFragment base. onViewCreated lists five TypeFree reasons with FREE_OTHER preselected. It
 * bounds the number picker by the order's quantity and locks the picker unless the orderable's
 * type is 0. The positive button reports the chosen reason and the picker value, then closes. The
 * negative button only closes.
 */
package com.evvador.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.adapter.DialogChoiceTypeFreeAdapter
import com.evvador.datas.OrderDetail
import com.evvador.datas.TypeFree
import com.evvador.utility.Debug
import com.evvador.utility.NumberPickerView

/**
 * Chooses a free reason and a quantity for orderToFree, then reports both through
 * callbackSelected.
 */
// The defaults let the system re-create the dialog; without a callback it closes.
class DialogChoiceTypeFree(private val ctx: Activity? = null, private val callbackSelected: CallbackTypeFreeSelected? = null, private val orderToFree: OrderDetail? = null): MyDialogFragment() {

    /**
     * Assigned in onViewCreated; it is null before that.
     */
    var numberPickerService: NumberPickerView? = null

    companion object{
        /**
         * Puts the display settings in the arguments bundle so they survive re-creation, unlike
         * the constructor values.
         */
        fun newInstance(ctx: Activity, callbackSelected: CallbackTypeFreeSelected, orderToFree: OrderDetail): DialogChoiceTypeFree {
            val dialog = DialogChoiceTypeFree(ctx, callbackSelected, orderToFree)
            val bundle = Bundle()
            bundle.putInt("layout", R.layout.dialog_choice_type_free)
            bundle.putInt("gravity", Gravity.TOP)
            bundle.putInt("negative", R.string.action_cancel)
            bundle.putInt("positive", R.string.valid)
            dialog.arguments = bundle
            return dialog
        }

        interface CallbackTypeFreeSelected  {
            fun onTypeFreeSelected(typeFreeSelected: TypeFree, quantityToFree: Int)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A system-re-created instance lacks these values and closes at once.
        if (ctx == null || callbackSelected == null || orderToFree == null) {
            dismiss()
            return
        }

        setTitle(R.string.free)

        val listTypeFree = view.findViewById<RecyclerView>(R.id.list_type_free)

        // Size 0, so the initializer never runs; the five reasons added below set the display
        // order.
        val listTypeFreeString = MutableList(0) { _: Int -> TypeFree.FREE_DISSATISFACTION }
        listTypeFreeString.add(TypeFree.FREE_DISSATISFACTION)
        listTypeFreeString.add(TypeFree.FREE_SUPPLIER)
        listTypeFreeString.add(TypeFree.FREE_PERSONNEL)
        listTypeFreeString.add(TypeFree.FREE_COMMERCIAL)
        listTypeFreeString.add(TypeFree.FREE_OTHER)

        val layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        listTypeFree.layoutManager = layoutManager
        listTypeFree.addItemDecoration(DividerItemDecoration(listTypeFree.context, layoutManager.orientation))

        val adapter = DialogChoiceTypeFreeAdapter(ctx, listTypeFreeString)
        listTypeFree.adapter = adapter
        // Preselecting FREE_OTHER means the positive button has a reason unless the user's choice
        // clears it.
        adapter.selectItem(TypeFree.FREE_OTHER)
        (listTypeFree.adapter as DialogChoiceTypeFreeAdapter).notifyDataSetChanged()


        numberPickerService = view.findViewById(R.id.numberPickerView)
        // Maximum and starting value are both the order quantity, e.g. a quantity of 3 starts at 3
        // and cannot exceed 3.
        numberPickerService!!.setMaxQty(orderToFree.quantity)
        numberPickerService!!.setValue(orderToFree.quantity)
        // When the orderable's type isn't 0, the quantity stays fixed at the full order quantity.
        numberPickerService!!.disabled = orderToFree.orderable.type != 0

        setNeutralVisibility(View.GONE)
        setPositiveListener{
            val typeFreeSelected = adapter.getTypeFreeSelected()
            // With no reason selected, the positive button does nothing and the dialog stays open.
            if (typeFreeSelected != null) {
                Debug.d("MyDialogFragment", "typeFree selected = " + typeFreeSelected.id)
                Debug.d("MyDialogFragment", "quantity selected = " + numberPickerService!!.getValue())
                callbackSelected?.onTypeFreeSelected(typeFreeSelected, numberPickerService!!.getValue())
                dismiss()
            }
        }

        setNegativeListener {
            dismiss()
        }

    }

}
