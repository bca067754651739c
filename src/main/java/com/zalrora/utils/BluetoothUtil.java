package com.zalrora.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothUtil {

    /**
     * Removes the pairing with the device of this MAC address (BluetoothDevice.removeBond is hidden,
     * so it is called by reflection).
     */
    public static void unpairMac(String mac) {
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
