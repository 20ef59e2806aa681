/*
 * Runs the opening and closing of the current service and leaves to subclasses, through onChange,
 * what to do once a service is opened or closed. _execute first forces a synchronization when the
 * last one is seven or more days old, then closes if ServiceManager has a current service and
 * opens otherwise. Closing passes a shared-note check, a permission step, a minimum version check,
 * CheckCashFlowDialog, CloseServiceDialog, an optional ControllerGeho invoice sync and a
 * confirmation before closeService stores the service. For the "basic" licence level, opening and
 * confirmed closing both wait TIMER_BASIC behind the shared progress dialog.
 */
package com.evvador.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.asynctask.EndDayTask;
import com.evvador.datas.Service;
import com.evvador.datas.UpdateLink;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.CheckCashFlowDialog;
import com.evvador.dialogs.CloseServiceDialog;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.ServiceDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;
import com.galvivan.PmsBooking;
import com.galvivan.geho.ControllerGeho;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class ServiceHandler {

    /**
     * Delay in milliseconds, thirty seconds, passed to Handler.postDelayed before opening or
     * closing when the licence level is "basic".
     */
    private static final int TIMER_BASIC = 30000;
    private static final String TAG = "ServiceHandler";
    /**
     * One dialog for the whole handler, shown during each basic-licence wait and dismissed by the
     * delayed runnable just before the delayed step runs.
     */
    private final ProgressDialog progressDialog;

    public ServiceHandler(Context context){
        this.progressDialog = new ProgressDialog(context, context.getString(R.string.please_wait)+"...\n\n"+MerchantAccount.Companion.getInstance().getLicence().getName());
    }
    /**
     * Receives the service returned by ServiceDialog when one is opened, and the closed service
     * once closeService has stored it successfully.
     */
    public abstract void onChange(Service service);

    /**
     * Asks for confirmation and then calls closeService; with endOfDay false it is a plain
     * confirm, with endOfDay true it first checks the configured day-closing hour.
     * automaticMovements may be null and is passed through as is.
     */
    public void confirmCloseService(Activity context, Service serviceToClose, boolean endOfDay, ArrayList<Movement> automaticMovements){
        String date = Tools.millisToString(serviceToClose.getCalendar().getTimeInMillis(), Tools.STRING_FULL_DATE_PATTERN);
        String serviceNumber = String.valueOf(serviceToClose.getNumber());
        if(!endOfDay) {
            ConfirmDialog confirmDialog = new ConfirmDialog(R.string.ok, R.string.action_cancel, context.getString(R.string.close_service, serviceNumber, date), context.getString(R.string.close_service_description), context) {
                @Override
                public void onValid() {
                    // With a "basic" licence the close only happens TIMER_BASIC later; the
                    // progress dialog is shown right after posting and dismissed in the runnable
                    // before closeService.
                    if (MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("basic")) {
                        new Handler().postDelayed(() -> {
                            progressDialog.dismiss();
                            closeService(context, serviceToClose, endOfDay, automaticMovements);
                        }, TIMER_BASIC);
                        progressDialog.show();
                    } else {
                        closeService(context, serviceToClose, endOfDay, automaticMovements);
                    }
                }

                @Override
                public void onCancel() {
                }

            };
            confirmDialog.getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            confirmDialog.show();
        }
        else{
            // check if it's possible to end the day
            try{
                // The limit hour is stored as a string with "0" as default; a value that does not
                // parse lands in the catch below, the check is skipped and the confirmation still
                // appears.
                int limitHour = Integer.parseInt(LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.PREFERENCE_LIMIT_CLOSE_THE_DAY, "0"));
                Calendar calendarLimit = Calendar.getInstance();
                // calendarLimit becomes today at limitHour:00:00.000; Calendar is lenient by
                // default, so a value such as 25 rolls to 01:00 on the next day.
                calendarLimit.set(Calendar.HOUR_OF_DAY, limitHour);
                calendarLimit.set(Calendar.MINUTE, 0);
                calendarLimit.set(Calendar.SECOND, 0);
                calendarLimit.set(Calendar.MILLISECOND, 0);

                // Blocks only when the service is dated today, a limit is set and now is before
                // it. Example: limit 6, service of today, now 04:30 gives a negative compareTo and
                // the alert; at 06:00, or for yesterday's service, closing proceeds.
                if(Tools.millisToString(serviceToClose.getCalendar().getTimeInMillis(), Tools.DATE_PATTERN).equals(Tools.today()) && limitHour > 0 && Calendar.getInstance().compareTo(calendarLimit) < 0) {
                    String message = context.getResources().getString(R.string.error_limit_close_the_day, String.valueOf(limitHour));
                    MyAlertDialog alert = new MyAlertDialog(R.string.impossible_operation, message, context, null);
                    alert.show();
                    return;
                }
            } catch(NumberFormatException e){
                Debug.e("ServiceHandler", "NumberFormatException "+e.getMessage());

            }

            ConfirmDialog confirmDialog = new ConfirmDialog(R.string.ok, R.string.action_cancel, context.getString(R.string.close_day, date), context.getString(R.string.close_day_description), context) {
                @Override
                public void onValid() {
                    if (MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("basic")) {
                        new Handler().postDelayed(() -> {
                            progressDialog.dismiss();
                            closeService(context, serviceToClose, endOfDay, automaticMovements);
                        }, TIMER_BASIC);
                        progressDialog.show();
                    } else {
                        closeService(context, serviceToClose, endOfDay, automaticMovements);
                    }
                }

                @Override
                public void onCancel() {
                }
            };
            confirmDialog.getTextView().setTextColor(ContextCompat.getColor(context, R.color.dark_red));
            confirmDialog.getTextView().setTextSize(30f);
            confirmDialog.getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            confirmDialog.show();
        }
    }

    /**
     * Order matters: automatic movements are stored first, then the service object is marked
     * closed and given its closing date, end-of-day flag and the cash fund read with id -9L, and
     * only then saved.
     */
    private void closeService(Activity context, Service serviceToClose, boolean endOfDay, ArrayList<Movement> automaticMovements) {

        //add automatic movements
        if(automaticMovements != null){
            // Each movement is inserted separately with the fixed arguments -99L and true.
            for(Movement movement: automaticMovements)
                MyApplication.getInstance().getDatabase().paymentHelper.insert(context, -99L, movement, true);
        }

        serviceToClose.setOpened(false);
        serviceToClose.setDateClosed(Tools.now());
        serviceToClose.setEndOfDay(endOfDay);
        serviceToClose.setCashFlowEnd(MyApplication.getInstance().getDatabase().cashFundHelper.get(-9L));

        // update in db
        if(MyApplication.getInstance().getDatabase().serviceHelper.insert(serviceToClose) > 0 && MyApplication.getInstance().getDatabase().serviceCashflowHelper.insert(serviceToClose)>0) {
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.service_closed), Toast.LENGTH_SHORT).show();

            // tracing
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("data_1", serviceToClose.getDate());
            hashMap.put("data_2", String.valueOf(serviceToClose.getNumber()));
            MyApplication.getInstance().getTracing().addCustomOperation(context, CustomEvents.SERVICE_CLOSE, TracingDatabaseManager.getJsonLine(context, CustomEvents.SERVICE_CLOSE, hashMap).toString());
            // callback
            onChange(serviceToClose);
            // synchronize
            new Thread(() -> _TicketSync.send(context, new MyHttpConnection(context), null)).start();
            // By here onChange has run and ticket sync has started on its own thread without
            // waiting; for an end of day the period totals for the service date are closed before
            // EndDayTask starts.
            if (endOfDay){
                MyApplication.getInstance().getDatabase().totalPeriodHelper.closeDay(serviceToClose.getDate());
                // A fresh local dialog handed to EndDayTask; it shadows the field, so the shared
                // waiting dialog is left alone.
                ProgressDialog progressDialog = new ProgressDialog(context, context.getString(R.string.is_handling));
                EndDayTask endDayTask = new EndDayTask(context, progressDialog, serviceToClose.getDate(), false);
                endDayTask.execute();
            }

        }
    }

    /**
     * Refuses to close while the installed version code is below the account's minimum version
     * code, showing an update dialog instead. Any exception in that check is only logged and
     * closing continues with the cash check.
     */
    private void _executeForClose(Activity context) {
        // check if app need to be update
        try {
            if (PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0)) < MerchantAccount.Companion.getInstance().getApp().getMinimumVersionCode()) {
                //app update
                Debug.d(TAG, "APP UPDATE REQUIRED");
                // The dialog's action looks up an UpdateLink and launches it only when one is
                // found.
                MyAlertDialog alertDialog = new MyAlertDialog(context.getString(R.string.available_update), context.getString(R.string.required_update), context, () -> {
                    UpdateLink updateLink = UpdateLink.Companion.getUpdate(context);
                    if(updateLink != null)
                        updateLink.launch(context);
                    return null;
                });
                alertDialog.setPositiveButton(R.string.update_version, null);
                alertDialog.show();
                return;
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception "+e.getMessage());
        }

        // The cash check runs on the service current when the dialog opens; the movements it
        // returns become closeService's automatic movements.
        CheckCashFlowDialog checkCash = new CheckCashFlowDialog(context, ServiceManager.getInstance().getCurrent()) {
            @Override
            public void onValid(ArrayList<Movement> movements) {
                // The current service is read again on validation, and a null one ends the flow
                // without any further dialog.
                Service serviceToClose = ServiceManager.getInstance().getCurrent();
                if (serviceToClose != null){
                    new CloseServiceDialog(context, serviceToClose){
                        @Override
                        public void onCloseService(Service service, boolean endOfDay) {
                            // A non-empty ControllerGeho IP makes closing wait for
                            // synchronisedInvoiceToHotel on the service date; only the
                            // synchronised callback continues to confirmCloseService, while
                            // onError shows the message and the close stops there.
                            if(!ControllerGeho.Companion.getIp(context).isEmpty()) {
                                ControllerGeho.Companion.CallbackRequestGeho callbackRequestGeho = new ControllerGeho.Companion.CallbackRequestGeho() {
                                    @Override
                                    public void onGetHotelInvoicesResponse(List<PmsBooking> response) {

                                    }

                                    @Override
                                    public void onTransferToHotel() {

                                    }

                                    @Override
                                    public void onSynchronisedInvoiceToHotel() {
                                        Toast.makeText(context, R.string.successful_synchronization, Toast.LENGTH_LONG).show();
                                        confirmCloseService(context, service, endOfDay, movements);
                                    }

                                    @Override
                                    public void onError(int messageId, String messageToShow) {
                                        AlertView.showError(messageToShow, context);
                                    }
                                };

                                ControllerGeho controllerGeho = new ControllerGeho(callbackRequestGeho, context);
                                controllerGeho.synchronisedInvoiceToHotel(service.getDate());
                            }
                            else {
                                confirmCloseService(context, service, endOfDay, movements);
                            }

                        }
                    }.show();
                }
            }
        };
        checkCash.show();
    }

    /**
     * Closing is refused while sharedNoteHelper reports an opened shared note; otherwise the close
     * flow runs after PermissionManager.execute with the code 24.
     */
    private void _askForClose (Activity context){
        if(MyApplication.getInstance().getDatabase().sharedNoteHelper.hasOpened()) {
            new MyAlertDialog(R.string.error, R.string.error_used_service, context, null).show();
            return;
        }
        PermissionManager.execute(context, 24, () -> {
            _executeForClose(context);
        });
    }

    /**
     * Builds the ServiceDialog whose onFinish passes the new service to onChange and then runs the
     * optional callback; an exception from the callback is logged and not rethrown.
     */
    private void _executeForOpen (HomeActivity context, Callable<Void> callback){
        ServiceDialog serviceDialog = new ServiceDialog(context){
            @Override
            public void onFinish(Service service) {
                onChange(service);
                if(callback != null){
                    try {
                        callback.call();
                    } catch (Exception e) {
                        Debug.e("ServiceDialog", "Exception", e);
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        };
    }

    /**
     * Same pattern as the close path, with the code 5 given to PermissionManager.execute.
     */
    private void _askForOpen (HomeActivity context, Callable<Void> callback){
        PermissionManager.execute(context, 5, () -> {
                _executeForOpen(context, callback);
        });
    }

    /**
     * Example: a last sync 7 or more days ago calls lSynchronize(false) and returns without
     * opening or closing; at 6 days the open or close path continues.
     */
    public void _execute(HomeActivity context, Callable<Void> callback) {
        long numberDaySync = Tools.diffLastSync(context);
        if(numberDaySync >= 7) {
            context.lSynchronize(false);
            return;
        }
        if (ServiceManager.getInstance().getCurrent() != null) {
            _askForClose(context);
        } else {
            if (MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("basic")) {
                new Handler().postDelayed(() -> {
                    progressDialog.dismiss();
                    _askForOpen(context, callback);
                }, TIMER_BASIC);
                progressDialog.show();
            } else {
                _askForOpen(context, callback);
            }
        }
    }
}
