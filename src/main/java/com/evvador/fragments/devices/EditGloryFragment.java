/*
 * Configures a Glory cash machine and runs its maintenance commands. onViewCreated fills the
 * address and timeout from the stored coin acceptor preferences when they belong to a Glory. It
 * shows the maintenance menu when the current coin acceptor is an online Glory; otherwise it
 * starts a connection whose result comes back through onSuccessConnection or onErrorConnection.
 * setConnected swaps between the configuration form and an EditGloryMaintenanceFragment child in
 * the same container. Each public *Request method goes through send, which shows progress, calls
 * CoinAcceptor.request and hands an answer with status ok to an OnAnswer lambda; a failed request
 * drops the screen back to the form.
 */
package com.evvador.fragments.devices;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.databinding.EditGloryConfigurationFragmentBinding;
import com.evvador.databinding.FragmentEditGloryBinding;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.fragments.devices.glory.EditGloryMaintenanceFragment;
import com.evvador.interfaces.Connections;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.solvovex.CoinAcceptor;
import com.solvovex.dialog.DialogStatusCoinAcceptor;
import com.solvovex.utility.CoinAcceptorModel;
import com.solvovex.utility.cash.Stacker;
import com.solvovex.utility.preference.PreferenceFieldConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the Glory cash machine: its address and answer timeout while it is not connected,
 * then the maintenance menu (EditGloryMaintenanceFragment), whose entries call the *Request
 * methods here.
 */
public class EditGloryFragment extends Fragment implements Connections {

    private static final String TAG = "EditGloryFragment";

    /**
     * The outer screen. Its container holds both the configuration form and, while connected, the
     * maintenance child fragment.
     */
    private FragmentEditGloryBinding binding;
    private EditGloryConfigurationFragmentBinding configuration;

    /**
     * Handles a final answer whose status is ok.
     */
    private interface OnAnswer {
        /**
         * May throw JSONException when a field is missing; send catches and logs it, so a
         * malformed answer shows no result.
         */
        void onOk(JSONObject answer) throws JSONException;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentEditGloryBinding.inflate(inflater, container, false);
        // The form is attached to the container at once, so setConnected hides and shows it
        // instead of removing it.
        configuration = EditGloryConfigurationFragmentBinding.inflate(inflater, binding.gloryFragmentContainer, true);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        JSONObject preferences = MyApplication.getInstance().getPreferencesFileCoinAcceptor(requireActivity());
        // Only preferences whose MODEL is Glory fill the form, so settings saved for another model
        // do not appear here.
        if (preferences != null && CoinAcceptorModel.Glory.name().equals(preferences.optString(PreferenceFieldConstant.MODEL.toString()))) {
            configuration.setIp(preferences.optString(PreferenceFieldConstant.IPSERVERADDRESS.toString()));
            configuration.setTimeout(preferences.optString(PreferenceFieldConstant.TIMEOUT.toString()));
        }
        configuration.saveButton.setOnClickListener(v -> saveConfiguration());

        CoinAcceptor coinAcceptor = MyApplication.getInstance().getCoinAcceptor(requireActivity());
        // glory is false when there is no coin acceptor, so coinAcceptor is only dereferenced
        // after that check.
        boolean glory = coinAcceptor != null && coinAcceptor.getModel() == CoinAcceptorModel.Glory;
        setConnected(glory && coinAcceptor.coinAcceptorIsOnline());
        // a saved Glory not reached yet: try it now, the result switches the screen
        if (glory && !coinAcceptor.coinAcceptorIsOnline())
            coinAcceptor.connect(this);
    }

    private void saveConfiguration() {
        // Null fields from the binding become empty strings. An empty address stops the save with
        // a toast, while an empty timeout is still saved.
        String ip = configuration.getIp() != null ? configuration.getIp().trim() : "";
        String timeout = configuration.getTimeout() != null ? configuration.getTimeout().trim() : "";
        if (ip.isEmpty()) {
            Toast.makeText(requireActivity(), R.string.glory_ip_missing, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The current controller is reset before a new one is built from the new parameters.
            // The connection result comes back to this fragment as its Connections listener.
            MyApplication.getInstance().resetControllerCoinAcceptor(requireActivity());
            String shopId = MyApplication.getInstance().getUserLogManager().getLoggedOperator().getReference();
            String deviceName = LocalPreferenceManager.getInstance(requireActivity()).getString(LocalPreferenceConstant.DEVICE_NAME, "");
            JSONObject params = CoinAcceptor.setConnectionParameters(ip, CoinAcceptor.GLORY_PORT, shopId, CoinAcceptorModel.Glory,
                    MerchantAccount.Companion.getInstance().currency.getCode(), deviceName);
            // The timeout is not a parameter of setConnectionParameters, so it is added to the
            // returned object before the controller starts.
            params.put(PreferenceFieldConstant.TIMEOUT.toString(), timeout);
            MyApplication.getInstance().initControllerCoinAcceptor(requireActivity(), params, this);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
    }

    @Override
    public void onSuccessConnection() {
        // A connection result can arrive after the fragment has left its activity, where
        // requireActivity would throw, so such a result is dropped.
        if (!isAdded())
            return;
        // Records the online flag in the local preferences, then switches to the maintenance menu.
        LocalPreferenceManager.getInstance(requireActivity()).putBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, true);
        Toast.makeText(requireActivity(), R.string.cashkeeper_successful, Toast.LENGTH_LONG).show();
        setConnected(true);
    }

    @Override
    public void onErrorConnection() {
        if (!isAdded())
            return;
        // Records the machine as offline and brings back the address form.
        LocalPreferenceManager.getInstance(requireActivity()).putBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, false);
        Toast.makeText(requireActivity(), R.string.cashkeeper_error, Toast.LENGTH_LONG).show();
        setConnected(false);
    }

