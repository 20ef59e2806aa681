/*
 * A snapshot of one order line prepared for a kitchen note, together with its send flags. The
 * @Expose marks name the fields Gson writes when it is set to require them. NoteDetailPrepareOrder
 * copies the line's quantity, comment, attributes, short name, kitchen level and type, plus the
 * kitchen suffix from the parent line's orderable. equals(other) does not compare and leave things
 * as they are: when the two entries match, it adds other's quantity and attributes into this entry
 * and returns true, so the caller can drop other.
 */
package com.evvador.datas

import com.evvador.R
import com.evvador.utility.Debug
import com.google.gson.annotations.Expose

class NoteDetailPrepare(order: OrderDetail, @Expose private val sendingLevel: Int, @Expose val printType: Int, @Expose val isAlreadySended: Boolean) {

    @Expose
    val order: NoteDetailPrepareOrder = NoteDetailPrepareOrder(order)
    @Expose
    val baseLevel: Int = order.sended

    /**
     * This overload does not override Any.equals, and it changes this entry. It always returns
     * false while Debug.debug is off. Otherwise a merge needs equal flags and levels, both decimal
     * quantities exactly 1f, other's type 0 or 1, the same kitchen level id or both null, and an
     * equal suffix, comment and short name. For example, quantities 2 and 3 leave this entry at 5.
     */
    fun equals(noteDetailPrepare: NoteDetailPrepare): Boolean {

        if (!Debug.debug)
            return false

        val firstOrderLevel = order.kitchenLevel
        val secondOrderLevel = noteDetailPrepare.order.kitchenLevel

        // The value is true when the two levels match, that is, both are null or both have the
        // same id.
        val diffOrderLevel = (firstOrderLevel == null && secondOrderLevel == null)
                || (firstOrderLevel != null && secondOrderLevel != null && firstOrderLevel.id == secondOrderLevel.id)

        if (noteDetailPrepare.isAlreadySended == isAlreadySended
                && noteDetailPrepare.baseLevel == baseLevel
                && noteDetailPrepare.printType == printType
                && noteDetailPrepare.sendingLevel == sendingLevel
                && noteDetailPrepare.order.quantityDecimal == 1f
                && order.quantityDecimal == 1f
                && noteDetailPrepare.order.kitchenSuffix == order.kitchenSuffix
                && (noteDetailPrepare.order.type == 0 || noteDetailPrepare.order.type == 1)
                && diffOrderLevel && noteDetailPrepare.order.comment == order.comment
                && noteDetailPrepare.order.shortName == order.shortName) {

            Debug.d(TAG, "equals is true !")
            Debug.d(TAG, order.shortName + " new quantity = " + (order.quantity + noteDetailPrepare.order.quantity))
            order.quantity = order.quantity + noteDetailPrepare.order.quantity
            // Each merged line adds its own attribute list, so merging two lines that both have
            // attributes gives two inner lists.
            order.arrayAttributes.addAll(noteDetailPrepare.order.arrayAttributes)
            return true

        }
        return false
    }

    val sendingText: Int
        get() = if (sendingLevel == 2) R.string.reclam else R.string.reclam_annonce

    class NoteDetailPrepareOrder(order: OrderDetail) {

        @Expose
        private val sended: Int = order.sended
        @Expose
        var quantity: Int = order.quantity
        @Expose
        val comment: String = order.comment
        @Expose
        val arrayAttributes: ArrayList<ArrayList<OrderDetail>> = ArrayList()
        @Expose
        var kitchenSuffix = ""
        @Expose
        val quantityDecimal: Float = order.quantityDecimal
        @Expose
        val shortName: String = order.orderable.shortName
        @Expose
        val kitchenLevel: KitchenLevel? = order.orderable.kitchenLevel
        @Expose
        var type = order.orderable.type

        init {

            // The order's own attribute list object is added, not a copy. Lines with no attributes
            // add nothing, so arrayAttributes stays empty.
            if (!order.attributes.isEmpty())
                arrayAttributes.add(order.attributes)

            if (order.parent != null)
                    // Only a line with a parent takes a suffix, and only when the parent's
                    // orderable has one. In every other case the suffix stays an empty string.
                    if(order.parent.orderable.kitchenSuffix != null)
                        kitchenSuffix = order.parent.orderable.kitchenSuffix
        }

        /**
         * The line counts as claimed when the sended value copied from the order is 2.
         */
        val isClaimed: Boolean
            get() = sended == 2
    }

    companion object {

        @JvmField
        var TYPE_RECLAM = 1
        @JvmField
        var TYPE_INFORMATION = 0

        private const val TAG = "NoteDetailPrepare"
    }


}
