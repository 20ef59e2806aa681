/*
 * Copies a file, given by path, into the app's external files directory under a chosen name,
 * optionally uploads the source file to the server, and reports the outcome with a toast. execute
 * shows the optional progress dialog and hands doInBackground and onPostExecute to
 * Observable.fromCallable. That call passes the boolean result of the copy from the first method
 * to the second.
 */
package com.evvador.asynctask;

import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.utility.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import kotlin.Unit;

public class CopyDatabaseTask {

    public static final String TAG = "CopyDatabaseTask";

    public static final String DB_COPY_TRACING = "DATABASE_TR";
    public static final String DB_COPY_MAIN = "DATABASE_V1";

    public static final String MIME_TYPE_SQLITE3 = "application/vnd.sqlite3";
    public static final String MIME_TYPE_TEXT = "text/plain";

    private final Context ctx;

    private final String dbPath;
    private final String fileReturn;
    private final String mimeType;
    /**
     * When true, the source file is also sent to the upload endpoint after the copy.
     */
    private final boolean synchronize;

    private final ProgressDialog progressDialog;

    public CopyDatabaseTask(Context context, ProgressDialog progressDialog, String dbPath, String fileReturn, String mimeType, boolean synchronize) {
        Debug.d(TAG, "CopyDatabaseTask() is called");

        this.ctx = context;
        this.progressDialog = progressDialog;
        this.dbPath = dbPath;
        this.fileReturn = fileReturn;
        this.mimeType = mimeType;
        this.synchronize = synchronize;

    }

    public void execute() {

        Debug.d(TAG, "onPreExecute() is called");

        // The progress dialog is optional; a null one is skipped here and in onPostExecute.
        if(progressDialog != null) {
            progressDialog.setTitle(ctx.getString(R.string.is_handling));
            progressDialog.show();
        }

        // If the callable throws, this error handler only logs the error.
        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            return null;
        });
    }

    protected Boolean doInBackground() {
        Debug.d(TAG, "doInBackground() is called");

        try {

            File inFile = new File(dbPath);
            FileInputStream fis = new FileInputStream(inFile);

            Debug.d(TAG, "< Android 10");
            // The destination is created in the app-specific external files directory under the
            // name fileReturn. FileOutputStream overwrites an existing file of that name.
            File newFile = new File(ctx.getExternalFilesDir(null), fileReturn);

            FileChannel src = fis.getChannel();
            FileChannel dst;
            // If the destination cannot be opened, the input stream is closed before the exception
            // is rethrown, because the finally block below has not been reached yet.
            try {
                dst = new FileOutputStream(newFile).getChannel();
            } catch (FileNotFoundException e) {
                fis.close();
                throw e;
            }

            try {
                // Copies the whole source, from offset 0 to its size, in one channel transfer.
                // Both channels are closed whether the transfer succeeds or throws.
                src.transferTo(0, src.size(), dst);
            } finally {

                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }

            }

            // Uploads the original input file, not the copy, with the plain-text MIME type. The
            // server reply is only logged and does not change the result.
            if(synchronize) {
                MyHttpConnection httpConnection = new MyHttpConnection(ctx);
                String json = String.valueOf(httpConnection.apiFulleAppsUpload(ctx, MyHttpConnection.getBaseUrl() + "/upload_file", MIME_TYPE_TEXT, inFile, "MY_DATABASE"));

                Debug.d(TAG, "json  : " + json);
            }

            // Returns true only when the copy, and the upload if requested, ran without throwing.
            // A missing source or an I/O error returns false.
            return true;

        } catch (FileNotFoundException e) {
            Debug.e(TAG, "FileNotFoundException " + e.getMessage());
        } catch (IOException e) {
            Debug.e(TAG, "IOException " + e.getMessage());
        }

        return false;

    }

    protected Unit onPostExecute(Boolean result) {

        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        if (result) {
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.copy_ok), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.copy_err), Toast.LENGTH_SHORT).show();
        }
        
        return null;
    }
}
