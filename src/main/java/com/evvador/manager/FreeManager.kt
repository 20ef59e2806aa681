package com.evvador.manager

import com.evvador.datas.NoteTicket
import com.evvador.datas.OrderDetail
import com.evvador.datas.TypeFree

class FreeManager {
    companion object {
        fun setFree(noteTicket: NoteTicket, order: OrderDetail, quantityToFree: Int, typeFreeSelected: TypeFree): OrderDetail {
            // With quantity 5 and 2 to free, the original keeps 3 and a new freed line of 2 is
            // returned. When the whole quantity is freed, the same order is marked and returned.
            if (quantityToFree == order.quantity) {// free the whole order
                order.setFree(typeFreeSelected.id)
                return order
            } else {// free only part of the quantity: split it into a new freed item
                order.setRQuantity(order.quantity - quantityToFree)
                val freeItem: OrderDetail = order.clone()
                // The clone gets a new uuid so it is not treated as the same line as the original.
                freeItem.resetUuid()
                freeItem.setRQuantity(quantityToFree)
                freeItem.setFree(typeFreeSelected.id)

                // insert the freed item at the position of the order
                val index = noteTicket.getDetails().indexOf(order)
                // Inserting at the original's index puts the freed line just before it.
                noteTicket.getDetails().add(index, freeItem)
                return freeItem
            }
        }
    }
}
