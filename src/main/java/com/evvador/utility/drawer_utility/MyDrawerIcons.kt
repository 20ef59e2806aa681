/*
 * Supplies the drawer's entry icons as ImageHolders from the Iconics library, each backed by one
 * FontAwesome glyph. MyDrawerUtility.getPrimaryDrawerItem takes such a holder together with a name
 * and an identifier to build a drawer entry.
 */
package com.evvador.utility.drawer_utility

import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder

/**
 * The icons of the home screen's drawer entries. Every read gives a new holder.
 */
class MyDrawerIcons {

    companion object {

        val flashInfoDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_bolt)

        val statisticDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_chart_bar)

        /**
         * Uses the same glyph as MyIcons.history, but each object hands out its own holder.
         */
        val historyDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_history)

        val historyCBReceiptDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_credit_card)

        val myDatasDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_database)

        val clientsDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_users)

        val ordersDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_clipboard_list)

        val bookingsDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_calendar_check)

        val multiposDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_tablet_alt)

        val stocksDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_boxes)

        val cashOverflowDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_cash_register)

        val backOfficeDrawer: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_cogs)
    }
}
