/*
 * Holds the connection state, write settings, listeners and receive queue shared by connection
 * types, and leaves connect, disconnect and write to subclasses. Subclasses push received bytes
 * into bxlQueue. Callers drain it either by polling read or through setBxlParserEnable, which
 * starts a PortReadThread that feeds each batch to a parser whose callbacks become listener
 * events. read returns null while a port-read listener is set. initializeResource resets state and
 * listeners and makes sure a single-thread executor exists for subclasses.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bixolon.commonlib.listener.BgateAlarmEvent;
import com.bixolon.commonlib.listener.BgateAlarmListener;
import com.bixolon.commonlib.listener.BgatePnPEvent;
import com.bixolon.commonlib.listener.BgatePnPListener;
import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.listener.PowerStateEvent;
import com.bixolon.commonlib.listener.PowerStateListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bixolon.commonlib.queue.BXLQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ConnectivityManager {

	private static final String TAG = "ConnectivityManager";

	/**
	 * Created lazily by initializeResource. Setting it back to null after a shutdown makes the
	 * next reset create a new one.
	 */
	protected ExecutorService executorService = null;
	protected Context mContext = null;
	protected BluetoothAdapter bluetoothAdapter = null;
	protected BluetoothDevice bluetoothDevice = null;

	protected String mAddress = "";
	protected int mPort;
	private PortReadThread portReadThread = null;

	/**
	 * Chunk size in bytes and pause in ms used by subclass writes.
	 */
	protected int maxPacketSize = 2048;
	protected int delayTime = 0;
	protected int state = 0;

	/**
	 * Set by subclasses when a failure, not a request, ended the link, and passed along with
	 * power-state events.
	 */
	protected boolean threadException = false;

	protected BXLQueue bxlQueue = null;

	private PowerStateListener powerStateListener = null;
	private PortReadListener portReadListener = null;
	private BgateAlarmListener bgateAlarmListener = null;
	private BgatePnPListener bgatePnPListener = null;

	/**
	 * The queue is created once here and only cleared afterwards, so the same object lives across
	 * connections.
	 */
	public ConnectivityManager(Context context) {
		mContext = context;
		bxlQueue = new BXLQueue();
	}

	/**
	 * Interrupts any parser thread and drops all four listeners along with the buffered bytes.
	 * Listeners and the parser therefore have to be set again after each reset.
	 */
	public void initializeResource(){
		if(portReadThread != null){
			portReadThread.interrupt();
		}

		if(executorService == null){
			executorService = Executors.newSingleThreadExecutor();
		}

		bufferClear();

		state = 0;
		mAddress = "";
		mPort = 0;

		powerStateListener = null;
		portReadListener = null;
		bgateAlarmListener = null;
		bgatePnPListener = null;

		portReadThread = null;		
	}

	public abstract int getConnectionType();
	public abstract int connect(String target, int timeout, int port, boolean bRebindFlag);
	public abstract int disconnect();
	public abstract int write(byte []data);
	public abstract int write(String data);
	public abstract String getBluetoothDeviceName();

	public void bufferClear(){
		if(bxlQueue != null) bxlQueue.clearQueue();
	}

	/**
	 * Spins without sleeping until the queue holds data, then returns one batch. If no data
	 * arrives, it does not return. It returns null at once if a port-read listener is set or the
	 * queue is missing.
	 */
	public byte[] read(){
		byte []readData = null;

		if(portReadListener != null){
			LogService.LogE(1, TAG, "Not support read mode");
			return readData;
		}

		if(bxlQueue == null){
			LogService.LogE(1, TAG, "Invalid read queue object");
			return readData;
		}

		while(true){
			if(bxlQueue.getSize() > 0){
				try{
					readData = bxlQueue.getBytes();
				}catch(NullPointerException ex){
					LogService.LogE(1, TAG, "No response data");
				}
				break;
			}
		}
		return readData;
	}

	/**
	 * Polls every 50 ms until data arrives or timeoutMs passes. With 120, it checks at about 0, 50
	 * and 100 ms, then stops after the third sleep and returns null. A timeout of 0 still makes
	 * one check and one sleep. Any exception, including an interrupt during the sleep, ends the
	 * wait with null.
	 */
	public byte[] read(int timeoutMs){
		byte []readData = null;

		if(portReadListener != null){
			LogService.LogE(1, TAG, "Not support read mode");
			return readData;
		}

		if(bxlQueue == null){
			LogService.LogE(1, TAG, "Invalid read queue object");
			return readData;
		}

		long currentMs = System.currentTimeMillis();

		while(true){
			try{
				if(bxlQueue.getSize() > 0){
					readData = bxlQueue.getBytes();
					break;
				}

				Thread.sleep(50);
			}catch(Exception ex){
				LogService.LogE(1, TAG, "No response data");
				break;
			}

			if((System.currentTimeMillis() - currentMs) >= timeoutMs){
				break;
			}			
		}
		return readData;
	}

	/**
	 * Logs each transition as old -> new before storing it.
	 */
	protected void setConnectionState(int state) {
		LogService.LogD(1, TAG, "ConnectionState : " + this.state + " -> " + state);
		this.state = state;
	}

	public int getConnectionState(){
		return state;
	}

	public void setMaxPacketSize(int packetSize) {
		LogService.LogD(1, TAG, "++ setMaxPacketSize : " + packetSize);		
		maxPacketSize = packetSize;
	}

	public void setDelayTime(int time) {
		LogService.LogD(1, TAG, "++ setDelayTime : " + time);
		delayTime = time;
	}

	/**
	 * A null parser is ignored. Otherwise any running parser thread is interrupted and replaced by
	 * a new one.
	 */
	@SuppressWarnings("ThrowableResultIgnored")
	public void setBxlParserEnable(BXLParser bxlParser) {

		if(bxlParser != null) {

			if (portReadThread != null) {
				portReadThread.interrupt();
				portReadThread = null;
			}

			portReadThread = new PortReadThread(bxlParser);
			portReadThread.start();
		}
	}

	/**
	 * Maps parser callbacks to listener events: ASB callbacks fire readType 0, while data and
	 * power-status callbacks fire readType 1. Bgate alarm and PnP callbacks go to their own
	 * listeners.
	 */
	private class PortReadThread extends Thread {

		private BXLParser bxlParser = null;

		public PortReadThread(BXLParser parser) {
			bxlParser = parser;
			bxlParser.RegisterCallback(new BXLParser.CallBackFunc() {
				@Override
				public void onPrinterAsbCB(int commandType, byte[] data, int len) {
					firePortReadEvent(commandType, 0, data);
				}

				@Override
				public void onPrinterDataCB(int commandType, byte[] data, int len) {
					firePortReadEvent(commandType, 1, data);
				}

				@Override
				public void onPrinterPowerStatusCB(int commandType, byte[] data, int len) {
					firePortReadEvent(commandType, 1, data);
				}

				@Override
				public void onReceiveBgateAlarmCB(int commandType, int connPortId, int zoneId, int alarmType){
					fireBgateAlarmEvent(commandType, connPortId, zoneId, alarmType);
				}

				@Override
				public void onReceiveBgatePnPCB(int commandType, int connPortId, byte[] pnpInfo){
					fireBgatePnpEvent(commandType, connPortId, pnpInfo);
				}
			});
		}

		@Override
		public void run() {

			byte []data = null;
			int len = 0;
			Object mutex = new Object();

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			while (!Thread.currentThread().isInterrupted()) {
				try {
					synchronized (mutex) {
						// A null or empty batch means no data, so the thread sleeps 50 ms. An
						// interrupt during that sleep throws and ends the loop through the catch.
						data = bxlQueue.getBytes();
						if (data != null && data.length > 0) {
							len = data.length;
							bxlParser.DataParser(data, len);
						} else {
							Thread.sleep(50);
						}
					}
				} catch (Exception e) {
					LogService.LogE(2, TAG, "Stop PortReadThread : " + e.toString());
					break;
				}
			}
		}

		/**
		 * The event source is this PortReadThread, not the manager.
		 */
		private void firePortReadEvent(int commandType, int readType, byte [] data){
			if(portReadListener != null) {
				PortReadEvent event = new PortReadEvent(this, commandType, readType, data);
				portReadListener.portReadOccurred(event);
			}
		}

		private void fireBgateAlarmEvent(int commandType, int connPortId, int zoneId, int alarmType){
			if(bgateAlarmListener != null) {
				BgateAlarmEvent event = new BgateAlarmEvent(this, commandType, connPortId, zoneId, alarmType);
				bgateAlarmListener.bgateAlarmOccurred(event);
			}
		}

		private void fireBgatePnpEvent(int commandType, int connPortId, byte [] pnpInfo){
			if(bgatePnPListener != null) {
				BgatePnPEvent event = new BgatePnPEvent(this, commandType, connPortId, pnpInfo);
				bgatePnPListener.bgatePnPOccurred(event);
			}
		}
	}

	/**
	 * Each add replaces the single stored listener rather than appending. Passing null removes it.
	 */
	public void addPowerStateListener(PowerStateListener listener){
		powerStateListener = listener;
	}

	public void addPortReadListener(PortReadListener listener) {
		portReadListener = listener;
	}

	public void addBgateAlarmListener(BgateAlarmListener listener) {bgateAlarmListener = listener;}

	public void addBgatePnpListener(BgatePnPListener listener) {
		bgatePnPListener = listener;
	}

	/**
	 * Runs the listener on the calling thread, which for subclasses may be the connect or
	 * disconnect caller or a reader thread.
	 */
	protected void firePowerStateEvent(int powerState, boolean exceptionFlag){
		if(powerStateListener != null) {
			PowerStateEvent event = new PowerStateEvent(this, powerState, exceptionFlag);
			powerStateListener.powerStateOccurred(event);
		}
	}

}