    /**
     * Shows the maintenance menu while connected, the address form otherwise.
     */
    private void setConnected(boolean connected) {
        binding.setConnected(connected);
        configuration.setConnected(connected);
        // The form is a plain view, so any fragment found in the container is the maintenance
        // menu.
        Fragment maintenance = getChildFragmentManager().findFragmentById(R.id.glory_fragment_container);
        if (connected) {
            configuration.getRoot().setVisibility(View.GONE);
            // The menu is added only once, so repeated success callbacks do not stack menus.
            // commitAllowingStateLoss lets the switch happen even after the state is saved, where
            // commit would throw.
            if (maintenance == null)
                getChildFragmentManager().beginTransaction().add(R.id.glory_fragment_container, new EditGloryMaintenanceFragment(this)).commitAllowingStateLoss();
        } else {
            configuration.getRoot().setVisibility(View.VISIBLE);
            if (maintenance != null)
                getChildFragmentManager().beginTransaction().remove(maintenance).commitAllowingStateLoss();
        }
    }

    // ------------------------ maintenance menu ------------------------ //

    public void statusRequest() {
        // The counting answer lists the stackers, and the status dialog is built from its
        // "stackers" array.
        send(CoinAcceptor.TYPE_COUNTING, 0, answer ->
                new DialogStatusCoinAcceptor(requireActivity(), Stacker.fromJSON(answer.getJSONArray("stackers"))).show());
    }

