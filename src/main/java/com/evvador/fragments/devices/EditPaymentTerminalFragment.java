/*
 * Lists the payment terminals this device can use and lets the Bluetooth Ingenico terminal be
 * chosen. buildTerminals decides which rows exist from the device model, the installed apps and
 * eligibility checks, and marks the row whose type matches the terminal now connected. refresh
 * copies that result into the tpes list, which the TPERecyclerAdapter reads directly.
 * getIngenicoTPEDialog is public and builds the dialog for that terminal; its choices write to the
 * IngenicoManager and then call refresh, as each onResume does.
 */
package com.evvador.fragments.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.TPERecyclerAdapter;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.MyDialog;
import com.evvador.ingenico.IngenicoManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.CreditCardPaymentManager.CreditCardType;
import com.velrelin.TPE;
import com.alrotro.AlrotroManager;
import com.branono.devicerecognizer.POSDevices;
import com.pax.NeptingAndroidPaymentManager;
import com.pax.PaxAndroidPaymentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment terminals this device can use, one row each (TPERecyclerAdapter). The terminal the
 * payments go to now is marked used; the list is rebuilt on each resume, after a settings dialog.
 */
public class EditPaymentTerminalFragment extends Fragment {

    private static final String TAG = "EditPaymentTerminalFragment";

