package com.evvador.http;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.evvador.utility.Debug;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sends the files waiting in the outbox folder (external files directory, "sync") to the back
 * office, one upload each. A file the server accepted (code above 0) is deleted from the outbox.
 */
public class _FileSync {

    public static String TAG = "_FileSync";

    public static final String OUTBOX = "sync";

    public static File getOutbox(Context context) {
        return new File(context.getExternalFilesDir(null), OUTBOX);
    }

    /**
     * @return false when a file could not be sent; it stays in the outbox for the next sync
     */
    public static boolean send(Context context, MyHttpConnection conn) {
        Debug.d(TAG, "send() is called");
        File[] files = getOutbox(context).listFiles(File::isFile);
        if (files == null || files.length == 0)
            return true;
        Arrays.sort(files);

        MyHttpConnection connection = conn == null ? new MyHttpConnection(context) : conn;
        boolean allSent = true;
        for (File file : files) {
            JSONObject response = connection.apiFulleAppsUpload(context, MyHttpConnection.getBaseUrl() + "/upload_file", getMimeType(file), file, file.getName());
            if (response != null && response.optInt("code", 0) > 0) {
                if (!file.delete())
                    Debug.e(TAG, "could not delete " + file.getName());
            } else {
                Debug.e(TAG, file.getName() + " not sent: " + response);
                allSent = false;
            }
        }
        return allSent;
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        return type != null ? type : "application/octet-stream";
    }
}
