package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;

import com.evvador.R;
import com.evvador.datas.Service;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.HashMap;

/**
 * Opens a new service dated today. Its number follows the last service of the same date, or is 1
 * for the first service of the day. The opening is stored and traced (SERVICE_OPEN, with the
 * date and the number) before onFinish; backing out calls onCancel. The dialog shows itself.
 */
public abstract class ServiceDialog extends MyAlertDialog {
    public static final String TAG = "ServiceDialog";

    private final Activity context;
    private final String date;
    private final int number;

    public ServiceDialog(Activity context) {
        super(context.getString(R.string.open_service), "", context, null, false);
        this.context = context;

        date = Tools.today();
        Service last = MyApplication.getInstance().getDatabase().serviceHelper.getLastOpenedService(false);
        number = last != null && date.equals(last.getDate()) ? last.getNumber() + 1 : 1;

        getTextView().setText(newService(-99).getLabel(context));

        setPositiveButton(R.string.open, null);
        setNegativeButton(R.string.back, null);
        setNegativeVisibility(View.VISIBLE);
        setPositiveListener(v -> open());
        setNegativeListener(v -> {
            dismiss();
            onCancel();
        });

        show();
    }

    private Service newService(long id) {
        return new Service(id, number, date, Tools.now(), "", true, false, 0);
    }

    private void open() {
        long id = MyApplication.getInstance().getDatabase().serviceHelper.insert(newService(-99));
        if (id <= 0) {
            AlertView.showError(R.string.error_open_service, context);
            return;
        }
        Service service = MyApplication.getInstance().getDatabase().serviceHelper.get(id);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("data_1", service.getDate());
        hashMap.put("data_2", String.valueOf(service.getNumber()));
        MyApplication.getInstance().getTracing().addCustomOperation(context, CustomEvents.SERVICE_OPEN,
                TracingDatabaseManager.getJsonLine(context, CustomEvents.SERVICE_OPEN, hashMap).toString());

        dismiss();
        onFinish(service);
    }

    public abstract void onFinish(Service service);

    public abstract void onCancel();
}
