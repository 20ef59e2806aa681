package com.evvador.utility;

import android.content.Context;

import com.evvador.datas.logs.UserLog;

/**
 * The operator logged on this device. With no operator logged, the device is used without
 * operator management and every permission is granted.
 */
public class UserLogManager {

    private UserLog loggedOperator;

    public UserLog getLoggedOperator() {
        return loggedOperator;
    }

    public void setLoggedOperator(Context context, UserLog operator) {
        this.loggedOperator = operator;
    }

    public long getLoggedOperatorID() {
        return loggedOperator == null ? 0 : loggedOperator.getId();
    }

    public String getLoggedOperatorName() {
        return loggedOperator == null ? "" : loggedOperator.getFullName();
    }

    public boolean hasPermission(int permission) {
        return loggedOperator == null || loggedOperator.hasPermission(permission);
    }
}
