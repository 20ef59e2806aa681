/*
 * Supplies the icons of the app's menus and option lists as ImageHolders. Most of them wrap a
 * FontAwesome glyph through the Iconics library; personSearch wraps a Google Material glyph, and
 * hotel points to a drawable resource. Properties and the three functions are read the same way,
 * and each call builds its holder when it is read.
 */
package com.evvador.utility.drawer_utility

import com.evvador.R
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder

/**
 * The icons of the app's menus and option lists. Every read gives a new holder.
 */
class MyIcons {

    companion object {

        val print: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_print)

        val edit: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_edit)

        val editSquare: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_pen_square)

        val history: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_history)

        val envelope: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_envelope)

        val SMS: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_sms)

        val gift: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_gift)

        val compress: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_compress_arrows_alt)

        val informations: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_info_circle)

        val transferOperator: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_exchange_alt)

        /**
         * personSearch is the only icon here taken from the Google Material font rather than
         * FontAwesome.
         */
        val personSearch: ImageHolder
            get() = IconicsImageHolder(GoogleMaterial.Icon.gmd_person_search)

        val userEdit: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_user_edit)

        val addressBook: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_address_book)

        val map: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_map_marked_alt)

        /**
         * A drawable resource rather than a font icon, so that getIconRes() gives an id usable
         * on a button.
         */
        val hotel: ImageHolder
            get() = ImageHolder(R.drawable.ic_my_icons_hotel)

        val flag: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_flag)

        /**
         * enable and disable are a pair, the toggle drawn on and off.
         */
        val enable: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_toggle_on)

        val disable: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_toggle_off)

        val ban: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_ban)

        val check: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_check)

        val dollyFlatbed: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_dolly_flatbed)

        val moneyBill: ImageHolder
            get() = IconicsImageHolder(FontAwesome.Icon.faw_money_bill)

        // Functions rather than properties: Kotlin callers write getTrash(), getUpload() and
        // getUserCircle().
        fun getTrash(): ImageHolder = IconicsImageHolder(FontAwesome.Icon.faw_trash_alt)

        /**
         * Kotlin callers write MyIcons.getUpload(), and Java callers write
         * MyIcons.Companion.getUpload(); a property named upload would give Java the same getter
         * name.
         */
        fun getUpload(): ImageHolder = IconicsImageHolder(FontAwesome.Icon.faw_upload)

        fun getUserCircle(): ImageHolder = IconicsImageHolder(FontAwesome.Icon.faw_user_circle)
    }
}
