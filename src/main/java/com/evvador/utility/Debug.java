/*
 * Central logging helper. The plain log methods have empty bodies. traceLog writes a tag and
 * message into the app's tracing store as a TRACE_LOG custom event when the activateLogs
 * preference is on, and traceSuperAdmin does the same only for the super-admin operator.
 */
package com.evvador.utility;

import android.content.Context;

import com.evvador.datas.logs.UserLog;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.HashMap;

public final class Debug {

    /**
     * Global switch read elsewhere; when true, MyUSBManager keeps every USB device that has at
     * least one interface.
     */
    public static boolean debug = false;

    public static void text(String className, String text) {
    }

    public static void d(String className, String text) {
    }

    public static void i(String className, String text) {
    }

    public static void e(String className, String text) {
    }

    public static void e(String identifier, String message, Exception e) {
    }


    public static void traceLog(Context ctx, String tag, String message) {
        try {
            // Off by default: nothing is traced unless the activateLogs preference has been set to
            // true. Any Exception, including one from the tracing layer, is swallowed, so a
            // tracing failure does not reach the caller.
            if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.activateLogs, false)) {
                HashMap<String, String> allDatas = new HashMap<>();
                allDatas.put("data_1", tag);
                allDatas.put("data_2", message);
                MyApplication.getInstance().getTracing().addCustomOperation(ctx, CustomEvents.TRACE_LOG, TracingDatabaseManager.getJsonLine(ctx, CustomEvents.TRACE_LOG, allDatas).toString());

            }
        } catch (Exception exception) {

        }
    }


    public static void traceSuperAdmin(Context ctx, String tag, String message) {
        try {
            // Compares the logged operator's ID with the super-admin's ID; any other operator
            // produces no trace.
            if (MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() == UserLog.SUPER_ADMIN_OBJECT.getId())
                traceLog(ctx, tag, message);
        } catch (Exception exception) {

        }
    }


}
