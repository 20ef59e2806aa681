package com.evvador.manager;

import android.content.Context;

import com.evvador.datas.Service;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TotalPeriodSync;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

/**
 * The service (till session) currently opened on this device, read from the database so it always
 * follows the openings and closings made elsewhere.
 */
public class ServiceManager {

    public static final String TAG = "ServiceManager";

    private static ServiceManager instance;

    private ServiceManager() {
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null)
            instance = new ServiceManager();
        return instance;
    }

    /**
     * The newest opened service, or null when the till is closed.
     */
    public Service getCurrent() {
        return MyApplication.getInstance().getDatabase().serviceHelper.getLastOpenedService(false);
    }

    public boolean hasServiceOpened() {
        return getCurrent() != null;
    }

    /**
     * After an order was cancelled: the current service is marked to be sent again and the
     * services are sent in the background, so the back office recounts the service's orders.
     */
    public void updateDeletedOrders() {
        Service current = getCurrent();
        if (current == null)
            return;
        MyApplication.getInstance().getDatabase().serviceHelper.insert(current);
        Context context = MyApplication.getInstance();
        new Thread(() -> {
            boolean sent = _TotalPeriodSync.send(context, new MyHttpConnection(context), null);
            Debug.d(TAG, "updateDeletedOrders / sent = " + sent);
        }).start();
    }
}
