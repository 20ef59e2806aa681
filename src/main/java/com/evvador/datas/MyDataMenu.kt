/*
 * A menu entry that pairs an identifier, a title and a drawable taken from a resource id when the
 * entry is built. The identifier is typed as the marker interface DataMenuItem, which all three
 * enums implement, so one entry type can hold items from any group. toString returns the title, so
 * anything that displays an entry through toString shows that text.
 */
package com.evvador.datas

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat

class MyDataMenu
/**
 * Constructor
 * @param id DataMenuItem
 * @param title String
 * @param img int
 */
(ctx: Context, var id: DataMenuItem, var title: String, img: Int) {

    var img: Drawable? = null
        protected set

    init {
        // The drawable is taken with no theme. An unknown resource id makes getDrawable throw
        // Resources.NotFoundException, so the constructor fails.
        this.img = ResourcesCompat.getDrawable(ctx.resources, img, null)
    }

    override fun toString(): String {
        return title
    }

    interface DataMenuItem
    enum class DataMenuItemGlory : DataMenuItem {
        MENU_1, MENU_2, MENU_3, MENU_4, MENU_5, MENU_6, MENU_7, MENU_8, MENU_9, MENU_10, MENU_11
    }

    enum class DataMenuItemMyDatas : DataMenuItem {
        PRODUCTS,
        RUBRICS,
        SALE_METHODS,
        OPTIONS,
        PAYMENT_MEANS,
        TAX_GROUPINGS,
        TAXES,
        NOTE_ATTRIBUTES,
        USERS,
        KITCHEN_LEVELS,
        CLIENT_ATTRIBUTES,
        ASSETS_GIFTS,
        ROOM_PLAN,
        MY_POINT_OF_SALE
    }

    enum class DataMenuItemActivities(val id: Int) : DataMenuItem {
        /**
         * Each activity has a fixed number from 1 to 9 as well as its ordinal.
         */
        ACTIVITY_RESTAURANT(1), ACTIVITY_FASTFOOD(2), ACTIVITY_FLORIST(3), ACTIVITY_BAKERY(4), ACTIVITY_RETAIL(5), ACTIVITY_STORE(6), ACTIVITY_BAR(7), ACTIVITY_HAIRSTYLE(8), ACTIVITY_BEAUTY(9)
    }
}
