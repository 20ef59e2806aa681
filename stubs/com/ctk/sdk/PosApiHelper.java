/*
 * Stand-in for PosApiHelper of the Ciontek CS20 SDK (no registry serves it), the terminal's
 * built-in printer API. Off the terminal there is no print head: the calls queue what would be
 * printed since the last PrintInit and answer 0 (done), or -1 for empty input.
 */
package com.ctk.sdk;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PosApiHelper {

    private static PosApiHelper instance;

    private final List<Object> job = new ArrayList<>();

    private PosApiHelper() {
    }

    public static synchronized PosApiHelper getInstance() {
        if (instance == null)
            instance = new PosApiHelper();
        return instance;
    }

    public synchronized int PrintInit() {
        job.clear();
        return 0;
    }

    public synchronized int PrintStr(String text) {
        if (text == null)
            return -1;
        job.add(text);
        return 0;
    }

    public synchronized int PrintBmp(Bitmap bitmap) {
        if (bitmap == null)
            return -1;
        job.add(bitmap);
        return 0;
    }

    public synchronized int PrintBarcode(String contents, int width, int height, String format) {
        if (contents == null || contents.isEmpty())
            return -1;
        job.add(format + ":" + contents + " (" + width + "x" + height + ")");
        return 0;
    }

    /** Prints what was queued since PrintInit: 0 (done), or -1 when nothing was queued. */
    public synchronized int PrintStart() {
        if (job.isEmpty())
            return -1;
        job.clear();
        return 0;
    }
}
