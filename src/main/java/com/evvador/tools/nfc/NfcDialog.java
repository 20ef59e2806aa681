/*
 * Shows a non-cancelable dialog that reads an NFC card and reports the read string through
 * NfcCallback.onSuccess, or calls onFailed on error, timeout or cancel. onViewCreated picks one of
 * three readers. A network PayBridge bridge is used when its IP address preference is set, the PAX
 * module's NFCFragment on PAX A920, A50 and E devices, and the local NfcFragment otherwise. The
 * two fragment readers are hosted in the fragment_child frame, and every reader path dismisses the
 * dialog before calling back. The block-card button stops the reader and hands over to a
 * ClientNumberManagement dialog that blocks or unblocks a client by phone number.
 */
package com.evvador.tools.nfc;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvador.R;
import com.evvador.activities.BarcodeHandlerInterface;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.clients.Client;
import com.evvador.dialogs.ClientNumberManagement;
import com.evvador.interfaces.asknumberphone.CallbackForAskNumberPhone;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.velrelin.PayBridgeManager;
import com.branono.devicerecognizer.POSDevices;
import com.paxmodule.dialog.fragment.global.NFCFragment;
import com.paxmodule.dialog.interfaces.responses.ResponseToMainDialogGlobal;

import java.util.Objects;

import org.json.JSONException;

public class NfcDialog extends DialogFragment {
    private final String TAG = "NfcDialog";
    private final NfcCallback callback;
    private Button cancel, blockCard;

    /**
     * Host activity, used for preferences, toasts, runOnUiThread and the activity-level fragment
     * manager.
     */
    private final Activity context;

    /**
     * The activity must be both a BarcodeHandlerInterface and a MyAppCompatActivity, otherwise
     * construction throws.
     */
    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public NfcDialog() {
        this.context = null;
        this.callback = null;
    }

    public NfcDialog(Activity context, NfcCallback callback) throws ClassCastException {

        if (!(context instanceof BarcodeHandlerInterface)
                || !(context instanceof MyAppCompatActivity)) {
            throw new ClassCastException();
        }
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeOverlayAppMaterialAlertDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Back presses and outside touches are blocked, so the dialog closes only through
        // dismiss() on one of the reader or button paths below. Each of those paths also decides
        // whether the callback fires.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.nfc_dialog, container, false);
        ImageView imageNFC = rootView.findViewById(R.id.imageview_nfc);
        imageNFC.setColorFilter(getResources().getColor(R.color.colorOnPrimaryContainer));

        cancel = rootView.findViewById(R.id.cancel_button);
        blockCard = rootView.findViewById(R.id.block_card);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Dialog dialog = (Dialog) getDialog();

        Objects.requireNonNull(dialog);
        Window window = dialog.getWindow();

        if (window == null) {
            return;
        }

        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        WindowManager.LayoutParams params = window.getAttributes();

        // Width is a resource percentage of the display width. With width_dialog_percent 80 on a
        // 1080 px wide display, dim is 0.8 and the dialog is 864 px wide; height follows the
        // content.
        float dim = (getResources().getInteger(R.integer.width_dialog_percent)) / (float) 100;
        params.width = (int) (size.x * dim);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.gravity = Gravity.CENTER;

        params.dimAmount = 0.5f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // With CENTER gravity, y shifts the window 5 px vertically from the centred position.
        params.y = 5;
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.callback == null) {
            dismiss();
            return;
        }


        final FrameLayout frameLayout = view.findViewById(R.id.fragment_child);

        Fragment fragment = null;

