/*
 * Opens an RFCOMM socket to a remote Bluetooth device by address and moves bytes over it. connect
 * validates the adapter and address, resets all resources, and runs a ConnectionCallable on the
 * base executor to open the socket and streams. On success it registers a receiver for ACL
 * disconnect broadcasts and starts a ConnectedThread, which polls the input stream into the shared
 * queue and also carries outgoing writes. A read failure, write failure or disconnect broadcast
 * sets threadException and calls disconnect, which fires a power-state event and tears everything
 * down, including the executor.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bixolon.commonlib.log.LogService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class BluetoothService extends ConnectivityManager {

	private static final String TAG = "BluetoothService";

	private static final UUID SERIAL_PORT_PROFILE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * The socket and its streams are set by ConnectionCallable on the executor thread and released
	 * together in initializeResource.
	 */
	private BluetoothSocket bluetoothSocket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	private ConnectionCallable connectionCallable = null;
	private ConnectedThread connectedThread = null;

	public BluetoothService(Context context){
		super(context);
		initializeResource();
	}

	/**
	 * Stops the reader and closes the streams and socket, then nulls every field in finally, so a
	 * failed close still leaves all fields reset. The base reset then clears the queue, state,
	 * address and listeners. The adapter is looked up once and kept across resets.
	 */
	@Override
	public void initializeResource(){
		try{
			if(bluetoothAdapter == null)
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Once the base reset sets state to 0, the reader loop also exits through its state
			// check.
			if(connectedThread != null) connectedThread.interrupt();
			if(inputStream != null) inputStream.close();
			if(outputStream != null) outputStream.close();
			if(bluetoothSocket != null) bluetoothSocket.close();
		} catch(Exception ex){
			ex.printStackTrace();
		} finally{
			bluetoothDevice = null;
			bluetoothSocket = null;
			inputStream = null;
			outputStream = null;
			connectionCallable = null;
			connectedThread = null;

			super.initializeResource();
		}

	}

	@Override
	public String getBluetoothDeviceName() {
		if( (getConnectionState() == 2) && (bluetoothDevice != null))
			return bluetoothDevice.getName();
		return null;
	}

	@Override
	public int getConnectionType() {
		return 0;
	}

	/**
	 * Checks run in order: no adapter returns 1021, disabled returns 1022, state 2 returns 1, and
	 * a bad address returns 1004. Any failure after the reset returns 1000 and resets again. The
	 * address is upper-cased because checkBluetoothAddress accepts only upper-case hex. The whole
	 * method holds the instance lock, so write and disconnect wait for the attempt to finish.
	 */
	@Override
	public int connect(String address, int timeout, int port, boolean bRebindFlag) {

		synchronized (this) {
			if(bluetoothAdapter == null) {
				LogService.LogE(2, TAG, "Bluetooth is not available");
				return 1021;
			}

			else if(!bluetoothAdapter.isEnabled()) {
				LogService.LogE(2, TAG, "Bluetooth is not enabled");
				return 1022;
			}

			else if(getConnectionState() == 2){
				LogService.LogE(2, TAG, "Device already opened");
				return 1;
			}

			else if(address == null || address.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.getDefault()))) {
				LogService.LogE(2, TAG, "Invalid parameter");
				return 1004;
			}

			else{
				boolean bConnResult = false;

				LogService.LogD(2, TAG, "Bluetooth Connect to : " + address + ", " + port + ", " + bRebindFlag);

				// This reset also clears listeners added before the call, and it recreates the
				// executor if disconnect discarded it.
				initializeResource();

				bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase(Locale.getDefault()));
				// Constructing the callable creates the socket right away: secure when bRebindFlag
				// is true, insecure otherwise.
				connectionCallable = new ConnectionCallable(bRebindFlag);

				try{
					setConnectionState(1);

					// the third argument is the connection timeout in milliseconds
					if(port > 0){
						// With port 500, get waits 500 ms. A timeout throws, is logged below and
						// leaves bConnResult false, so the method ends with 1000.
						bConnResult = executorService.submit(connectionCallable).get(port, TimeUnit.MILLISECONDS);
					}else{
						// A port of zero or less waits with no limit until the socket connect
						// returns or fails.
						bConnResult = executorService.submit(connectionCallable).get();
					}
				} catch(Exception e){
					LogService.LogE(2, TAG, "Connection fail : " + e);
				}

				if(bConnResult){

					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
					filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
					mContext.registerReceiver(mReceiver, filter);

					setConnectionState(2);
					mAddress = bluetoothDevice.getAddress();

					connectedThread = new ConnectedThread();
					// The connect task has already finished, so the single executor thread is free
					// to run the reader.
					executorService.execute(connectedThread);

					threadException = false;

					firePowerStateEvent(1000, threadException);
					return 0;
				}
			}

			initializeResource();
			return 1000;
		}
	}

	@Override
	public int disconnect() {
		synchronized (this) {
			if(getConnectionState() == 2) {

				LogService.LogD(2, TAG, "Disconnect to " + mAddress);

				// The event fires before the reset because initializeResource clears the
				// listeners.
				firePowerStateEvent(1001, threadException);
				initializeResource();

				try{
					// Waits up to 1000 ms and falls back to shutdownNow. The field is then nulled
					// so the next reset builds a new executor.
					executorService.shutdown();
					executorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					LogService.LogE(1, TAG, "stop : " + e.toString());
				} finally {
					if(!executorService.isTerminated()){
						executorService.shutdownNow();
					}
					executorService = null;
				}

				try {
					// A failed unregister is only logged, and disconnect still returns 0.
					mContext.unregisterReceiver(mReceiver);
				} catch(Exception e){
					LogService.LogE(1, TAG, "unregisterReceiver : " + e);
				}
				return 0;
			} else {
				LogService.LogE(1, TAG, "Device not connected");
			}

			return 1006;
		}
	}

	@Override
	public int write(byte[] data) {
		synchronized (this) {
			if(getConnectionState() != 2){
				return 1006;
			}
			if(connectedThread == null){
				return 1006;
			}
			if(data == null || data.length == 0){
				return 1004;
			}
			return connectedThread.write(data);
		}
	}

	@Override
	public int write(String data) {
		synchronized (this) {
			if(data == null || data.length() == 0){
				return 1004;
			}
			// Encodes with the platform default charset. The nested call re-enters the lock this
			// thread already holds.
			return write(data.getBytes());
		}
	}

	/**
	 * The socket is created in the constructor on the caller's thread and opened in call on the
	 * executor. call returns false if creation left the socket null.
	 */
	private class ConnectionCallable implements Callable<Boolean> {

		public ConnectionCallable(boolean bRebindFlag){
			try {
				if(bRebindFlag) {
					bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
				} else {
					bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public Boolean call() {
			try
			{
				if(bluetoothSocket == null){
					return false;
				}

				bluetoothAdapter.cancelDiscovery();
				bluetoothSocket.connect();

				// The streams are assigned only after connect succeeds, so the reader never sees
				// streams from an unopened socket.
				inputStream = bluetoothSocket.getInputStream();
				outputStream = bluetoothSocket.getOutputStream();

			} catch (Exception e) {
				LogService.LogE(3, TAG, e.toString());
				return false;
			}
			return true;
		}
	}

	private class ConnectedThread extends Thread {

		@Override
		public void run() {

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while(!Thread.currentThread().isInterrupted()){
				try{
					if ( (inputStream == null) || (getConnectionState() != 2) ) {
						return;
					}

					// Reads exactly the bytes reported available: with 10 available, read repeats
					// until totalRead reaches 10, so a whole batch goes to the queue.
					int iAvailLen = inputStream.available();
					if(inputStream != null && iAvailLen > 0){

						byte[] readBuff = new byte[iAvailLen];
						int totalRead = 0, readCnt = 0;

						while(totalRead < iAvailLen){
							readCnt = inputStream.read(readBuff, totalRead, iAvailLen - totalRead);
							totalRead += readCnt;
						}

						if( bxlQueue != null ) {
							bxlQueue.putByte(readBuff);
						}

						LogService.DumpRx("[" + mAddress + "->HOST]", readBuff, readBuff.length);

					}else{
						Thread.sleep(50);
					}

				} catch (Exception ex) {
					LogService.LogE(2, TAG, "ReadThread Exception : " + ex.toString());
					threadException = true;

					// Any read failure, including an interrupt during the sleep, marks the drop as
					// an exception and disconnects.
					disconnect();
					break;
				}
			}
		}

		/**
		 * Sends chunks of at most maxPacketSize, flushing each and sleeping delayTime between
		 * them. For example, 5000 bytes with size 2048 go out as 2048, 2048 and 904, then the
		 * method returns 0. It returns 4 if state leaves 2 between chunks, and 50 after
		 * disconnecting on an exception.
		 */
		@SuppressWarnings("ThrowableResultIgnored")
		int write(byte[] data) {
			try{
				int bytesWritten = 0;

				do {
					int pktLen;
					if( (data.length - bytesWritten) > maxPacketSize ){
						pktLen = maxPacketSize;
					} else {
						pktLen = data.length - bytesWritten;
					}

					outputStream.write(data, bytesWritten, pktLen);
					outputStream.flush();

					bytesWritten += pktLen;

					if(bytesWritten < data.length){
						Thread.sleep( delayTime );
					}else{
						LogService.DumpTx("[HOST->" + mAddress + "]", data, data.length);
						return 0;
					}
				} while (getConnectionState() == 2);

				LogService.LogE(2, TAG, "Device connection loss");
				return 4;
			} catch (Exception e) {
				LogService.LogE(2, TAG, "Write fail : " + e);
				threadException = true;
				disconnect();
				return 50;
			}
		}
	}

	/**
	 * Broadcasts for other devices are ignored by comparing against mAddress. A disconnect request
	 * is only logged; ACL_DISCONNECTED marks the drop as an exception and disconnects.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if( !mAddress.equals(device.getAddress()) ) return;

			if( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) )
			{
				LogService.LogV(1, TAG, "mReceiver action : " + BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			}
			else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) )
			{
				LogService.LogE(1, TAG, "mReceiver action : " + BluetoothDevice.ACTION_ACL_DISCONNECTED);
				LogService.LogE(1, TAG, "Device Address : " + device.getAddress() );
				LogService.LogE(1, TAG, "Device connection was lost");

				threadException = true;
				disconnect();
			}
		}
	};
}
