/*
 * Shows payment terminals (TPE objects) as RecyclerView rows, each with a name, a description, a
 * round icon, an activation switch and a settings button. Binding reads the shared
 * activatePaymentTerminal flag from LocalPreferenceManager into the switch, and toggling writes it
 * back. The settings button passes the terminal's id, a CreditCardType, to setOnClickListener,
 * which opens the configuration dialog for that terminal type. Those dialogs save their fields to
 * the same preference store. Three of them also set activatePaymentTerminal, so the switch shows
 * that change the next time the row is bound.
 */
package com.evvador.adapter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.torterio.dialog.DialogParameters;
import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.dialogs.FullePaybridgeDialog;
import com.evvador.dialogs.ImageViewDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.PromptDoubleDialog;
import com.evvador.dialogs.SumUpDialog;
import com.evvador.fragments.devices.EditPaymentTerminalFragment;
import com.evvador.interfaces.Connections;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.TPE;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.izettle.dialog.DialogIZettleParameters;
import com.pax.SmileAndPayPaymentManager;
import com.lornerex.dialog.DialogParametersInterface;
import com.lornerex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.Locale;

public class TPERecyclerAdapter extends RecyclerView.Adapter<TPERecyclerAdapter.ViewHolder> {

    public static String TAG = "PrinterRecyclerAdapter";

    /**
     * Hosting fragment: it supplies the Activity and Context used for preferences, Toasts, Glide
     * and dialogs, and it provides the Ingenico dialog.
     */
    protected final EditPaymentTerminalFragment activity;

    /**
     * The list is kept by reference, so the caller's later changes to it appear only once the
     * adapter is notified.
     */
    public TPERecyclerAdapter(EditPaymentTerminalFragment activity, ArrayList<TPE> printers){
        this.tpes = printers;
        this.activity = activity;
    }

