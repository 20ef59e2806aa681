/*
 * Builds the row of quick-payment buttons on the note-taking screen and runs the one-tap payment
 * flow behind each button. The constructor loads the stored payment means and puts the static ones
 * in front of them. init() binds a note and creates one button per payment mean, in the same
 * order; each click checks stock, may show the fidelity popup, then calls cash(). cash() branches
 * on the payment mean id to a PMS transfer, the client account check, the coin acceptor, a payment
 * dialog or the card payment manager, and its successful paths usually end in finish(), which sets
 * the note level and saves the note. The isCashing flag keeps a second payment from starting while
 * one is running, and the cancel, error and hand-back paths clear it.
 */
package com.evvador.manager;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.asynctask.CheckClientAccountTask;
import com.evvador.asynctask.CheckStockTask;
import com.evvador.asynctask.multipos.InsertNoteTask;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.country.Country;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.datas.payment.PaymentMeanIcon;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.FidelityPopupClickListener;
import com.evvador.utility.ItemFilledButton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.PaymentParams;
import com.velrelin.PaymentResult;
import com.velrelin.RunnableArg;
import com.solvovex.CoinAcceptor;
import com.solvovex.payment.CoinAcceptorInterface;
import com.solvovex.payment.PaymentCoinAcceptorManager;
import com.solvovex.utility.CoinAcceptorTypeConstant;
import com.galvivan.PmsConfigurationManager;

import java.util.ArrayList;
import java.util.List;

public class FavoritePaymentMeanManager {
    public static final String TAG = "FavoritePaymentMeanManager";

    private final TakeNoteActivity activity;
    /**
     * Holds the static payment means first and then the stored ones. An index here matches the
     * same index in paymentsMeanViews.
     */
    private final List<PaymentMean> paymentsMeans;
    /**
     * Holds one button per entry of paymentsMeans, at the same index. It is rebuilt by each init()
     * call and stays null until init() runs, so notifyDataChanged() needs init() to run first.
     */
    private List<ItemFilledButton> paymentsMeanViews;
    /**
     * Holds the button built for id -49, so setPmsButton() can relabel it later. It stays null
     * when the loaded list has no such payment mean.
     */
    private ItemFilledButton pmsButton;

    /**
     * finish(true) sets this from the last payment's mean and the autoCashDrawer preference. The
     * over-payment dialogs clear it before they call finish(false), which leaves it untouched.
     */
    public boolean cashDrawer = false;
    /**
     * This is the note bound by init(). Every payment path reads it and adds movements to its
     * payments.
     */
    private NoteTicket myNote;
    /**
     * cash() sets this to the amount still due. The -46 change path overwrites it with the change
     * amount.
     */
    private float toCash;
    private boolean isCashing;

    // false after a coin acceptor error, so that cash() falls back to the regular payment flow
    private boolean isCoinAcceptorCalledCashMethod = true;

    /**
     * The helper list is changed in place: addAll at index 0 puts the static means ahead of it.
     * For example, stored [A, B] and static [S1, S2] give [S1, S2, A, B].
     */
    public FavoritePaymentMeanManager(TakeNoteActivity activity) {
        this.activity = activity;

        this.paymentsMeans = MyApplication.getInstance().getDatabase().paymentMeanHelper.get(true);

        this.paymentsMeans.addAll(0, MovementConstant.getStatic(activity.getContext(), true, true, true, true));
    }

    public boolean isCashing() {
        return isCashing;
    }

    /**
     * Only buttons whose payment mean has a conversion other than 1 are relabelled, as the name
     * followed by the note total divided by the conversion, rounded to 2 decimals. For example, a
     * total of 20 with a conversion of 4 shows "Name / 5". The other buttons keep their label.
     */
    public void notifyDataChanged() {
        for (int i = 0; i < paymentsMeans.size(); i++) {
            PaymentMean paymentMean = paymentsMeans.get(i);

            if (paymentMean.getConversion() != 1) {
                paymentsMeanViews.get(i).getBtnView().setText(String.format("%s / %s", paymentMean.getName(), Tools.round(myNote.getDynamicTotalTTC() / paymentMean.getConversion(), 2)));
            }
        }

    }

