package com.evvador.manager;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.dialogs.LogDialog;
import com.evvador.utility.MyApplication;

/**
 * Operator login of a screen. When the account has operators, a screen cannot be used without a
 * logged operator: initialize() asks for one. The optional button shows the operator and lets
 * another one log in.
 */
public abstract class LogManager {

    public static final String TAG = "LogManager";

    private final Activity activity;
    private final View logButton;
    private final boolean home;

    /**
     * @param logButton the button showing the operator, or null
     * @param home      the home screen: cancelling the first login is not offered there, while
     *                  another screen closes when its login is cancelled
     */
    public LogManager(Activity activity, View logButton, boolean home) {
        this.activity = activity;
        this.logButton = logButton;
        this.home = home;
    }

    public abstract void onLogged();

    private boolean hasOperators() {
        return !MyApplication.getInstance().getDatabase().logHelper.get().isEmpty();
    }

    public void initialize() {
        updateLogButton();
        if (hasOperators() && MyApplication.getInstance().getUserLogManager().getLoggedOperator() == null)
            logIn(!home);
    }

    public void updateLogButton() {
        if (logButton == null)
            return;
        if (!hasOperators()) {
            logButton.setVisibility(View.GONE);
            return;
        }
        logButton.setVisibility(View.VISIBLE);
        UserLog operator = MyApplication.getInstance().getUserLogManager().getLoggedOperator();
        if (logButton instanceof TextView)
            ((TextView) logButton).setText(operator != null ? operator.getFullName() : activity.getString(R.string.http_log_in));
        logButton.setOnClickListener(v -> logIn(true));
    }

    /**
     * @param cancelable false when an operator must log in (first login, automatic logout): the
     *                   current operator is logged out first
     */
    public void logIn(boolean cancelable) {
        if (activity.isFinishing())
            return;
        if (!cancelable) {
            MyApplication.getInstance().getUserLogManager().setLoggedOperator(activity, null);
            updateLogButton();
        }
        new LogDialog(activity, activity.getString(R.string.http_log_title), cancelable) {
            @Override
            public void onCancel() {
                dismiss();
                if (!home && MyApplication.getInstance().getUserLogManager().getLoggedOperator() == null)
                    activity.finish();
            }

            @Override
            public void onValid(UserLog user) {
                MyApplication.getInstance().getUserLogManager().setLoggedOperator(activity, user);
                updateLogButton();
                onLogged();
            }
        }.show();
    }
}
