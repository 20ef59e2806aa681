/*
 * Chooses a system drawable for a payment mean. Built-in means from MovementConstant are matched
 * by id first. Any other mean gets an icon chosen from words found in its lower-cased name,
 * falling back to an info icon. PaymentMean.getRessource calls it.
 */
package com.evvador.datas.payment

import androidx.annotation.DrawableRes
import java.util.Locale

/**
 * The icon of a payment mean: by id for the built-in means, else from words of its name.
 */
object PaymentMeanIcon {

    @DrawableRes
    fun getIconForName(paymentMean: PaymentMean): Int {
        // Matching on id keeps a built-in mean's icon the same whatever its localized name.
        // Negative ids not listed here, such as the other card ids in PaymentMean.isCardPayment,
        // go on to the name tests.
        when (paymentMean.id) {
            MovementConstant.CASH, MovementConstant.COIN_ACCEPTOR, MovementConstant.CHANGE_COIN_ACCEPTOR ->
                return android.R.drawable.ic_menu_save
            MovementConstant.CARD, MovementConstant.SUM_UP -> return android.R.drawable.ic_menu_manage
            MovementConstant.ASSET -> return android.R.drawable.ic_menu_revert
            MovementConstant.CLIENT_ACCOUNT, MovementConstant.CREDIT -> return android.R.drawable.ic_menu_myplaces
            MovementConstant.PMS_TRANSFER -> return android.R.drawable.ic_menu_mapmode
            MovementConstant.ONLINE, MovementConstant.WEBSHOP_ONLINE, MovementConstant.WEBSHOP_ONLINE_CAPTURED ->
                return android.R.drawable.ic_menu_upload
        }
        // A null name is treated as empty, which matches no word and gives the info icon.
        val name = (paymentMean.name ?: "").lowercase(Locale.getDefault())
        return when {
            // The first test that matches wins, so order decides. For example, "cash card" gets
            // the card icon rather than the cash one.
            name.contains("cb") || name.contains("card") || name.contains("carte") -> android.R.drawable.ic_menu_manage
            name.contains("ch\u00e8que") || name.contains("cheque") || name.contains("check") -> android.R.drawable.ic_menu_edit
            name.contains("ticket") || name.contains("titre") || name.contains("voucher") -> android.R.drawable.ic_menu_agenda
            name.contains("esp\u00e8ce") || name.contains("espece") || name.contains("cash") -> android.R.drawable.ic_menu_save
            name.contains("virement") || name.contains("transfer") -> android.R.drawable.ic_menu_send
            else -> android.R.drawable.ic_menu_info_details
        }
    }
}