    public void collectRequestRequest() {
        // Collecting waits for a confirmation first; onCancel does nothing.
        new ConfirmDialog(R.string.valid, R.string.action_cancel, getString(R.string.coin_acceptor_collect), getString(R.string.coin_acceptor_collect_confirm), requireActivity()) {
            @Override
            public void onValid() {
                send(CoinAcceptor.TYPE_PICKUP, 0, answer ->
                        showResult(R.string.coin_acceptor_collect, getString(R.string.coin_acceptor_collect_done, formatAmount(answer.getLong("amount")))));
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    public void historicCollectButtonRequest() {
        // Builds one "date : amount" line per collect, joined with newlines. Two collects give two
        // lines; an empty array shows the no-collect text instead.
        send(CoinAcceptor.TYPE_COLLECT_HISTORY, 0, answer -> {
            JSONArray collects = answer.getJSONArray("collects");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < collects.length(); i++) {
                JSONObject collect = collects.getJSONObject(i);
                if (text.length() > 0)
                    text.append('\n');
                text.append(collect.getString("date")).append(" : ").append(formatAmount(collect.getLong("amount")));
            }
            showResult(R.string.coin_acceptor_historic_collect, collects.length() > 0 ? text.toString() : getString(R.string.coin_acceptor_no_collect));
        });
    }

    public void startFillCoinAcceptorRequest() {
        // The amount shown is the answer's "inserted" field.
        send(CoinAcceptor.TYPE_LOAN, 0, answer ->
                showResult(R.string.coin_acceptor_refill_request, getString(R.string.coin_acceptor_refill_done, formatAmount(answer.getLong("inserted")))));
    }

    public void dialogDisableDenominationRequest() {
        // true lists the enabled denominations so that one can be disabled.
        chooseDenomination(true);
    }

    public void dialogEnableDenominationRequest() {
        chooseDenomination(false);
    }

    public void returnCoinsActionRequest() {
        send(CoinAcceptor.TYPE_RETURN_COINS, 0, answer ->
                showResult(R.string.coin_acceptor_return_coins, getString(R.string.coin_acceptor_return_coins_done, formatAmount(answer.getLong("amount")))));
    }

    public void openShutterBillsModuleRequest() {
        send(CoinAcceptor.TYPE_OPEN_SHUTTER, 0, answer ->
                showResult(R.string.coin_acceptor_open_shutter_bills_module, getString(R.string.coin_acceptor_done)));
    }

    public void closeShutterBillsModuleRequest() {
        send(CoinAcceptor.TYPE_CLOSE_SHUTTER, 0, answer ->
                showResult(R.string.coin_acceptor_close_shutter_bills_module, getString(R.string.coin_acceptor_done)));
    }

    public void openOperationUnitDoorRequest() {
        send(CoinAcceptor.TYPE_OPEN_DOOR, 0, answer ->
                showResult(R.string.coin_accpetor_operation_unit_door, getString(R.string.coin_acceptor_done)));
    }

    public void collectVerificationRequest() {
        // Shows both the amount and the number of items from the answer.
        send(CoinAcceptor.TYPE_COLLECT_VERIFICATION, 0, answer ->
                showResult(R.string.coin_acceptor_collect_verification, getString(R.string.coin_acceptor_collect_box, formatAmount(answer.getLong("amount")), answer.getInt("quantity"))));
    }

    /**
     * Lists the denominations that can be switched (enabled ones to disable, or disabled ones to
     * enable) and sends the choice to the machine.
     */
    private void chooseDenomination(boolean disable) {
        // The current stacker states come from a counting request first.
        send(CoinAcceptor.TYPE_COUNTING, 0, answer -> {
            List<Stacker> choices = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (Stacker stacker : Stacker.fromJSON(answer.getJSONArray("stackers"))) {
                // A stacker is offered when its enabled state equals disable: enabled ones when
                // disabling, disabled ones when enabling. choices and labels grow together, so a
                // list position maps to the same stacker.
                if (stacker.isEnabled() == disable) {
                    choices.add(stacker);
                    labels.add(formatAmount(stacker.getValue()));
                }
            }
            int title = disable ? R.string.coin_acceptor_disable_denomination : R.string.coin_acceptor_activate_denomination;
            if (choices.isEmpty()) {
                showResult(title, getString(R.string.coin_acceptor_no_denomination));
                return;
            }
            ListView listView = new ListView(requireActivity());
            listView.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, labels));
            MyDialog dialog = new MyDialog(requireActivity(), listView, R.string.ok, R.string.back, 0, Gravity.CENTER);
            dialog.setTitle(title);
            // Only the back button stays, because tapping a row is the choice.
            dialog.setPositiveVisibility(View.GONE);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                int value = choices.get(position).getValue();
                // The chosen stacker value goes as the amount of a second send, which has its own
                // progress dialog and status check.
                send(disable ? CoinAcceptor.TYPE_DISABLE_DENOMINATION : CoinAcceptor.TYPE_ENABLE_DENOMINATION, value, done ->
                        showResult(title, getString(R.string.coin_acceptor_done)));
            });
            dialog.show();
        });
    }

    /**
     * Sends one request to the machine behind a progress dialog; a refusal or an unreachable
     * machine is shown as an alert.
     */
    private void send(String type, int amount, OnAnswer onAnswer) {
        CoinAcceptor coinAcceptor = MyApplication.getInstance().getCoinAcceptor(requireActivity());
        // With no coin acceptor, nothing is sent and no progress dialog appears.
        if (coinAcceptor == null) {
            Toast.makeText(requireActivity(), R.string.coin_acceptor_not_configured, Toast.LENGTH_LONG).show();
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(requireActivity(), getString(R.string.is_handling));
        progressDialog.show();
        coinAcceptor.request(type, amount, new CoinAcceptor.Reply() {
            @Override
            public void onAnswer(JSONObject answer) {
                progressDialog.dismiss();
                // The dialog closes first in both callbacks; nothing else runs once the fragment
                // is no longer added.
                if (!isAdded())
                    return;
                // Any status other than STATUS_OK shows the machine's message; the OnAnswer lambda
                // runs only on ok.
                if (!CoinAcceptor.STATUS_OK.equals(answer.optString("status"))) {
                    showResult(R.string.coin_acceptor, answer.optString("message"));
                    return;
                }
                try {
                    onAnswer.onOk(answer);
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException", e);
                }
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                if (!isAdded())
                    return;
                // An unreachable machine puts the screen back into the address form.
                setConnected(false);
                showResult(R.string.coin_acceptor, getString(R.string.coin_acceptor_unreachable));
            }
        });
    }

    private void showResult(int title, String message) {
        new MyAlertDialog(title, message, requireActivity(), null).show();
    }

    private String formatAmount(long minorUnits) {
        // Converts minor units with CoinAcceptor.toAmount, rounds them through Tools and appends
        // the merchant currency's symbol.
        return Tools.roundDecimals(requireActivity(), CoinAcceptor.toAmount(minorUnits)) + MerchantAccount.Companion.getInstance().currency.getSymbol();
    }
}
