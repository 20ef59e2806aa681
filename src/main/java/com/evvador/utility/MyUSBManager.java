/*
 * Takes a snapshot of the attached USB devices when constructed and keeps two views of them: the
 * full map from UsbManager and a list filtered to devices that expose a printer or HID interface.
 * search looks devices up in the full map by a vendor/product/name key. mUsbReceiver reacts to a
 * USB permission broadcast by running whatever Callable was stored beforehand. The snapshot is
 * taken only in the constructor, so later device changes need a new instance.
 */
package com.evvador.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * List USB devices
 *
 */
public class MyUSBManager {

    public static final String TAG = "MyUSBManager";
    /**
     * Action string the permission PendingIntent must carry; the receiver ignores broadcasts with
     * any other action.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public UsbManager service;
    public HashMap<String, UsbDevice> hashmap;
    public ArrayList<UsbDevice> arrayListDevice;
    public Callable<Void> callable = null;//storage the method to call after permission

    public MyUSBManager(Context context){
        service = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        hashmap = service.getDeviceList();
        arrayListDevice = new ArrayList<>();

        Debug.d(TAG, "MyUSBManager is called");

        Set<Map.Entry<String, UsbDevice>> set = hashmap.entrySet();
        Iterator<Map.Entry<String, UsbDevice>> iterator = set.iterator();

        while(iterator.hasNext())
        {
            Map.Entry<String,UsbDevice> item = iterator.next();

            // keep devices which have a printer or HID interface
            UsbDevice usbDevice = item.getValue();
            boolean exist = false;
            // A device is kept once any one of its interfaces matches; the loop checks every
            // interface, but further matches do not change the outcome.
            for(int i = 0; i < usbDevice.getInterfaceCount(); i++)
            {
                UsbInterface usbinterface = usbDevice.getInterface(i);
                // With debug mode on, any device with at least one interface is kept, whatever its
                // class.
                if(Debug.debug)
                    exist = true;
                if( usbinterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                        || usbinterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID ) {// verify if its a printer or HID interface
                    exist = true;
                }
            }

            if(exist) {
                Debug.d(TAG,
                        String.valueOf(usbDevice.getVendorId()) + "/" + usbDevice.getProductId() + "/" +
                        usbDevice.getDeviceName() + "/" +
                        usbDevice.getManufacturerName() + "/" + usbDevice.getProductName());

                arrayListDevice.add(usbDevice);

            }

        }
    }

    public UsbDevice search(String s){

        for (UsbDevice item : hashmap.values()) {
            // The key is built as vendorId/productId/deviceName, so vendor 1155 and product 22336
            // give "1155/22336/" followed by the device name. The whole map is searched, so
            // devices filtered out of arrayListDevice can still be found.
            if(s.equals((String.valueOf(item.getVendorId()) + "/" + item.getProductId() + "/" + item.getDeviceName()))) {
                return item;
            }
        }

        return null;
    }

    public final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver instance, so two permission broadcasts are handled one at
                // a time.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A refusal, or a missing flag (which defaults to false), does nothing.
                    // callable must be assigned before the grant arrives, and any exception from
                    // running it is logged, not rethrown.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        try {
                            // permission is OK -> try again what we wanted to do
                            callable.call();
                        } catch (Exception e) {
                            Debug.e(TAG, "Action after USB permission failed", e);
                        }
                    }
                }
            }
        }
    };// my BroadcastReceiver
}
