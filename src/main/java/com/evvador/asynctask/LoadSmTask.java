/*
 * Reads the sale methods enabled in billing in the background and copies them into a list owned by
 * the caller, so the home screen sees the new content through its own reference to that list.
 */
package com.evvador.asynctask;

import com.evvador.activities.HomeActivity;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.SaleMethod;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.Unit;

/**
 * Refills the home screen's list of sale methods with those enabled in billing, read from the
 * database in the background.
 */
public class LoadSmTask {

    public static final String TAG = "LoadSmTask";

    private final WeakReference<HomeActivity> activity;
    private final List<SaleMethod> saleMethods;

    public LoadSmTask(HomeActivity activity, List<SaleMethod> saleMethods) {
        this.activity = new WeakReference<>(activity);
        this.saleMethods = saleMethods;
    }

    public void execute() {
        Observable.Companion.fromCallable(
                () -> MyApplication.getInstance().getDatabase().saleMethodHelper.getEnabledInBilling(),
                this::onPostExecute,
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    return Unit.INSTANCE;
                });
    }

    private Unit onPostExecute(List<SaleMethod> result) {
        HomeActivity home = activity.get();
        // The list is left unchanged when the home screen is gone or finishing, and also when the
        // background call throws, since the error callback only logs.
        if (home == null || home.isFinishing() || saleMethods == null)
            return Unit.INSTANCE;
        // Clearing first means a null result leaves the list empty rather than holding stale
        // entries.
        saleMethods.clear();
        if (result != null)
            saleMethods.addAll(result);
        Debug.d(TAG, "sale methods = " + saleMethods.size());
        return Unit.INSTANCE;
    }
}
