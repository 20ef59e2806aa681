package com.evvador.dialogs;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.utility.Debug;

/**
 * Presents an option the account does not have yet: what it brings and, when the reseller gave
 * one, the support phone number to ask for it.
 */
public class TypeFormDialog extends MyAlertDialog {
    public static final String TAG = "TypeFormDialog";

    public enum TypeFormEnum {
        webshop(R.string.typeform_webshop_title, R.string.typeform_webshop_message);

        private final int title;
        private final int message;

        TypeFormEnum(int title, int message) {
            this.title = title;
            this.message = message;
        }
    }

    public TypeFormDialog(Context context, TypeFormEnum typeForm) {
        super(context.getString(typeForm.title), context.getString(typeForm.message), context, null, true);

        // The account may not be loaded yet, before the first synchronization.
        try {
            String phone = MerchantAccount.Companion.getInstance().getResaler().getSupportPhone();
            if (!phone.isEmpty())
                setSubTitle(context.getString(R.string.typeform_contact, phone));
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }
}
