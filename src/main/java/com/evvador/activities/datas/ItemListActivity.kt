/*
 * Shows the point of sale's data categories as a grid of tiles and opens the editing screen for
 * whichever tile is tapped. onCreate fills the shared menu list, and the adapter and the click
 * handler both read that same list, so a tapped position maps straight to a list entry. Some
 * entries appear only when the device is not a multi-POS client, and the room plan appears only
 * for a food activity. Pressing back, or the toolbar's up arrow, reloads the orderables first and
 * closes the screen only after that reload reports success.
 */
package com.evvador.activities.datas

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.activities.DragActivity
import com.evvador.activities.MyAppCompatActivity
import com.evvador.adapter.MyDataMenuListAdapter
import com.evvador.asynctask.InitOrderablesTask
import com.evvador.datas.LicenceManager
import com.evvador.datas.MyDataMenu
import com.evvador.datas.MyDataMenu.DataMenuItemMyDatas
import com.evvador.datas.account.MerchantAccount
import com.evvador.dialogs.AlertView
import com.evvador.multipos.MultiPosClientService
import com.evvador.utility.Debug
import com.evvador.utility.ItemClickSupport
import com.evvador.utility.MyApplication
import com.google.android.material.appbar.MaterialToolbar

/*
    Activité manageant la liste des données du POS
 */
class ItemListActivity : MyAppCompatActivity() {
    //my datas
    private val menu = mutableListOf<MyDataMenu>()

