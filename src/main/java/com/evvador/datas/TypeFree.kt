/*
 * Lists free-item types, each with a numeric id and a string resource id for its label.
 */
package com.evvador.datas

import com.evvador.R

enum class TypeFree (val id : Int, val text : Int){

    NO_FREE(0, R.string.type_free_no_free),
    FREE_OTHER(1, R.string.type_free_others),
    FREE_DISSATISFACTION(2, R.string.type_free_dissatisfaction),
    FREE_SUPPLIER(3, R.string.type_free_supplier),
    FREE_PERSONNEL(4, R.string.type_free_personal),
    FREE_COMMERCIAL(5, R.string.type_free_commercial)

    ;

    /**
     * Mutable state on a shared enum constant, so a change is seen by every user of that constant.
     */
    var selected : Boolean = false
}
