package com.evvador.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the file a camera picture is written to, between the capture request and the activity
 * result that reads it back.
 */
public class SaveImageUtility {

    private static SaveImageUtility instance;

    private File imageFile;

    private SaveImageUtility() {
    }

    public static synchronized SaveImageUtility getInstance() {
        if (instance == null)
            instance = new SaveImageUtility();
        return instance;
    }

    /**
     * Creates an empty, uniquely named JPEG in the app's external pictures folder and keeps it as
     * the current image file, replacing the previous one.
     */
    public void createImageFile(Context ctx) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        imageFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Null until createImageFile has succeeded once.
     */
    public File getImageFile() {
        return imageFile;
    }
}