    /**
     * The order of the menu.add calls below sets the order of the tiles, and the same order is
     * later used to turn a tapped position into a category.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_list)

        // toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // run only executes when an action bar exists, so a missing action bar skips the title and
        // subtitle without failing.
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.my_datas)
            setSubtitle(R.string.warning_internet_required)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.MyDatasGridView)
        //Init menu
        menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.PRODUCTS, getString(R.string.products), R.drawable.ic_list_product))
        menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.RUBRICS, getString(R.string.rubrics), R.drawable.ic_list_rubric))
        // A multi-POS client does not get the options and sale method entries, so every tile after
        // them shifts to a lower position.
        if(!MultiPosClientService.isMultiposClientActive(this)) {
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.OPTIONS, getString(R.string.sections_options), R.drawable.ic_list_option))
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.SALE_METHODS, getString(R.string.sale_methods), R.drawable.ic_list_sale_method))
        }
        menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.PAYMENT_MEANS, getString(R.string.payment_means), R.drawable.ic_list_payment_mean))
        if(!MultiPosClientService.isMultiposClientActive(this)) {
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.TAX_GROUPINGS, getString(R.string.tva_codes), R.drawable.ic_list_tva_code))
            // The tax rate label is formatted with the country tax name read from the point of
            // sale helper in the database.
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.TAXES, getString(R.string.tva_rates, MyApplication.getInstance().database.pointOfSaleHelper.countryTaxName), R.drawable.ic_list_tva_rate))
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.NOTE_ATTRIBUTES, getString(R.string.informations_note), R.drawable.ic_list_info_note))
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.USERS, getString(R.string.users), R.drawable.ic_list_users))
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.KITCHEN_LEVELS, getString(R.string.handle_kitchen_levels), R.drawable.ic_list_printer))
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.CLIENT_ATTRIBUTES, getString(R.string.client_attribute), R.drawable.ic_list_client))
        }
        menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.ASSETS_GIFTS, resources.getString(R.string.item_historic_asset), R.drawable.ic_pm_asset))
        // The room plan tile is added only for a food activity, and tapping it still needs the
        // licence check in onItemSelected.
        if(MerchantAccount.getInstance().isFoodActivity()){
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.ROOM_PLAN, getString(R.string.room_plan), R.drawable.ic_list_roomplan))
        }
        if(!MultiPosClientService.isMultiposClientActive(this)) {
            menu.add(MyDataMenu(this, MyDataMenu.DataMenuItemMyDatas.MY_POINT_OF_SALE, getString(R.string.my_point_of_sale), R.drawable.ic_list_info))
        }

        // The number of grid columns comes from an integer resource rather than from the item
        // count.
        recyclerView.layoutManager = GridLayoutManager(applicationContext, resources.getInteger(R.integer.grid_datas))
        recyclerView.adapter = MyDataMenuListAdapter(this, menu)
        val itemClickSupport = ItemClickSupport.addTo(recyclerView)
        // Only the position is passed on, and onItemSelected uses it as an index into menu.
        itemClickSupport.setOnItemClickListener { _: RecyclerView?, position: Int, _: View? -> onItemSelected(position) }
        // The callback is enabled from the start, so it handles every back press. finish is called
        // only from onSuccess, so the screen stays open until the orderables task reports success.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Debug.d(TAG,"handleOnBackPressed() is called")
                // reload orderables, then close once done
                object : InitOrderablesTask(this@ItemListActivity) {
                    override fun onSuccess() {
                        finish()
                    }
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow goes through the dispatcher so that it follows the same
                // reload-then-finish path as the back button.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * When the device is a multi-POS client, position 2 is PAYMENT_MEANS. Otherwise, position 2 is
     * OPTIONS, because two extra entries come before it. The position is resolved against the list
     * built in onCreate and never against a fixed table.
     */
    private fun onItemSelected(id: Int) {
        val item = menu[id].id
        var target: Intent? = null
        if (item === DataMenuItemMyDatas.PRODUCTS) {
            target = Intent(this, ItemProductActivity::class.java)
        } else if (item === DataMenuItemMyDatas.RUBRICS) {
            target = Intent(this, ItemRubricActivity::class.java)
        } else if (item === DataMenuItemMyDatas.SALE_METHODS) {
            target = Intent(this, ItemSaleMethodActivity::class.java)
        } else if (item === DataMenuItemMyDatas.PAYMENT_MEANS) {
            target = Intent(this, ItemPaymentMeanActivity::class.java)
        } else if (item === DataMenuItemMyDatas.TAX_GROUPINGS) {
            target = Intent(this, ItemTvaCodeActivity::class.java)
        } else if (item === DataMenuItemMyDatas.TAXES) {
            target = Intent(this, ItemTvaRateActivity::class.java)
        } else if (item === DataMenuItemMyDatas.NOTE_ATTRIBUTES) {
            target = Intent(this, ItemInfoNoteActivity::class.java)
        } else if (item === DataMenuItemMyDatas.USERS) {
            target = Intent(this, ItemUserActivity::class.java)
        } else if (item === DataMenuItemMyDatas.MY_POINT_OF_SALE) {
            target = Intent(this, ItemInfoActivity::class.java)
        } else if (item === DataMenuItemMyDatas.KITCHEN_LEVELS) {
            target = Intent(this, ItemKitchenLevelActivity::class.java)
        } else if (item === DataMenuItemMyDatas.OPTIONS) {
            target = Intent(this, ItemProductOptionsActivity::class.java)
        }else if (item === DataMenuItemMyDatas.CLIENT_ATTRIBUTES) {
            target = Intent(this, ItemClientAttributes::class.java)
        }else if (item === DataMenuItemMyDatas.ROOM_PLAN) {
            // Without the room plan licence, an error is shown and target stays null, so no screen
            // is started.
            if (LicenceManager.hasRoomPlanMangement(this)) {
                target = Intent(this, DragActivity::class.java)
                // The extra value 1 makes DragActivity open in edit mode rather than its normal
                // mode.
                target.putExtra("EDIT_MODE", 1) //start in Edit mode
            } else {
                AlertView.showError(R.string.restricted_roomplan, this)
            }
        } else if (item === DataMenuItemMyDatas.ASSETS_GIFTS) {
            target = Intent(this, ItemHistoricAsset::class.java)
        }
        // target is null when the licence is refused or when no branch matches, and in both cases
        // the tap does nothing.
        if (target != null) {
            startActivity(target)
        }
    }

    companion object {
        /**
         * TAG is the label used for this screen's Debug log lines.
         */
        const val TAG = "ItemListActivity"
    }
}
