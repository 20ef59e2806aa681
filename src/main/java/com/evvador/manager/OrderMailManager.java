/*
 * Lets the user send one order by e-mail: sendMail opens a PromptDialog for an address, prefilled
 * from the order's client, and its OK handler shows a progress dialog and starts
 * ApiFulleAppsAsyncTask with the request built by ApiFulleApps.postOrderMail for the order id and
 * the typed address. On success, handlePostOrderMail closes that progress dialog through the
 * shared progressDialog field and reports the outcome in a toast.
 */
package com.evvador.manager;

import android.content.Context;
import android.text.InputType;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.Order;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMailManager{
    protected static String TAG = "OrderMailManager";
    private final Context ctx;
    private final Order current;
    private ProgressDialog progressDialog;

    public OrderMailManager(Context ctx, Order current){
        Debug.d(TAG , "OrderMailManager is called");
        this.ctx = ctx;
        this.current = current;
    }


    public void sendMail() {
        Debug.d(TAG , "sendMail() is called");
        // Null leaves the prompt empty; it is chosen when the order has no client or the client's
        // mail is an empty string.
        String mail = current.getClient() != null && !current.getClient().getMail().isEmpty() ? current.getClient().getMail() : null;
        PromptDialog promptDialog = new PromptDialog(ctx, R.string.send_by_mail, mail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0){

            @Override
            public boolean onOkClicked(String input, boolean bool) {
                Debug.d("MyDialog", "onOkClicked is called");
                Debug.d("MyDialog", "mail = " + input);

                // Kept in the field rather than a local so handlePostOrderMail, run later from the
                // task's success callback, can dismiss it.
                progressDialog = new ProgressDialog(ctx, ctx.getString(R.string.is_handling));
                progressDialog.show();

                try {
                    new ApiFulleAppsAsyncTask(getContext()){
                        @Override
                        public void onSuccess(JSONObject response) {
                            handlePostOrderMail(response);
                        }

                        @Override
                        public void onError() {

                        }
                    }.executeRoutine(new ApiFulleApps(ctx).postOrderMail(current.getId(), input), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            }
        };
        promptDialog.show();
    }

    /**
     * Picks one toast: a null response gives the connection error text, a response without a
     * string "message" gives the retry text, and otherwise that message is passed through
     * MyHttpConnectionError.getMessageAPI for display.
     */
    private void handlePostOrderMail(JSONObject response){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }

        if(response != null){
            try {
                Toast.makeText(ctx.getApplicationContext(), MyHttpConnectionError.getMessageAPI(ctx, response.getString("message")), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(ctx.getApplicationContext(), R.string.error_retry, Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(ctx.getApplicationContext(), R.string.error_internet_ok, Toast.LENGTH_SHORT).show();
        }
    }
}
