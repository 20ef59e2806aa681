package com.evvador.manager;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.dialogs.LogDialog;
import com.evvador.utility.MyApplication;

/**
 * Runs an action only for an operator holding a permission. When the logged operator lacks it,
 * another operator who holds it may allow this one action by logging in the dialog; the logged
 * operator stays the same.
 */
public class PermissionManager {

    public static final String TAG = "PermissionManager";

    public static void execute(Context context, int permission, Runnable runnable) {
        if (MyApplication.getInstance().getUserLogManager().hasPermission(permission)) {
            runnable.run();
            return;
        }
        if (!(context instanceof Activity)) {
            Toast.makeText(context.getApplicationContext(), R.string.http_permission_denied, Toast.LENGTH_LONG).show();
            return;
        }
        new LogDialog((Activity) context, context.getString(R.string.http_permission_required), permission, true) {
            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onValid(UserLog user) {
                // LogDialog only validates an operator holding the permission.
                runnable.run();
            }
        }.show();
    }
}
