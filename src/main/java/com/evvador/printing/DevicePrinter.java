package com.evvador.printing;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alrotro.AlrotroManager;
import com.branono.devicerecognizer.POSDevices;
import com.evvador.R;
import com.evvador.datas.MyPrinter;
import com.evvador.printing.manager.DocumentManager;
import com.evvador.printing.tasks.PrintingTask;
import com.evvador.printing.utility.Command;
import com.evvador.utility.Debug;
import com.evvador.utility.MyUSBManager;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One configured printer and its link. Print jobs (PrintingTask) run one after the other on the
 * printer's own queue; each job opens the link, sends its document and closes it.
 */
public class DevicePrinter {

    public static final String TAG = "DevicePrinter";

    /**
     * How the printer is reached; MyPrinter.connection holds one of these names.
     */
    public enum ConnectionMode {
        Network, Bluetooth, USB, SUNMI_Printer, CiontekCS20, Alrotro_Printer
    }

    /**
     * The documents a printer takes; MyPrinter keeps these names in its types.
     */
    public enum DeviceType {
        Ticket, Prepare, Order, Barcode
    }

    /** Raw TCP port of network receipt printers, used when the address carries none. */
    public static final int DEFAULT_PORT = 9100;
    private static final int TIMEOUT_MS = 5000;
    /** A job whose printer could not be reached is tried again this many times. */
    private static final int MAX_RELAUNCH = 2;
    private static final long RELAUNCH_DELAY_S = 3;

    /** The built-in printer of Sunmi terminals shows as a paired Bluetooth printer at this address. */
    private static final String SUNMI_INNER_PRINTER = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final MyPrinter device;
    /** Set on Wintec-made terminals, whose built-in printer takes the logo as a job of its own. */
    public WintecPrintManager wintecPrintManager;

    private final Context ctx;
    private final ScheduledExecutorService queue = new ScheduledThreadPoolExecutor(1);

    private Closeable link;
    private OutputStream output;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint usbEndpoint;

    public DevicePrinter(Context ctx, MyPrinter device) {
        this.ctx = ctx.getApplicationContext();
        this.device = device;
    }

    /**
     * Called by each document before it is built.
     */
    public void init() {
        if (wintecPrintManager == null && POSDevices.INSTANCE.isSolralio() && device.isEscPosCommand()) {
            wintecPrintManager = new WintecPrintManager();
        }
    }

    /**
     * Puts a job at the end of the printer's queue.
     */
    public void queue(PrintingTask task) {
        // a printer dropped by PrintingService.initialize() takes no more jobs
        if (!queue.isShutdown()) {
            try {
                queue.execute(task);
            } catch (RejectedExecutionException e) {
                Debug.d(TAG, "queue " + device.name + " is shut down, job dropped");
            }
        }
    }

    /**
     * Stops the queue; jobs not started yet are dropped.
     */
    public void shutdown() {
        queue.shutdownNow();
    }

    /**
     * A Citizen label printer (stickers).
     */
    public boolean isCitizenLabel() {
        return device.getModel() != null && device.getModel().toUpperCase(Locale.ROOT).contains("CITIZEN");
    }

    /**
     * Sends a finished document.
     * @return 1 printed, 0 the printer could not be reached, -1 handed to another app (no
     * callback, no disconnect)
     */
    public int sendDocument(PrintingTask task, DocumentManager documentManager) {
        Debug.d(TAG, "sendDocument " + device.name + " (" + device.connection + ")");

        // The Ciontek SDK was fed while the document was built: only start it.
        if (ConnectionMode.CiontekCS20.toString().equals(device.connection)) {
            return documentManager.getPosApiHelper().PrintStart() == 0 ? 1 : 0;
        }

        if (ConnectionMode.Alrotro_Printer.toString().equals(device.connection)) {
            AlrotroManager.getInstance().print(ctx, documentManager);
            return -1;
        }

        byte[] data;
        if (device.isStarCommand() || device.isEscPosCommand()) {
            data = documentManager.getICommandBuilder().getCommands();
        } else {
            // No command set: the HTML copy is rendered and sent as a raster image
            data = rasterCommands(documentManager.getBitmapDocument(device.width), true);
        }

        try {
            write(data);
            return 1;
        } catch (Exception e) {
            Debug.e(TAG, "sendDocument " + device.name, e);
            return 0;
        }
    }

    public void onEndPrintingTask(PrintingTask task) {
        Debug.d(TAG, "printed on " + device.name + " (launch " + task.getLaunches() + ")");
    }

