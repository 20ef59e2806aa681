/*
 * Stand-in for PclUtilities of the Ingenico PCL library (a vendor AAR no registry serves): the
 * Bluetooth companions paired with the device, and the choice of the one PclService talks to
 * (kept as its address in the pairing file of the app's files folder).
 */
package com.ingenico.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {

    private final Context context;
    private final String fileName;

    public PclUtilities(Context context, String packageName, String fileName) {
        this.context = context.getApplicationContext();
        this.fileName = fileName;
    }

    public static class BluetoothCompanion {
        private final BluetoothDevice device;

        BluetoothCompanion(BluetoothDevice device) {
            this.device = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return device;
        }
    }

    /**
     * The paired Bluetooth devices; empty without an adapter or the permission to list them.
     */
    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> companions = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return companions;
        try {
            for (BluetoothDevice device : adapter.getBondedDevices())
                companions.add(new BluetoothCompanion(device));
        } catch (SecurityException e) {
            companions.clear();
        }
        return companions;
    }

    /**
     * Makes the companion of this address the one used; 1 when done, 0 when the address is not
     * a valid Bluetooth address or cannot be kept.
     */
    public int ActivateCompanion(String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return 0;
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(address.getBytes(StandardCharsets.UTF_8));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
