/*
 * Sends payment, refund, print and NFC requests as JSON POSTs over HTTPS to a bridge service whose
 * address comes from local preferences. The constructor reads the IP, default empty, and the port,
 * default 7070, once, so preference changes need a new instance. Each bridge method builds a JSON
 * body, posts it through MyHttpConnection to its own path, stores the reply in the shared result
 * field and returns it.
 */
package com.velrelin;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.http.MyHttpConnection;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PayBridgeManager {
    private final String TAG = "PayBridgeManager";
    private final Context activity;
    public static final int TYPE_PAYMENT = 1;
    public static final int TYPE_REFUND = 2;

    private final String ip;
    private final String port;

    /**
     * Holds the last reply from any bridge call and is overwritten by each request; callers may
     * see null, which bridgePay checks for before logging.
     */
    private JSONObject result;

    public PayBridgeManager(Context activity) {
        this.activity = activity;
        this.ip = LocalPreferenceManager.getInstance(activity).getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS,"");
        this.port = LocalPreferenceManager.getInstance(activity).getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_PORT,"7070");
    }

    /**
     * Posts an empty JSON object to /nfc and returns the reply as is.
     */
    public JSONObject bridgeNFC(){
        final JSONObject json = new JSONObject();
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final RequestBody body = RequestBody.create(json.toString(), JSON);
        Debug.d(TAG, "body = " + json);

        MyHttpConnection myHttpConnection = new MyHttpConnection(activity);
        result = myHttpConnection.launchURLRequestUNSAFE("https://" + ip + ":" + port + "/nfc",body, "POST");

        return result;
    }

    public JSONObject bridgePay(PaymentParams params) {
        try {
            final JSONObject json = new JSONObject();

            final int amountInt = Tools.getAmountInt(params.getAmount());
            final int tipsInt = Tools.getAmountInt(params.getTips());

            // Zero or negative amounts are sent as TYPE_REFUND, e.g. 0f gives type 2, while the
            // amount field keeps its sign.
            final int type = params.getAmount() > 0f ? TYPE_PAYMENT : TYPE_REFUND;

            json.put("type", type);
            json.put("amount", amountInt);
            json.put("tip_amount",tipsInt);
            json.put("document",params.getDocument());
            // The store identifier comes from an app integer resource, not from preferences.
            json.put("viva_wallet_store", activity.getResources().getInteger(R.integer.viva_wallet_store));
            json.put("currency_code", MerchantAccount.Companion.getInstance().currency.getCode());

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            final RequestBody body = RequestBody.create(json.toString(), JSON);

            Debug.d(TAG, "body = " + json);

            final MyHttpConnection myHttpConnection = new MyHttpConnection(activity);
            result = myHttpConnection.launchURLRequestUNSAFE("https://" + ip + ":" + port + "/payment",body, "POST");


            if(result != null) {
                Debug.d(TAG, "result = " + result);
            }
            return result;
        }catch (JSONException j) {
            return null;
        }
    }

    /**
     * Sends the receipt bytes hex-encoded by Tools.bytesToHex under the data key to /print.
     */
    public JSONObject bridgePrint(byte[] ticket){
        try {
            final JSONObject json = new JSONObject();

            final String data = Tools.bytesToHex(ticket);
            json.put("data", data);

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            final RequestBody body = RequestBody.create(json.toString(), JSON);
            Debug.d(TAG, "body = " + json);

            final MyHttpConnection myHttpConnection = new MyHttpConnection(activity);
            result = myHttpConnection.launchURLRequestUNSAFE("https://" + ip + ":" + port + "/print",body, "POST");
            return result;
        }catch (JSONException j) {
            // A failure building the JSON body returns null and leaves result unchanged.
            return null;
        }
    }



}
