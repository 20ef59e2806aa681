package com.evvador.utility.drawer_utility

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import com.evvador.R
import com.evvador.utility.MyApplication
import com.mikepenz.crossfader.Crossfader
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.interfaces.ICrossfader
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.widget.AccountHeaderView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.mikepenz.materialdrawer.widget.MiniDrawerSliderView

/**
 * Builds the navigation drawer. A layout with a view R.id.crossfade_content (large landscape
 * screens) gets a mini drawer always shown at the left of that content, which a crossfader widens
 * into the full drawer. Otherwise the full drawer is the layout's R.id.slider (inside a
 * DrawerLayout), and there is no mini drawer nor crossfader.
 */
object MyDrawerUtility {

    private const val FULL_DRAWER_WIDTH_DP = 300
    private const val MINI_DRAWER_WIDTH_DP = 72

    /**
     * The account header: one profile named after the point of sale, with the account login and
     * the point of sale's logo when it has one.
     */
    fun getHeader(activity: Activity, savedInstanceState: Bundle?): AccountHeaderView {
        val header = AccountHeaderView(activity)
        val profile = ProfileDrawerItem()
        val pointOfSale = MyApplication.getPointOfSaleInfos()
        profile.name = StringHolder(pointOfSale?.name ?: MyApplication.getInstance().appName)
        profile.description = StringHolder(MyApplication.getInstance().login)
        val logo = pointOfSale?.bitmapLogo
        if (logo != null)
            profile.icon = ImageHolder(logo)
        header.selectionListEnabledForSingleProfile = false
        header.addProfiles(profile)
        if (savedInstanceState != null)
            header.withSavedInstance(savedInstanceState)
        return header
    }

    /**
     * The layout's R.id.slider, or a new slider when the layout has none; the header is attached
     * to it.
     */
    fun getMaterialDrawerSliderView(activity: Activity, header: AccountHeaderView): MaterialDrawerSliderView {
        val slider = activity.findViewById<MaterialDrawerSliderView>(R.id.slider) ?: MaterialDrawerSliderView(activity)
        header.attachToSliderView(slider)
        return slider
    }

    /**
     * Null when the layout has no crossfade content. The mini drawer repeats the slider's items;
     * it must be rebuilt (createItems) after they change.
     */
    fun getMiniDrawerSliderView(activity: Activity, slider: MaterialDrawerSliderView): MiniDrawerSliderView? {
        if (activity.findViewById<View>(R.id.crossfade_content) == null)
            return null
        val miniDrawer = MiniDrawerSliderView(activity)
        miniDrawer.drawer = slider
        return miniDrawer
    }

    /**
     * Builds the crossfader around the crossfade content; null when there is no mini drawer or no
     * crossfade content. The activity saves no state of the crossfader, so it always starts with
     * the mini drawer shown.
     */
    fun getCrossFader(activity: Activity, savedInstanceState: Bundle?, slider: MaterialDrawerSliderView, miniDrawer: MiniDrawerSliderView?): Crossfader<*>? {
        val content = activity.findViewById<View>(R.id.crossfade_content)
        if (content == null || miniDrawer == null)
            return null

        (slider.parent as? ViewGroup)?.removeView(slider)
        val density = activity.resources.displayMetrics.density
        val crossfader = Crossfader<SlidingPaneLayout>()
            .withContent(content)
            .withFirst(slider, (FULL_DRAWER_WIDTH_DP * density).toInt())
            .withSecond(miniDrawer, (MINI_DRAWER_WIDTH_DP * density).toInt())
            .build()

        // A tap in the mini drawer while the full drawer is open closes it again.
        miniDrawer.crossFader = object : ICrossfader {
            override val isCrossfaded: Boolean
                get() = crossfader.isCrossFaded

            override fun crossfade() {
                crossfader.crossFade()
            }
        }
        return crossfader
    }

    /**
     * @param iconTinted false draws the icon in its own colours instead of the drawer's icon colour
     */
    @JvmOverloads
    fun getPrimaryDrawerItem(ctx: Context, @StringRes name: Int, icon: ImageHolder, identifier: Long, iconTinted: Boolean = true): PrimaryDrawerItem {
        val item = PrimaryDrawerItem()
        item.name = StringHolder(ctx.getString(name))
        item.icon = icon
        item.identifier = identifier
        item.isIconTinted = iconTinted
        return item
    }
}
