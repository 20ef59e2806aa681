/*
 * Fetches a file over HTTP into app-specific external storage and hands it to the system as an
 * Android package to install. execute shows a non-cancelable progress dialog and runs download
 * through Observable. download returns the written file or null, and onPostExecute, which gets
 * that value or null after any throwable, closes the dialog and then either shows an error toast
 * or starts the install intent. The file name given to the constructor is reused, so each download
 * overwrites the previous one.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evvador.BuildConfig;
import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.utility.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an application update into the external files directory, then opens the package
 * installer on it.
 */
public class DownloadTask {

    public static final String TAG = "DownloadTask";

    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final Context context;
    private final String fileName;
    private ProgressDialog progressDialog;

    public DownloadTask(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public void execute(String url) {
        Debug.d(TAG, "execute() is called / url = " + url);
        progressDialog = new ProgressDialog(context, context.getString(R.string.http_download_update));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The error callback also goes through onPostExecute, so the dialog is closed and the user
        // told even when the background call throws.
        Observable.Companion.fromCallable(() -> download(url), this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            return onPostExecute(null);
        });
    }

    private File download(String url) {
        // Only the read timeout is raised to 60 s; the other timeouts keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build();
        File file = new File(context.getExternalFilesDir(null), fileName);
        // try-with-resources closes the response, and with it the body, on every return path.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body gives null, which onPostExecute turns into the
            // download error toast.
            if (!response.isSuccessful() || body == null) {
                Debug.e(TAG, "download failed: " + response.code());
                return null;
            }
            // append false truncates any earlier file of the same name before the stream is copied
            // in 8 KiB chunks.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, false)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            return null;
        }
        return file;
    }

    private Unit onPostExecute(File file) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (file == null) {
            Toast.makeText(context.getApplicationContext(), R.string.http_download_error, Toast.LENGTH_LONG).show();
            return Unit.INSTANCE;
        }
        // The file is exposed through a content URI whose authority is the application id. A
        // FileProvider with that authority must cover the external files directory, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI. NEW_TASK is needed because the
        // context may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return Unit.INSTANCE;
    }
}
