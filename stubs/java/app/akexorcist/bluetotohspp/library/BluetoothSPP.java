/*
 * Plain stand-in for app.akexorcist.bluetotohspp.library.BluetoothSPP (the BluetoothSPP library
 * is served by no registry): a serial-port link to a paired device, made over the app's own
 * BluetoothService, with just the members OrderDetailActivity calls.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bixolon.commonlib.connectivity.BluetoothService;

import java.util.Arrays;

public class BluetoothSPP {
    private final Context context;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothService service;
    private AutoConnectionListener autoConnectionListener;
    private BluetoothConnectionListener connectionListener;
    private boolean autoConnecting;

    public interface AutoConnectionListener {
        void onAutoConnectionStarted();

        void onNewConnection(String name, String address);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public BluetoothSPP(Context context) {
        this.context = context;
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return service != null;
    }

    public void setupService() {
        service = new BluetoothService(context);
    }

    // The link is opened by autoConnect; isAndroid (the other side is an Android app) does not apply.
    public void startService(boolean isAndroid) {
    }

    public void stopService() {
        if (service != null && service.disconnect() == 0 && connectionListener != null) {
            connectionListener.onDeviceDisconnected();
        }
        service = null;
    }

    public void setAutoConnectionListener(AutoConnectionListener listener) {
        autoConnectionListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    // Connects to the first paired device whose name starts with keyword. A call made while one
    // runs (from a listener) is ignored.
    public void autoConnect(String keyword) {
        if (autoConnecting || service == null) {
            return;
        }
        autoConnecting = true;
        if (autoConnectionListener != null) {
            autoConnectionListener.onAutoConnectionStarted();
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.startsWith(keyword)) {
                if (autoConnectionListener != null) {
                    autoConnectionListener.onNewConnection(name, device.getAddress());
                }
                boolean connected = service.connect(device.getAddress(), 0, 0, true) == 0;
                if (connectionListener != null) {
                    if (connected) {
                        connectionListener.onDeviceConnected(name, device.getAddress());
                    } else {
                        connectionListener.onDeviceConnectionFailed();
                    }
                }
                break;
            }
        }
        autoConnecting = false;
    }

    public void send(byte[] data, boolean CRLF) {
        if (service == null) {
            return;
        }
        if (CRLF) {
            data = Arrays.copyOf(data, data.length + 2);
            data[data.length - 2] = 0x0D;
            data[data.length - 1] = 0x0A;
        }
        service.write(data);
    }
}
