/*
 * Writes the bitmap to a temporary JPEG in the cache directory, uploads it, and reads the stored
 * paths from the reply. execute shows a progress dialog and runs doInBackground through
 * Observable. onPostExecute gets the reply, or null after a throwable, closes the dialog, and then
 * either shows one error or calls onValidate.
 */
package com.evvador.asynctask;

import android.graphics.Bitmap;

import com.evvador.R;
import com.evvador.activities.datas.EditProductActivity;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.utility.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Uploads a product picture (JPEG) to the back office, POST /upload_image. The reply's "object"
 * gives {url_path, image}, passed to onValidate as {urlPath, image}. A failure is shown and
 * onValidate is not called.
 */
public abstract class UploadImageTask {

    public static final String TAG = "UploadImageTask";

    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress.
     */
    private static final int QUALITY = 90;

    private final EditProductActivity activity;
    private final Bitmap bitmap;
    private ProgressDialog progressDialog;

    public UploadImageTask(EditProductActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    public abstract void onValidate(String[] imgPath);

    public void execute() {
        progressDialog = new ProgressDialog(activity, activity.getString(R.string.http_upload_image));
        progressDialog.show();
        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            return onPostExecute(null);
        });
    }

    private JSONObject doInBackground() {
        // The timestamp gives each upload its own file name, which is also sent as the uploaded
        // file's name.
        File file = new File(activity.getCacheDir(), "product_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A failed compression ends as null and shows the network error, the same as a failed
            // upload.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out))
                return null;
        } catch (IOException e) {
            Debug.e(TAG, "IOException " + e.getMessage());
            return null;
        }
        try {
            return new MyHttpConnection(activity).apiFulleAppsUpload(activity, MyHttpConnection.getBaseUrl() + "/upload_image", "image/jpeg", file, file.getName());
        } finally {
            if (!file.delete())
                Debug.e(TAG, "could not delete " + file.getName());
        }
    }

    private Unit onPostExecute(JSONObject result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (result == null) {
            AlertView.showError(R.string.http_error_network, activity);
            return Unit.INSTANCE;
        }
        JSONObject object = result.optJSONObject("object");
        // A reply without "code" counts as refused, and so does an accepted reply that has no
        // object.
        if (result.optInt("code", 0) <= 0 || object == null) {
            AlertView.showError(MyHttpConnectionError.getErrorProductAPI(activity, result.optString("message")), activity);
            return Unit.INSTANCE;
        }
        // Index 0 is url_path and index 1 is image; a missing key gives an empty string.
        onValidate(new String[]{object.optString("url_path"), object.optString("image")});
        return Unit.INSTANCE;
    }
}
