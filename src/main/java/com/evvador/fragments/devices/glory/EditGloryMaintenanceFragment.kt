/*
 * Shows a grid of eleven Glory maintenance actions and turns each tap into one request call on the
 * owning EditGloryFragment. onViewCreated rebuilds listAction, hands that same list to
 * MyDataMenuListAdapter, and attaches a click listener that passes the tapped position to
 * onItemClick. onItemClick reads the entry's id at that position and chooses the request method by
 * id, not by position. The target fragment comes from the constructor when one was given, and
 * otherwise from the parent fragment. The fragment keeps no device state of its own.
 */
package com.evvador.fragments.devices.glory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvador.R
import com.evvador.adapter.MyDataMenuListAdapter
import com.evvador.datas.MyDataMenu
import com.evvador.datas.MyDataMenu.DataMenuItemGlory
import com.evvador.fragments.devices.EditGloryFragment
import com.evvador.utility.ItemClickSupport

/**
 * Maintenance menu for the Glory device. Every entry only forwards to a request method on
 * mainFragment, or, once re-created by the system without it, on the EditGloryFragment holding it.
 */
class EditGloryMaintenanceFragment(val mainFragment: EditGloryFragment? = null) : Fragment() {

    private val TAG = "EditGloryMaintenanceFragment"
    private lateinit var recyclerView: RecyclerView
    /**
     * Click positions index into this list, and the adapter is given this same instance. It is
     * cleared and refilled in onViewCreated.
     */
    private val listAction: MutableList<MyDataMenu> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view returned by the base class is ignored, and only the inflated layout is used.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.edit_glory_maintenance_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.list_action_maintenance)
        // onViewCreated can run again for the same fragment instance when its view is recreated.
        // Without this clear, a second set of eleven entries would be appended to the list the
        // adapter shows.
        listAction.clear()

        // The order of these adds fixes both the display order and the click positions, with
        // MENU_1 at position 0 through MENU_11 at position 10.
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_1,
            getString(R.string.coin_acceptor_status),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_2,
            getString(R.string.coin_acceptor_collect),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_3,
            getString(R.string.coin_acceptor_historic_collect),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_4,
            getString(R.string.coin_acceptor_refill_request),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_5,
            getString(R.string.coin_acceptor_disable_denomination),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_6,
            getString(R.string.coin_acceptor_activate_denomination),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_7,
            getString(R.string.coin_acceptor_return_coins),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_8,
            getString(R.string.coin_acceptor_open_shutter_bills_module),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_9,
            getString(R.string.coin_acceptor_close_shutter_bills_module),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_10,
            getString(R.string.coin_accpetor_operation_unit_door),
            R.drawable.ic_list_client)
        )
        listAction.add(MyDataMenu(requireContext(),
            MyDataMenu.DataMenuItemGlory.MENU_11,
            getString(R.string.coin_acceptor_collect_verification),
            R.drawable.ic_list_client)
        )
        val mLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(
            requireContext(), resources.getInteger(R.integer.grid_datas)
        )
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = MyDataMenuListAdapter(requireContext(), listAction)
        // The position reported here is used directly as an index into listAction, so it must
        // match the adapter's order.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener { _: RecyclerView?, position: Int, _: View? ->
            onItemClick(
                position
            )
        }
    }

    private fun onItemClick(position: Int) {
        // The constructor argument takes priority. When it is null, the parent fragment is used
        // only if it is an EditGloryFragment. Otherwise the tap is silently ignored.
        val mainFragment = mainFragment ?: parentFragment as? EditGloryFragment ?: return
        // Mapping by id means the add order above can change without breaking which request each
        // entry triggers.
        val idItem = listAction[position].id
        when (idItem) {
            DataMenuItemGlory.MENU_1 -> mainFragment.statusRequest()
            DataMenuItemGlory.MENU_2 -> mainFragment.collectRequestRequest()
            DataMenuItemGlory.MENU_3 -> mainFragment.historicCollectButtonRequest()
            DataMenuItemGlory.MENU_4 -> mainFragment.startFillCoinAcceptorRequest()
            DataMenuItemGlory.MENU_5 -> mainFragment.dialogDisableDenominationRequest()
            DataMenuItemGlory.MENU_6 -> mainFragment.dialogEnableDenominationRequest()
            DataMenuItemGlory.MENU_7 -> mainFragment.returnCoinsActionRequest()
            DataMenuItemGlory.MENU_8 -> mainFragment.openShutterBillsModuleRequest()
            DataMenuItemGlory.MENU_9 -> mainFragment.closeShutterBillsModuleRequest()
            DataMenuItemGlory.MENU_10 -> mainFragment.openOperationUnitDoorRequest()
            DataMenuItemGlory.MENU_11 -> mainFragment.collectVerificationRequest()
            else -> {}
        }
    }
}
