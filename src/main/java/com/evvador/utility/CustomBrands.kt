package com.evvador.utility

import android.content.Context
import com.evvador.R

/**
 * Display choices that a brand build may change through resources: the number of rubric columns
 * when taking an order and the shape of product pictures in the lists.
 */
object CustomBrands {

    fun getRubricListColumns(ctx: Context): Int {
        return ctx.resources.getInteger(R.integer.rubric_list_columns)
    }

    /**
     * Corner radius of product pictures, in pixels; used when they are not drawn as circles.
     */
    fun getOrderableListImageRadius(ctx: Context): Int {
        return ctx.resources.getDimensionPixelSize(R.dimen.orderable_list_image_radius)
    }

    fun isOrderableListImageCircle(ctx: Context): Boolean {
        return ctx.resources.getBoolean(R.bool.orderable_list_image_circle)
    }
}