        // The PayBridge branch is chosen whenever its IP preference is non-empty, whatever the
        // device model. It uses no child fragment, so fragment stays null and nothing is placed in
        // the frame.
        if(!LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, "").isEmpty()) {

            blockCard.setOnClickListener(v -> {
                Debug.d(TAG, "blockCard PROTOCOL_PAYBRIDGE");
                askNumberBlockCard();
            });

            // Cancel dismisses and fails at once without stopping bridgeNFC. The result that
            // arrives later is dropped by the isVisible() checks below.
            cancel.setOnClickListener(v -> {
                Debug.d(TAG, "cancel PROTOCOL_PAYBRIDGE");
                dismiss();
                callback.onFailed();
            });

            PayBridgeManager payBridge = new PayBridgeManager(context);

            Observable.Companion.fromCallable(payBridge::bridgeNFC, response -> {

                //noinspection ConstantConditions
                if (isVisible()) {
                    try {

                        dismiss();

                        // A code of 0 or more counts as success, and the card string is read from
                        // "response". A negative code or a null response fails and shows the
                        // nfc_error_card toast. A missing key throws JSONException, which fails
                        // without a toast.
                        if (response != null && response.getInt("code") >= 0) { // Success
                            String uid = response.getString("response");
                            callback.onSuccess(uid);
                        } else {
                            callback.onFailed();

                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.nfc_error_card), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException");
                        callback.onFailed();
                    }
                }

                return null;
            }, throwable -> {

                Debug.e(TAG, "throwable");

                Debug.e(TAG, "Throwable " + throwable.getMessage());

                // The dismiss, callback.onFailed and the toast are posted to the UI thread.
                context.runOnUiThread(() -> {
                    // Visibility is read before dismiss() changes it, so onFailed fires only if
                    // nothing closed the dialog first. The toast is shown either way.
                    boolean pending = isVisible();
                    dismiss();
                    if (pending) {
                        callback.onFailed();
                    }

                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.nfc_error_card), Toast.LENGTH_LONG).show();
                });

                return null;
            });
        } else if(POSDevices.INSTANCE.isPaxA920() || POSDevices.INSTANCE.isPaxA50() || POSDevices.INSTANCE.isPaxE()) {
            final ResponseToMainDialogGlobal responseToMainDialogGlobal = new ResponseToMainDialogGlobal() {
                @Override
                public void onRead(String response) {
                    if(callback != null) {
                        dismiss();

                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailed() {
                    dismiss();

                    if(callback != null) {
                        callback.onFailed();
                    }
                }
            };

            final NFCFragment nfcFragment = new NFCFragment(context, responseToMainDialogGlobal);
            fragment = nfcFragment;

            cancel.setOnClickListener(v -> {
                Debug.d(TAG, "cancel.setOnClickListener");

                // Cancel goes through the fragment rather than dismissing here, so closing and the
                // callback depend on what the fragment reports back.
                nfcFragment.onCancelButton(null);
            });

            blockCard.setOnClickListener(v -> {

                Debug.d(TAG, "blockCard isPaxA920");

                // The PAX reader stops listening before the hand-over. askNumberBlockCard then
                // dismisses this dialog without calling the NFC callback.
                nfcFragment.onStopNfcListen();

                askNumberBlockCard();
            });
        } else {
            // The local NfcFragment reports success or timeout; a timeout is passed on as
            // onFailed.
            final NfcFragment.ResponseToMainDialog responseToMainDialog = new NfcFragment.ResponseToMainDialog() {
                @Override
                public void onSuccess(String response) {
                    dismiss();

                    callback.onSuccess(response);
                }

                @Override
                public void onTimeout() {
                    dismiss();

                    callback.onFailed();
                }
            };

            final NfcFragment nfcFragment = new NfcFragment(context, responseToMainDialog);
            fragment = nfcFragment;

            cancel.setOnClickListener(v -> {
                Debug.d(TAG, "cancel.setOnClickListener");

                nfcFragment.onCancelButton(null);
            });

            blockCard.setOnClickListener(v -> {
                Debug.d(TAG, "blockCard");

                // Stops the local reader's thread and manager before the phone-number dialog
                // replaces this one.
                nfcFragment.closeThreadAndStopManager();

                askNumberBlockCard();
            });
        }

        // Only the two fragment branches set fragment. Replacing it in the child fragment manager
        // ties the reader's lifecycle to this dialog.
        if (fragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(frameLayout.getId(), fragment);
            ft.commit();
        }
    }

    /**
     * Opens ClientNumberManagement in BLOCK_CARD_WITH_NUMBER mode and closes this dialog, and the
     * NFC callback is never invoked on this path. Only onBlock and onDeblock do work. Both insert
     * the given client through clientHelper on the UI thread and differ only in their toast, so
     * the blocked state stored is whatever the Client object carries.
     */
    private void askNumberBlockCard() {
        Debug.d(TAG, "askNumberBlockCard() is called");

        // This local callback shadows the field of the same name for the rest of the method.
        final CallbackForAskNumberPhone callback = new CallbackForAskNumberPhone() {
            @Override
            public void onGetClient(Client client) {
                Debug.d(TAG, "onGetClient() is called");

            }

            @Override
            public void onCancel() {
                Debug.d(TAG, "onCancel() is called");

            }

            @Override
            public void onTransfer(Client client, Client client1) {
                Debug.d(TAG, "onTransfer() is called");

            }

            @Override
            public void onUpdate(Client client) {
                Debug.d(TAG, "onUpdate() is called");

            }

            @Override
            public void onBlock(Client check) {
                Debug.d(TAG, "onBlock() is called");

                context.runOnUiThread(() -> {

                    Debug.d(TAG, "runOnUiThread() is called");

                    if (MyApplication.getInstance().getDatabase().clientHelper.insert(check)) {
                        Toast.makeText(context, R.string.block_client_with_phone, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.block_client_with_phone_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onDeblock(Client check) {
                Debug.d(TAG, "onDeblock() is called");

                context.runOnUiThread(() -> {

                    Debug.d(TAG, "runOnUiThread() is called");

                    if (MyApplication.getInstance().getDatabase().clientHelper.insert(check)) {
                        Toast.makeText(context, R.string.deblock_client_with_phone, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.deblock_client_with_phone_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        (new ClientNumberManagement(context, ClientNumberManagement.STATE_DIALOG.BLOCK_CARD_WITH_NUMBER, null, callback)).show(((AppCompatActivity) context).getSupportFragmentManager(), "AskPhoneNumber");


        // The phone-number dialog was shown on the activity's fragment manager, not this dialog's
        // child manager, so it stays open after this dismiss().
        dismiss();
    }
}
