/*
 * Picks a built-in Android menu icon for a sale method by searching its lowercased name for
 * keywords; a null name counts as empty, and an unmatched name gets the info-details icon.
 */
package com.evvador.datas

import androidx.annotation.DrawableRes
import java.util.Locale

/**
 * The icon of a sale method, chosen from words of its name.
 */
object SaleMethodIcon {

    @DrawableRes
    fun getIconForName(name: String?): Int {
        val text = (name ?: "").lowercase(Locale.getDefault())
        // Branches are tried in order and the first match wins: "Terrace seating" contains eat, so
        // it gets the agenda icon rather than the compass.
        return when {
            text.contains("livr") || text.contains("deliver") -> android.R.drawable.ic_menu_send
            text.contains("drive") -> android.R.drawable.ic_menu_directions
            text.contains("emporter") || text.contains("take") || text.contains("away")
                    || text.contains("collect") -> android.R.drawable.ic_menu_upload
            text.contains("place") || text.contains("salle") || text.contains("table")
                    || text.contains("eat") -> android.R.drawable.ic_menu_agenda
            text.contains("terrasse") || text.contains("terrace") -> android.R.drawable.ic_menu_compass
            else -> android.R.drawable.ic_menu_info_details
        }
    }
}