    /**
     * The button turns dark red in two cases: for -9 when the coin acceptor is activated but has
     * no device, is marked offline in the preferences, or reports itself offline; and for -18 when
     * the concert protocol is on but the payment terminal preference is off. In both cases only
     * the colour changes, because init() still attaches the click listener. Id -49 gets the hotel
     * icon and is kept in pmsButton. Every other id gets the default colour.
     */
    private ItemFilledButton getLayoutForButton(PaymentMean paymentMean) {
        ItemFilledButton itemFilledButton;
        if (paymentMean.getId() == -9 &&
                MyApplication.getInstance().isCoinAcceptorActivated(activity) &&
                        (MyApplication.getInstance().getCoinAcceptor(activity) == null
                                || !LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE,false)
                                || !MyApplication.getInstance().getCoinAcceptor(activity).coinAcceptorIsOnline())) {

            itemFilledButton = new ItemFilledButton(activity,
                    paymentMean.getName(),
                    PaymentMeanIcon.INSTANCE.getIconForName(paymentMean),
                    activity.getResources().getColor(R.color.dark_red),
                    null);
        } else if (paymentMean.getId() == -18 &&
                MyApplication.getInstance().isProtocolConcertActivated() &&
                        !LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.activatePaymentTerminal,false)) {
            itemFilledButton = new ItemFilledButton(activity,
                    paymentMean.getName(),
                    PaymentMeanIcon.INSTANCE.getIconForName(paymentMean),
                    activity.getResources().getColor(R.color.dark_red),
                    null);
        } else if (paymentMean.getId() == -49) {
            itemFilledButton = new ItemFilledButton(activity, paymentMean.getName(), MyIcons.Companion.getHotel().getIconRes(), activity.getResources().getColor(R.color.custom_pms_transfer_button_background_color), null);
            pmsButton = itemFilledButton;
        } else {
            itemFilledButton = new ItemFilledButton(activity, paymentMean.getName(), PaymentMeanIcon.INSTANCE.getIconForName(paymentMean), activity.getResources().getColor(R.color.custom_favorite_payment_mean_button_background_color), null);
        }

        itemFilledButton.getBtnView().setText(paymentMean.getName());

        return itemFilledButton;
    }

    /**
     * This must run before cash(), setPmsButton() and notifyDataChanged(), since they all use
     * myNote. It also resets isCashing, so a new note always starts unlocked.
     */
    public void init(NoteTicket noteTicket) {
        this.myNote = noteTicket;
        isCashing = false;

        paymentsMeanViews = new ArrayList<ItemFilledButton>();

        LinearLayout cLayoutPaymentMean = ((LinearLayout) activity.getContext().findViewById(R.id.layout_pm));

        // Without the layout_pm container, no buttons are built. myNote is still bound and
        // paymentsMeanViews stays empty.
        if (cLayoutPaymentMean == null) {
            return;
        }
        cLayoutPaymentMean.setVisibility(View.VISIBLE);

        View v = View.inflate(activity.getContext(), R.layout.horizontal_scrollview, null);
        LinearLayout scrollview = v.findViewById(R.id.scrollViewLayout);

        for (int i = 0; i < paymentsMeans.size(); i++) {
            PaymentMean paymentMean = paymentsMeans.get(i);
            // Because buttons are added in list order, button i always belongs to
            // paymentsMeans.get(i).
            ItemFilledButton layoutButton = getLayoutForButton(paymentMean);

            paymentsMeanViews.add(layoutButton);
            scrollview.addView(layoutButton.getRootView());

            layoutButton.getBtnView().setOnClickListener(null);
            layoutButton.getBtnView().setOnClickListener((View v1) -> {
                        Tools.blockButton(layoutButton.getBtnView());


                        // The payment starts only from onSuccess of the stock check. When the note
                        // asks for the fidelity popup, cash() runs after the popup finishes and
                        // the detail list has refreshed. Button taps always pass checkWarning as
                        // true.
                        new CheckStockTask(FavoritePaymentMeanManager.this.activity, noteTicket) {
                            @Override
                            public void onSuccess() {
                                if (noteTicket.displayFidelityPopUp()) {
                                    new FidelityPopupClickListener(FavoritePaymentMeanManager.this.activity, noteTicket) {
                                        @Override
                                        public void onFinished() {
                                            FavoritePaymentMeanManager.this.activity.getNoteDetailAdapter().notifyDataChanged();
                                            cash(paymentMean, true);
                                        }
                                    }.execute();

                                } else {
                                    cash(paymentMean, true);
                                }

                            }

                        }.execute();


                    }
            );
        }


        // On 720p landscape, the row goes into the action bar as its custom view. Otherwise it
        // replaces whatever layout_pm contained.
        if (OrientationManager.isLandscape720p(activity)) {
            activity.getContext().getSupportActionBar().setCustomView(v);
            // show home, home as up, title and custom view
            activity.getContext().getSupportActionBar().setDisplayOptions(30);

        } else {
            cLayoutPaymentMean.removeAllViews();
            cLayoutPaymentMean.addView(v);
        }


    }



    /**
     * This has no effect when no -49 button was built. With a linked booking, the label becomes
     * "room / client"; without one, it returns to the default transfer text.
     */
    public void setPmsButton() {
        if (this.pmsButton != null) {

            if (myNote.getPmsBooking() != null) {
                this.pmsButton.getBtnView().setText(String.format("%s / %s", myNote.getPmsBooking().getRoom(), myNote.getPmsBooking().getClient()));
            } else {
                this.pmsButton.getBtnView().setText(R.string.payment_transfer_pms);
            }

        }
    }


    /**
     * called by the pm button click listener
     * @param ic payment mean
     */
    public void cash(final PaymentMean ic, boolean checkWarning) {
        // Nothing happens when the activity's validity check fails.
        if (!activity.checkValidity()) {
            return;
        }
        Debug.d(TAG, "cash() is called");
        Debug.d(TAG, ic.getName());
        // A note that already holds payments skips the quick flow and goes to the activity's full
        // cash screen.
        if (myNote.getPayments().getTotal() != 0) { // Escape if user already cash once
            activity.cash(null);
            return;
        }


        // isCashing is cleared at once because the PMS flow runs through its own callbacks. The
        // transfer is asked for only after a customer has been associated.
        if (ic.getId() == -49) {
            isCashing = false; // the process is not terminated, but we can cash one more time, the method is called by the button
            new PmsConfigurationManager(activity, myNote) {
                @Override
                public void onPmsCustomerAssociated() {
                    FavoritePaymentMeanManager.this.activity.setUpClient();
                    // transfer only once a booking is linked and the order is not empty
                    if (FavoritePaymentMeanManager.this.myNote.getPmsBooking() != null && !FavoritePaymentMeanManager.this.myNote.getDetails().isEmpty()) {
                        // launch transfer task
                        askForTransferNote();
                    }
                }
            }.getPointOfSaleConfiguration();

        } else if (ic.getId() == -30) {
            // nothing to do for this payment mean

        } else {
            // With an empty order, no movement is recorded. The drawer can still be opened by hand
            // if the mean can trigger it and the enableCashDrawer preference is on.
            if (myNote.getDetails().isEmpty()) {
                Toast.makeText(activity.getApplicationContext(), R.string.empty_order, Toast.LENGTH_LONG).show();
                if (ic.canTriggerCashDrawer() && LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.enableCashDrawer, false)) {
                    PermissionManager.execute(activity, 33, () ->
                            MyApplication.getInstance().getPrintService().cashDrawerManual()
                    );
                }

                return;
            }

            // This guard stops a second tap from starting another payment while one is running.
            // Each branch below must clear it when control goes back to the user.
            if (isCashing) {
                return;
            }
            isCashing = true;
            toCash = myNote.getDynamicTotalTTC() - myNote.getPayments().getTotal();

            // The field is set back to true once read, so an error only bypasses the coin acceptor
            // for this call. This local keeps the value that was in force when this call started.
            boolean isCoinAcceptorCalledCashMethod = this.isCoinAcceptorCalledCashMethod;
            this.isCoinAcceptorCalledCashMethod = true;


            /*
             * the payment dialog is opened first when the CHANGE_ON_FAST_CASH pref is enabled,
             * except for the payment means -15 (client account), -49 (pms transfer), -20 and -39;
             * outside France, a card payment with the cashback pref enabled always opens it
             */
            boolean warning = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.CHANGE_ON_FAST_CASH, false) &&
                    (ic.getId() != -15 && ic.getId() != -49 && ic.getId() != -20 && ic.getId() != -39);
            /* if change needed (cashback pref enable + card payment) */
            if (!Country.Companion.isFranceAndDomTom() && LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.PREFERENCE_ENABLE_CASHBACK, false) && PaymentMean.isCardPayment(ic.getId())) {
                // The cashback case forces the dialog even at a zero amount. Otherwise a zero
                // amount closes the note straight away, with no movement added.
                warning = true;
            } else if (toCash == 0) {
                finish(true);
                return;
            }
            // check if change on fast cash = enable then open dialog
            if (warning) {
                // The coin acceptor is used here only if the field was still true when this call
                // began. After a device error, the same mean falls through to the dialog.
                if (isCoinAcceptorCalledCashMethod && ic.getId() == -9 && MyApplication.getInstance().getCoinAcceptor(activity) != null) { // coin acceptor
                    payedWithCoinAcceptor(activity, ic, toCash);
                }else{ // payment mean dialog
                    // The dialog opens pre-filled with one movement for the whole remaining
                    // amount.
                    new PaymentMeanDialog(activity.getContext(),
                            myNote.getIdNote(),
                            myNote.getClient(),
                            new Movement(1, 1, ic, toCash, Tools.now(), myNote.getService().getDate(), "", MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null),
                            toCash,
                            -1,
                            true) {
                        @Override
                        public void onRemove(int i) {
                            isCashing = false;
                        }

                        @Override
                        public void onValid(final Movement movement, boolean forceCashDrawerOpening) {

                            dismiss();

                            // add new payment
                            myNote.getPayments().add(myNote.getIdentification(), 0, movement);


                            final Movement overPm = myNote.getOverPayment(context);
                            if (overPm != null) {
                                if (overPm.getSum() != 0) {

                                    /** here, i need to check if we dont pay by cash with cash Fund enable and we give change do not allow generate movement if we don't have enough
                                     * cash in our cash drawer */
                                    boolean insufficientCashFlow = false;
                                    // The cash fund check applies only to over-payment means -10
                                    // and -46, and only while the cash fund is enabled. For
                                    // example, a fund of 10 and an over-payment of -15 give -5,
                                    // which is blocked; a fund of 20 gives 5, which is allowed.
                                    if (overPm.getPaymentMean().getId() == -10 || overPm.getPaymentMean().getId() == -46) {
                                        if (CashFundHelper.isEnable(FavoritePaymentMeanManager.this.activity)) {
                                            double cashFundTotal = MyApplication.getInstance().getDatabase().cashFundHelper.get();

                                            /* before add new payment by cash when cashFund is enable, need to verify if amount change do not make cashFund negative */
                                            if (cashFundTotal + overPm.getSum() < 0) {
                                                insufficientCashFlow = true;
                                            }
                                        }
                                    }
                                    if (!insufficientCashFlow) {

                                        // The change movement is recorded before its dialog shows.
                                        // On confirm, the note finishes without the automatic
                                        // drawer, except for -46 when the coin acceptor is
                                        // activated: then the device opens to pay out the change.
                                        myNote.getPayments().add(myNote.getIdentification(), 0, overPm);
                                        new OverPaymentDialog(FavoritePaymentMeanManager.this.activity.getContext(), overPm, true) {
                                            @Override
                                            public void onValid() {
                                                cashDrawer = false;
                                                dismiss();

                                                // change given through the coin acceptor: open it for the change amount
                                                if (overPm.getPaymentMean().getId() == -46 ) {
                                                    toCash = overPm.getSum();
                                                    if (MyApplication.getInstance().isCoinAcceptorActivated(activity)){
                                                        payedWithCoinAcceptor(activity, overPm.getPaymentMean(), overPm.getSum());
                                                        return;
                                                    }
                                                }

                                                finish(false);
                                            }
                                        }.show();
                                    } else { // No Cash Flow

                                        myNote.getPayments().remove(movement);
                                        dismiss();
                                        AlertView.showAlert(null, FavoritePaymentMeanManager.this.activity.getString(R.string.alert_no_cashflow), FavoritePaymentMeanManager.this.activity, null);
                                        isCashing = false;
                                    }

                                } else {
                                    // An over-payment of zero means an exact payment, so the note
                                    // finishes and the drawer may open.
                                    finish(true);
                                }
                            } else {
                                // When the note reports no over-payment movement, settling the
                                // rest is handed to the activity's cash screen.
                                FavoritePaymentMeanManager.this.activity.cash(null);
                            }
                        }
                    }.show();
                }


            } else {
                /** ask for choose client to use pay with client account */
                if (myNote.getClient() == null && ic.getId() == -15) {

                    isCashing = false; // the method has to be called one more time, by the callback of _launchChooseClient method

                    // The callback reruns cash() with checkWarning false once a client has been
                    // picked.
                    activity.setClientCallable(() -> cash(ic, false));

                    activity._launchChooseClient();

                    return;
                }

                if (ic.getId() == -15) { // pay by client account
                    if (myNote.getClient() == null) return;

                    // The account check replies through its callbacks, and each one releases the
                    // guard. A positive creditAmount is recorded as a client-account movement
                    // through addPayment(), which finishes with the drawer check. Zero or less
                    // finishes without it.
                    new CheckClientAccountTask(activity, myNote.getPayments(), myNote.getClient(), toCash, myNote.getDetails()) {
                        @Override
                        public void onSuccess(float creditAmount) {
                            isCashing = false;
                            Debug.d(TAG, "onSuccess creditAmount = " + creditAmount);
                            FavoritePaymentMeanManager.this.activity.getNoteDetailAdapter().notifyDataChanged();
                            if (creditAmount > 0) { // Client credit insufficient
                                addPayment(MovementConstant.getClientAccount(FavoritePaymentMeanManager.this.activity), creditAmount);
                            } else { // Client credit enough
                                finish(false);
                            }
                        }

                        @Override
                        public void onSoldOut() {
                            isCashing = false;
                        }

                        @Override
                        public void onError() {
                            isCashing = false;
                        }
                    }.execute();
                } else { // end credit client account

                    // A -20 tap from the button row stops here. Only a call with checkWarning
                    // false goes on to payment.
                    if (checkWarning && ic.getId() == -20) {
                        isCashing = false;
                        return;
                    }

                    // pay by coin acceptor
                    if (isCoinAcceptorCalledCashMethod && ic.getId() == -9 && MyApplication.getInstance().isCoinAcceptorActivated(activity)) { // coin acceptor

                        // A negative amount is a payout. It goes through PermissionManager with
                        // its own code, while a positive amount opens the coin acceptor directly.
                        if (toCash < 0) {
                            PermissionManager.execute(activity, 26, () ->
                                    payedWithCoinAcceptor(activity, ic, toCash)
                            );
                        } else {
                            payedWithCoinAcceptor(activity, ic, toCash);
                        }
                    } else { // pay by CreditCard or classic payment method
                        // The parameters carry the full remaining amount. The client's mail and
                        // mobile are added only when they are set.
                        PaymentParams params = new PaymentParams(ic, toCash, myNote.getIdNote(), myNote.getServiceDate(), myNote.getDate(), myNote.getIdentification(), MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), 0);
                        if (myNote.getClient() != null) {
                            if (myNote.getClient().getMail() != null) {
                                params.setMail(myNote.getClient().getMail());
                            }
                            if (myNote.getClient().getMobile() != null) {
                                params.setPhone(myNote.getClient().getMobile());
                            }
                        }
                        // When execute returns true, the guard is released here and the outcome
                        // arrives through the callbacks. When it returns false, the whole amount
                        // is recorded at once as a plain movement and the note finishes.
                        if (CreditCardPaymentManager.getInstance().execute(activity, params, new RunnableArg() {
                            @Override
                            public void success(PaymentResult paymentResult) {
                                // Only a result with code 0 adds its movements. For example, with
                                // 30 due, movements totalling 30 finish the note, while 20 leaves
                                // the rest to the activity's cash screen.
                                if (paymentResult != null && paymentResult.getCode() == 0) {
                                    for (Movement movement : paymentResult.getMovements()) {
                                        myNote.getPayments().add(myNote.getIdentification(), 0, movement);
                                    }
                                    if (myNote.getPayments().getTotal() >= toCash) {
                                        finish(true);
                                    } else {
                                        activity.cash(null);
                                    }
                                }
                            }

                            @Override
                            public void cancelled(PaymentResult paymentConstant) {
                                isCashing = false;
                            }

                            @Override
                            public void failed(PaymentResult paymentConstant) {
                                isCashing = false;

                            }
                        })) {
                            isCashing = false;
                        } else {
                            addPayment(ic, toCash);
                        }
                    }
                }
            }
        }
    }

    /**
     * This builds the same movement shape as the dialog path, so each quick payment is stored
     * alike, then always finishes with the drawer check.
     */
    private void addPayment(PaymentMean paymentMean, float sum) {
        myNote.getPayments().add(myNote.getIdentification(), 0, new Movement(1, 1, paymentMean, sum, Tools.now(), myNote.getService().getDate(), "", MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null));
        finish(true);
    }

    /**
     * A positive change leaves the note PAYABLE; anything else closes it. The saved note then
     * decides the next screen: CLOSED calls onCallbackFastCash(), and PAYABLE reopens the cash
     * screen. A failed save finishes the activity.
     */
    public void finish(boolean launchCashDrawer) {

        myNote.setLevel(myNote.getChange() > 0 ? NoteTicket.PAYABLE : NoteTicket.CLOSED);

        if (launchCashDrawer) {
            // The flag is reset first, so it becomes true only when the last payment's mean can
            // trigger the drawer and autoCashDrawer is on. With no payments it stays false.
            cashDrawer = false;
            if (!myNote.getPayments().isEmpty()) {
                cashDrawer = myNote.getPayments().get(myNote.getPayments().size() - 1).getPaymentMean().canTriggerCashDrawer() && LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.autoCashDrawer, false);
            }
        }
        activity.setCancellations();

        new InsertNoteTask(activity.getProgressDialog(), true) {
            @Override
            public void onSuccess(NoteTicket insertedNote) {
                // The activity keeps the note as returned by the save, and the level check reads
                // that copy.
                FavoritePaymentMeanManager.this.activity.ticketToEdit = insertedNote;
                if (FavoritePaymentMeanManager.this.activity.ticketToEdit.getLevel() == NoteTicket.CLOSED) {
                    FavoritePaymentMeanManager.this.activity.onCallbackFastCash();
                } else { // Level = PAYABLE
                    FavoritePaymentMeanManager.this.activity.cash(null);
                }
            }

            @Override
            public void onError() {
                FavoritePaymentMeanManager.this.activity.finish();
            }
        }.launch(activity, myNote);
    }

    /**
     * Opens the coin acceptor for the given amount
     *
     * @param toCash to cash after coin acceptor movement
     */
    private void payedWithCoinAcceptor(Activity callerActivity, PaymentMean paymentMean, float toCash) {
        // init movement
        Movement movement = new Movement(
                1,
                1,
                paymentMean,
                toCash,
                Tools.now(),
                myNote.getService().getDate(),
                "",
                MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);

        // Without a device, an error dialog shows, the guard is released and no movement is
        // recorded.
        CoinAcceptor coinAcceptor = MyApplication.getInstance().getCoinAcceptor(activity);

        if (coinAcceptor == null) {
            isCashing = false;
            new MyAlertDialog(R.string.error, R.string.retry, activity, null).show();

            return;
        }

        // The device screen gets the amount and a template movement. Its callbacks decide how the
        // note continues.
        new PaymentCoinAcceptorManager(new CoinAcceptorInterface() {
            @Override
            public void onSuccess(Movement movementCoinAcceptor, boolean moveFromCa, String logFromCa) {
                // The field is set back after success, so the next cash() call may use the device
                // again.
                isCoinAcceptorCalledCashMethod = true;

                // Movements with id -46 are not added here. In the change path, the over-payment
                // movement was already added before the device opened.
                if (movementCoinAcceptor.getPaymentMean().getId() != -46) {
                    myNote.getPayments().add(myNote.getIdentification(), 0, movementCoinAcceptor);
                }

                final Movement overPm = myNote.getOverPayment(activity);
                // This toCash is the parameter, not the field. For a payout, a CashKeeper device
                // whose movement sum is above it (for example, -3 against -5) goes to the cash
                // screen; any other case finishes the note.
                if (toCash < 0) { // toCash is negative: change is given to the client
                    if (coinAcceptor.getTypeCoinAcceptor() == CoinAcceptorTypeConstant.CashKeeper && movementCoinAcceptor.getSum() > toCash) {
                        activity.cash(null);
                    } else {
                        finish(false);
                    }

                } else if ((overPm != null && overPm.getSum() > 0) || movementCoinAcceptor.getSum() > toCash) {

                    // This covers an over-payment, or more money inserted than was due (for
                    // example, 15 inserted against 12). The change is recorded and shown, then the
                    // note finishes without the automatic drawer.
                    myNote.getPayments().add(myNote.getIdentification(), 0, overPm);
                    new OverPaymentDialog(activity.getContext(), overPm, false) {
                        @Override
                        public void onValid() {
                            overPm.setComment("solvovex");
                            cashDrawer = false;
                            dismiss();
                            finish(false);
                        }
                    }.show();
                } else if (movementCoinAcceptor.getSum() == toCash) { // Coin acceptor sum = to pay sum
                    finish(false);
                } else if (movementCoinAcceptor.getSum() < toCash) {

                    // When less was inserted than was due (for example, 8 of 12), the remainder is
                    // settled on the activity's cash screen.
                    activity.cash(null);
                }
            }

            @Override
            public void onError() {
                isCoinAcceptorCalledCashMethod = false;
                cash(movement.getPaymentMean(), false);
            }

            @Override
            public void getCoinsInserted(float sumAccepted, String deviceStatus) {

                // The customer display, when present, shows the running inserted sum and the
                // device status.
                if (activity.getOrderPresentationManager() != null) {
                    activity.getOrderPresentationManager().refreshCashRecycler(activity.getResources().getString(R.string.client_coin_inserted), sumAccepted, deviceStatus);
                }
            }


        }).showCoinAcceptor(activity, toCash, coinAcceptor, movement);


        // The customer display starts at zero while the device screen opens.
        if (activity.getOrderPresentationManager() != null) {
            activity.getOrderPresentationManager().refreshCashRecycler(activity.getResources().getString(R.string.client_coin_inserted), 0, "");

        }

        // The guard is released once the device screen is up, so the device callbacks can call
        // cash() again.
        isCashing = false;
    }

}
