package com.evvador.printing.tasks;

import android.content.Context;

import com.evvador.printing.DevicePrinter;
import com.evvador.printing.manager.PrinterManager;
import com.evvador.utility.Debug;

/**
 * One print job for one printer: builds its document with a PrinterManager and sends it. A job
 * the printer refused is run again later; isFirstLaunch() then tells the templates not to count
 * the copy a second time.
 */
public class PrintingTask implements Runnable {

    public static final String TAG = "PrintingTask";

    /**
     * Writes the document of the job and returns the manager holding it.
     */
    public interface Document {
        PrinterManager build(Context ctx, PrintingTask task) throws Exception;
    }

    private final Context ctx;
    private final DevicePrinter printer;
    private final Document document;

    private boolean firstLaunch = true;
    private int launches = 0;

    public PrintingTask(Context ctx, DevicePrinter printer, Document document) {
        this.ctx = ctx;
        this.printer = printer;
        this.document = document;
    }

    @Override
    public void run() {
        launches++;
        try {
            PrinterManager manager = document.build(ctx, this);
            manager.finish();
        } catch (Exception e) {
            Debug.e(TAG, "run " + printer.device.name, e);
        } finally {
            firstLaunch = false;
        }
    }

    public DevicePrinter getPrinter() {
        return printer;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * How many times the job has been run.
     */
    public int getLaunches() {
        return launches;
    }
}