    @NonNull
    public TPERecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is passed so the row gets its layout params, but attachToRoot is false
        // because RecyclerView attaches the row itself.
        View rowView = inflater.inflate(R.layout.tpe_adapter, parent, false);
        return new TPERecyclerAdapter.ViewHolder(rowView);
    }

    public int getItemCount() {
        return tpes.size();
    }

    public void onBindViewHolder(@NonNull TPERecyclerAdapter.ViewHolder holder, int position){
        bindView(holder, position);
    }

    /**
     * Adapter positions index straight into this list; getItemCount and bindView both read it.
     */
    protected final ArrayList<TPE> tpes;

    /**
     * Looks up the row's views once per holder, so each bind only fills them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialSwitch activateTpe;
        TextView tpeName, TPEDescription;
        ImageView tpeIcon;
        MaterialButton tpeButton;

        ViewHolder(View v) {
            super(v);
            this.activateTpe = v.findViewById(R.id.activate_device);
            this.tpeName = v.findViewById(R.id.TPEName);
            this.TPEDescription = v.findViewById(R.id.TPEDescription);
            this.tpeIcon = v.findViewById(R.id.TPEIcon);
            this.tpeButton = v.findViewById(R.id.TPEButton);

        }
    }

    /**
     * Fills one row completely; the switch listener also calls it to redraw the same holder after
     * a toggle.
     */
    public void bindView(TPERecyclerAdapter.ViewHolder holder, int position){
        TPE tpe = tpes.get(position);


        // Only terminals in use show the switch. Its state is one global flag, true when nothing
        // is stored yet, so every visible switch shows the same value.
        if (tpe.isUsed()) {
            holder.activateTpe.setVisibility(View.VISIBLE);
            holder.activateTpe.setChecked(LocalPreferenceManager.getInstance(activity.getActivity()).getBoolean(LocalPreferenceConstant.activatePaymentTerminal, true));
        } else {
            holder.activateTpe.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind and captures this holder and position. A toggle
        // saves the flag, rebinds the row so the switch re-reads what was just stored, then shows
        // a Toast for the new state.
        holder.activateTpe.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Debug.d(TAG, "onCheckedChanged() is called / isChecked = " + isChecked);
            LocalPreferenceManager.getInstance(activity.getActivity()).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, isChecked);

            bindView(holder, position);
            if (isChecked)
                Toast.makeText(activity.getActivity(), activity.getString(R.string.terminal_link_activated), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity.getActivity(), activity.getString(R.string.terminal_link_stopped), Toast.LENGTH_SHORT).show();

        });
        holder.tpeName.setText(tpe.getName().toUpperCase(Locale.getDefault()));
        holder.TPEDescription.setText(tpe.getDescription().toUpperCase(Locale.getDefault()));


        // Glide is tied to the fragment's Activity and loads the icon cropped to a circle, with a
        // crossfade, decoded as ARGB_8888 for full colour.
        Glide.with(activity.getActivity())
                .load(tpe.getIcon())
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .format(DecodeFormat.PREFER_ARGB_8888)
                .into(holder.tpeIcon);

        // The button is visible only for terminals that report settings; a press dispatches on the
        // terminal's id.
        holder.tpeButton.setVisibility(tpe.hasSettings() ? View.VISIBLE : View.GONE);
        holder.tpeButton.setOnClickListener(v -> {

            setOnClickListener(tpe.getId());
        });

        // While CreditCardPaymentManager reports a payment application installed, the switch is
        // disabled so the flag can't be changed from the row.
        if (CreditCardPaymentManager.getInstance().isApplicationPaymentInstalled(activity.getActivity()))
            holder.activateTpe.setEnabled(false);

        // The tag lets code holding only the row view get back its TPE.
        holder.itemView.setTag(tpe);
    }

    /**
     * Opens the settings dialog for one terminal type; a type without a case here does nothing.
     */
    public void setOnClickListener(CreditCardPaymentManager.CreditCardType creditCardPayment) {
        switch (creditCardPayment) {
            case Ingenico_BT:
                // From Android 12 (API S), BLUETOOTH_CONNECT is a runtime permission. When it is
                // missing, this press only asks for it and the dialog is not shown on this path;
                // the result comes back with request code 669.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(this.activity.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        activity.getIngenicoTPEDialog().show();
                    } else {
                        ActivityCompat.requestPermissions(activity.getActivity(),
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                669);
                    }
                } else {
                    activity.getIngenicoTPEDialog().show();
                }
                break;
            case PayBridge:
                new FullePaybridgeDialog(this.activity.getActivity()).show();
                break;
            case Sum_UP:
                new SumUpDialog(this.activity.getActivity()).show();
                break;
            case IZettle:
                // The IZettle dialog is a fragment dialog, so it needs a fragment manager; the
                // cast requires the fragment's context to be an AppCompatActivity.
                new DialogIZettleParameters(this.activity.getActivity()).show(((AppCompatActivity) this.activity.getContext()).getSupportFragmentManager(), "IZettle_DIALOG_PARAMETERS");
                break;
            case VIVA_WALLET:
                new ImageViewDialog(this.activity.getActivity()).show();
                break;
            case Concert_Protocol:
                // On validation the callback stores IP, port and model and sets the activation
                // flag to true.
                DialogParameters.CallbackDialogParameters callbackDialogParameters = new DialogParameters.CallbackDialogParameters() {
                    @Override
                    public void onValid(String ip, String port, String modelTpe) {
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.PROTOCOL_CONCERT_IP_ADDRESS, ip);
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.PROTOCOL_CONCERT_PORT, port);
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.PROTOCOL_CONCERT_MODEL_TPE, modelTpe);
                        LocalPreferenceManager.getInstance(activity.getContext()).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, true);
                    }
                };
                DialogParameters dialogParameters = DialogParameters.newInstance(activity.getActivity(), callbackDialogParameters);
                // The dialog is pre-filled with the current settings; the array is read as [ip,
                // port, model], so it must hold at least three entries.
                String[] ipPort = MyApplication.getInstance().protcolConcertGetIpPort();
                String ip = ipPort[0];
                String port = ipPort[1];
                String modelTpe = ipPort[2];
                dialogParameters.setFieldIp(ip);
                dialogParameters.setFieldPort(port);
                dialogParameters.setModelTpeChoosed(modelTpe);
                // Unlike the IZettle and CCV cases, this one gets the fragment manager from the
                // fragment's Activity cast to MyAppCompatActivity.
                dialogParameters.show(((MyAppCompatActivity) activity.getActivity()).getSupportFragmentManager(), "DialogParameters");
                break;
            case Nepting_SDK_Payment:
                // Pre-fills the prompt with the stored merchant id, or an empty string if none is
                // saved yet.
                String merchantId = LocalPreferenceManager.getInstance(this.activity.getContext()).getString(LocalPreferenceConstant.MERCHANTID, "");
                PromptDialog promptDialog = new PromptDialog(this.activity.getContext(), R.string.merchant_id, merchantId, 1, 0) {
                    @Override
                    public boolean onOkClicked(String input, boolean saveInput) {
                        // On OK a non-cancelable progress dialog is shown. The flag and merchant
                        // id are saved before the Pax manager is destroyed and requested again,
                        // and both connection callbacks dismiss the progress dialog, so it closes
                        // on success and on error.
                        final ProgressDialog progressDialog = new ProgressDialog(activity.getContext(), activity.getContext().getResources().getString(R.string.connecting));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        LocalPreferenceManager.getInstance(activity.getContext()).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, true);
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.MERCHANTID, input);

                        MyApplication.getInstance().destroyPaxE600();
                        MyApplication.getInstance().getManagerPaxE600(new Connections() {
                            @Override
                            public void onSuccessConnection() {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onErrorConnection() {
                                progressDialog.dismiss();
                            }
                        });
                        return true;
                    }
                };
                // The subtitle shows the Nepting web URL taken from the account's URLs.
                promptDialog.setSubTitle(MyApplication.getInstance().getUrlFromCompte().getNepWebUrl());
                promptDialog.show();

                break;
            case CCV_Protocol:
                // CCV settings are stored as one string; PreferencesManager is built from it, or
                // from an empty string when nothing is saved.
                String ccvPreferencesS = LocalPreferenceManager.getInstance(activity.getActivity()).getString(LocalPreferenceConstant.PROTOCOL_CCV_PREFERENCES, "");
                PreferencesManager preferencesManager = new PreferencesManager(ccvPreferencesS);

                DialogParametersInterface dialogParametersInterface = new DialogParametersInterface() {
                    @Override
                    public void onValid(String s) {
                        // Activation follows the returned settings: an empty string clears the
                        // flag, and any other value sets it.
                        LocalPreferenceManager.getInstance(activity.getContext()).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, !s.isEmpty());
                        LocalPreferenceManager.getInstance(activity.getActivity()).putString(LocalPreferenceConstant.PROTOCOL_CCV_PREFERENCES, s);
                    }

                    @Override
                    public void toPrint(String merchantTicket, String customerTicket, String endOfDayTicket) {
                        if (merchantTicket != null && !merchantTicket.isEmpty())
                            MyApplication.getInstance().getPrintService().launchCBReceipt(merchantTicket);

                        if (customerTicket != null && !customerTicket.isEmpty())
                            MyApplication.getInstance().getPrintService().launchCBReceipt(customerTicket);

                        if (endOfDayTicket != null && !endOfDayTicket.isEmpty())
                            MyApplication.getInstance().getPrintService().launchCBReceipt(endOfDayTicket);

                    }
                };
                com.lornerex.dialog.DialogParameters dialogParametersCcv = new com.lornerex.dialog.DialogParameters(this.activity.getActivity(), preferencesManager, dialogParametersInterface);

                dialogParametersCcv.show(((AppCompatActivity) this.activity.getContext()).getSupportFragmentManager(), "CCV_DIALOG_PARAMETERS");
                break;
            case Smile_And_Payment:
                // Both fields are pre-filled with the stored store and cashier ids, empty when
                // unset.
                String smileAndPayStoreId = LocalPreferenceManager.getInstance(this.activity.getContext()).getString(LocalPreferenceConstant.SMILE_AND_PAY_STORE_ID, "");
                String smileAndPayCashierId = LocalPreferenceManager.getInstance(this.activity.getContext()).getString(LocalPreferenceConstant.SMILE_AND_PAY_CASHIER_ID, "");
                PromptDoubleDialog promptDoubleDialog = new PromptDoubleDialog(this.activity.getContext(), null, "Identifiant Ilot", "Opérateur", smileAndPayStoreId, smileAndPayCashierId, InputType.TYPE_CLASS_TEXT, 1) {
                    @Override
                    public boolean onOkClicked(String input, String input2) {
                        // New ids are saved and the stored token is emptied before login starts,
                        // so no token from the previous ids is kept.
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.SMILE_AND_PAY_STORE_ID, input);
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.SMILE_AND_PAY_CASHIER_ID, input2);
                        LocalPreferenceManager.getInstance(activity.getContext()).putString(LocalPreferenceConstant.SMILE_AND_PAY_TOKEN, "");

                        // requireActivity throws IllegalStateException if the fragment is no
                        // longer attached.
                        SmileAndPayPaymentManager.Companion.getInstance().login(activity.requireActivity());

                        return true;
                    }
                };
                // Relabels the positive button with the connect string and stacks the buttons
                // vertically before showing.
                promptDoubleDialog.setPositiveButton(R.string.connect, null);
                promptDoubleDialog.setButtonsVertical();
                promptDoubleDialog.show();
                break;
        }
    }
}