    /**
     * This is the same list instance handed to the adapter in onViewCreated. refresh changes its
     * contents in place and never reassigns it, so the adapter always sees the current rows.
     */
    private final ArrayList<TPE> tpes = new ArrayList<>();
    /**
     * Null until onViewCreated runs.
     */
    private TPERecyclerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_payment_terminal, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.tpe_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // The adapter gets this fragment as well as the list, so it can reach the fragment's
        // public methods such as getIngenicoTPEDialog.
        adapter = new TPERecyclerAdapter(this, tpes);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume makes the rows follow changes that happened while the
        // fragment was not shown.
        refresh();
    }

    /**
     * Clears and refills the shared list, then redraws every row. It runs on resume and after each
     * choice in the Ingenico dialog.
     */
    private void refresh() {
        tpes.clear();
        tpes.addAll(buildTerminals(requireActivity()));
        // Guards a call made before onViewCreated has created the adapter.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Terminals reached through an app or a device model are listed only where they exist; the
     * others can be set up on any device.
     */
    private List<TPE> buildTerminals(Context context) {
        // Read once per build; every row compares its own type against this value.
        CreditCardType used = CreditCardPaymentManager.getInstance().getTpeConnected(context);
        // Rows appear in the order they are added here. No type is added twice, so at most one row
        // is marked used, and none is marked when the connected type is not among the listed rows.
        List<TPE> list = new ArrayList<>();

        if (POSDevices.INSTANCE.isAxiumDX8000())
            list.add(tpe(context, used, CreditCardType.Ingenico_Axium, R.string.payments_tpe_axium, R.string.payments_tpe_axium_description, android.R.drawable.ic_menu_manage, false));
        if (AlrotroManager.isAlrotroAppInstalled(context))
            list.add(tpe(context, used, CreditCardType.Alrotro, R.string.payments_tpe_alrotro, R.string.payments_tpe_app_description, android.R.drawable.ic_menu_manage, false));
        // Only one of the two Nepting-eligible rows is added. The merchant account's agency id
        // picks Smile_And_Payment when it equals 238, and Nepting_Payment otherwise.
        if (NeptingAndroidPaymentManager.isEligible(context)) {
            if (MerchantAccount.Companion.getInstance().getIdAgency() == 238)
                list.add(tpe(context, used, CreditCardType.Smile_And_Payment, R.string.payments_tpe_smile_and_pay, R.string.payments_tpe_app_description, android.R.drawable.ic_menu_manage, true));
            else
                list.add(tpe(context, used, CreditCardType.Nepting_Payment, R.string.payments_tpe_nepting, R.string.payments_tpe_app_description, android.R.drawable.ic_menu_manage, false));
        }
        if (PaxAndroidPaymentManager.isEligible(context))
            list.add(tpe(context, used, CreditCardType.Pax_Payment, R.string.payments_tpe_pax, R.string.payments_tpe_app_description, android.R.drawable.ic_menu_manage, false));
        if (POSDevices.INSTANCE.isPaxE600())
            list.add(tpe(context, used, CreditCardType.Nepting_SDK_Payment, R.string.payments_tpe_nepting_sdk, R.string.payments_tpe_nepting_sdk_description, android.R.drawable.ic_menu_manage, true));
        // From here on, rows are added on every device, except Ingenico_BT below.
        list.add(tpe(context, used, CreditCardType.VIVA_WALLET, R.string.payments_tpe_viva_wallet, R.string.payments_tpe_app_description, android.R.drawable.ic_menu_manage, true));
        list.add(tpe(context, used, CreditCardType.Sum_UP, R.string.payments_tpe_sumup, R.string.payments_tpe_sumup_description, android.R.drawable.stat_sys_data_bluetooth, true));
        // Ingenico_BT is left out on PaxE and Solralio devices and listed on all others.
        if (!(POSDevices.INSTANCE.isPaxE() || POSDevices.INSTANCE.isSolralio()))
            list.add(tpe(context, used, CreditCardType.Ingenico_BT, R.string.payments_tpe_ingenico_bt, R.string.payments_tpe_bluetooth_description, android.R.drawable.stat_sys_data_bluetooth, true));
        list.add(tpe(context, used, CreditCardType.PayBridge, R.string.payments_tpe_paybridge, R.string.payments_tpe_network_description, android.R.drawable.ic_menu_share, true));
        list.add(tpe(context, used, CreditCardType.Concert_Protocol, R.string.payments_tpe_concert, R.string.payments_tpe_network_description, android.R.drawable.ic_menu_share, true));
        list.add(tpe(context, used, CreditCardType.CCV_Protocol, R.string.payments_tpe_ccv, R.string.payments_tpe_network_description, android.R.drawable.ic_menu_share, true));
        list.add(tpe(context, used, CreditCardType.IZettle, R.string.payments_tpe_izettle, R.string.payments_tpe_sumup_description, android.R.drawable.stat_sys_data_bluetooth, true));
        return list;
    }

    /**
     * Resolves the name and description string resources and flags the row used when type equals
     * the connected type. It passes icon and settings through unchanged; for example, with used =
     * Sum_UP only the Sum_UP row gets true.
     */
    private static TPE tpe(Context context, CreditCardType used, CreditCardType type, int name, int description, int icon, boolean settings) {
        return new TPE(type, context.getString(name), context.getString(description), icon, type == used, settings);
    }

    /**
     * Choice of the Bluetooth Ingenico terminal among the paired devices; choosing one makes it
     * the terminal of the IngenicoManager and turns the terminal link on, "forget" removes it.
     */
    public MyDialog getIngenicoTPEDialog() {
        // requireActivity throws if the fragment is not attached, so the dialog can only be built
        // while it is.
        final Context context = requireActivity();
        final IngenicoManager manager = MyApplication.getInstance().getIngenicoManager();
        final View view = View.inflate(context, R.layout.ingenico_tpe_dialog, null);
        // The buttons are no positive text, "back", and "forget" as the neutral button; the
        // positive button is also hidden just below.
        final MyDialog dialog = new MyDialog(context, view, 0, R.string.back, R.string.payments_ingenico_forget);
        dialog.setTitle(R.string.payments_tpe_ingenico_bt);
        dialog.setCancelable(true);
        dialog.setPositiveVisibility(View.GONE);

        // The current device is read once, when the dialog is built, so the label and the
        // visibility of "forget" reflect that moment.
        MyPrinter current = manager.getDevice();
        TextView currentView = view.findViewById(R.id.ingenico_current);
        currentView.setText(current == null ? context.getString(R.string.payments_ingenico_none)
                : context.getString(R.string.payments_ingenico_current, current.getName(), current.getAddress()));

        // Copied so that positions in the click listener line up with the labels, which are built
        // from the same list in the same order.
        final List<BluetoothDevice> devices = new ArrayList<>(manager.getDevices());
        final List<String> labels = new ArrayList<>();
        for (BluetoothDevice device : devices)
            labels.add(deviceName(device) + "\n" + device.getAddress());
        ListView listView = view.findViewById(R.id.ingenico_devices);
        TextView emptyView = view.findViewById(R.id.ingenico_empty);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        // The empty view shows in place of the list when there is no device to offer.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener((parent, item, position, id) -> {
            BluetoothDevice device = devices.get(position);
            // Builds a terminal record from the tapped device, with its readable name, its
            // Bluetooth address and the Bluetooth connection mode; the other arguments are fixed
            // values.
            MyPrinter terminal = new MyPrinter(-1, deviceName(device), "Ingenico", device.getAddress(),
                    DevicePrinter.ConnectionMode.Bluetooth.toString(), MyPrinter.ACCESS_LOCAL, new ArrayList<>(),
                    true, 0, 0, 384, MyPrinter.COMMAND_ESC_POS, false);
            manager.setDevice(terminal);
            // Picking a terminal also turns the payment terminal preference on; "forget" below
            // leaves this preference as it is.
            LocalPreferenceManager.getInstance(context).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, true);
            dialog.dismiss();
            // Refresh runs after the manager is updated, so the list reflects the new choice.
            refresh();
        });

        // "forget" is offered only when a terminal was set at the time the dialog was built.
        dialog.setNeutralVisibility(current == null ? View.GONE : View.VISIBLE);
        dialog.setNeutralListener(v -> {
            manager.setDevice(null);
            dialog.dismiss();
            refresh();
        });
        return dialog;
    }

    /**
     * Gives the label for a paired device. It uses the device name, or the address when the name
     * is null or when reading it throws SecurityException, as Android does when the Bluetooth
     * permission is missing.
     */
    private static String deviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null ? device.getAddress() : name;
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }
}
