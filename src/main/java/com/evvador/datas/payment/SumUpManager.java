package com.evvador.datas.payment;

import android.app.Activity;

import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.models.TransactionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a SumUp transaction into the JSON kept as the comment of its movement and receipt.
 */
public class SumUpManager {

    public SumUpManager(Activity activity) {
        SumUpAPI.init(activity);
    }

    /**
     * The transaction's code, amounts (the amount includes the tip), card and the merchant it was
     * made for; a field that cannot be written is left out.
     */
    public JSONObject toJSON(TransactionInfo transaction) {
        JSONObject json = new JSONObject();
        try {
            json.put("transaction_code", transaction.getTransactionCode());
            json.put("foreign_transaction_id", transaction.getForeignTransactionId());
            json.put("amount", transaction.getAmount());
            json.put("tip_amount", transaction.getTipAmount());
            json.put("currency", transaction.getCurrency());
            json.put("status", transaction.getStatus());
            json.put("payment_type", transaction.getPaymentType());
            json.put("card_type", transaction.getCardType());
            json.put("card_last_4_digits", transaction.getCardLast4Digits());
            json.put("merchant_code", SumUpAPI.getMerchantCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