    /**
     * Tries the job again a little later, then tells the user the printer cannot be reached.
     */
    public void onConnectFailed(PrintingTask task, String from) {
        Debug.e(TAG, "onConnectFailed " + device.name + " from " + from + " (launch " + task.getLaunches() + ")");

        if (task.getLaunches() <= MAX_RELAUNCH && !queue.isShutdown()) {
            queue.schedule(task, RELAUNCH_DELAY_S, TimeUnit.SECONDS);
        } else {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(ctx, ctx.getString(R.string.printer_unreachable, device.name), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Closes the link unless keepConnection is set.
     */
    public void disconnect(PrintingTask task, boolean keepConnection) {
        if (keepConnection) {
            return;
        }
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
                Debug.e(TAG, "disconnect " + device.name, e);
            }
        }
        if (usbConnection != null) {
            usbConnection.close();
        }
        link = null;
        output = null;
        usbConnection = null;
        usbEndpoint = null;
    }

    /////////////////////////
    ///////// Link //////////
    /////////////////////////

    private void write(byte[] data) throws IOException {
        if (ConnectionMode.USB.toString().equals(device.connection)) {
            if (usbConnection == null) {
                openUsb();
            }
            // Bulk transfers go out in packets of the endpoint's size
            int packet = usbEndpoint.getMaxPacketSize();
            for (int offset = 0; offset < data.length; offset += packet) {
                int length = Math.min(packet, data.length - offset);
                byte[] chunk = new byte[length];
                System.arraycopy(data, offset, chunk, 0, length);
                if (usbConnection.bulkTransfer(usbEndpoint, chunk, length, TIMEOUT_MS) < 0) {
                    throw new IOException("USB transfer failed");
                }
            }
            return;
        }

        if (output == null) {
            open();
        }
        output.write(data);
        output.flush();
    }

    @SuppressLint("MissingPermission")
    private void open() throws IOException {
        if (ConnectionMode.Bluetooth.toString().equals(device.connection)
                || ConnectionMode.SUNMI_Printer.toString().equals(device.connection)) {

            String address = ConnectionMode.SUNMI_Printer.toString().equals(device.connection) ? SUNMI_INNER_PRINTER : device.address;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new IOException("no Bluetooth on this device");
            }
            BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            adapter.cancelDiscovery();
            try {
                socket.connect();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            link = socket;
            output = socket.getOutputStream();

        } else {
            // Network: "host" or "host:port"
            String host = device.address;
            int port = DEFAULT_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                port = Integer.parseInt(host.substring(colon + 1).trim());
                host = host.substring(0, colon);
            }
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host.trim(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            link = socket;
            output = socket.getOutputStream();
        }
    }

    /**
     * The address of a USB printer is "vendorId/productId/deviceName" (MyUSBManager.search).
     */
    private void openUsb() throws IOException {
        MyUSBManager usbManager = new MyUSBManager(ctx);
        UsbDevice usbDevice = usbManager.search(device.address);
        if (usbDevice == null || !usbManager.service.hasPermission(usbDevice)) {
            throw new IOException("USB printer not found or not allowed: " + device.address);
        }
        UsbDeviceConnection connection = usbManager.service.openDevice(usbDevice);
        if (connection == null) {
            throw new IOException("USB printer cannot be opened");
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    connection.claimInterface(usbInterface, true);
                    usbConnection = connection;
                    usbEndpoint = endpoint;
                    return;
                }
            }
        }
        connection.close();
        throw new IOException("USB printer has no bulk output");
    }

    /**
     * ESC/POS raster of a bitmap, optionally followed by a feed and a cut.
     */
    private static byte[] rasterCommands(Bitmap bitmap, boolean cut) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPos);
        builder.append(Command.INITIALIZATION);
        builder.appendBitmapWithAlignment(bitmap, true, ICommandBuilder.AlignmentPosition.Center);
        if (cut) {
            builder.appendLineFeed();
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCut);
        }
        return builder.getCommands();
    }

    /**
     * Prints a bitmap on the printer right away, ahead of the document being built.
     */
    public class WintecPrintManager {

        public void print(Bitmap bitmap, Runnable onPrinted) {
            try {
                write(rasterCommands(bitmap, false));
                if (onPrinted != null) {
                    onPrinted.run();
                }
            } catch (Exception e) {
                Debug.e(TAG, "WintecPrintManager " + device.name, e);
            }
        }
    }
}
