/*
 * Wraps a native parser and relays its events to one Java listener. The constructor creates the
 * native parser for the given type. RegisterCallback stores the listener and then registers with
 * the native side. Each of the five forwarding methods passes its arguments unchanged to the
 * matching listener method. When no listener is set, the event is dropped.
 */
package com.bixolon.commonlib.parser;

public class BXLParser {
    /**
     * Null until RegisterCallback runs; while null, every forwarding method ignores its event.
     */
    private CallBackFunc callBackFunc = null;

    public void RegisterCallback(CallBackFunc c) {
        this.callBackFunc = c;
        // The listener is stored before native registration, so an event that arrives right after
        // registering already finds it.
        RegisterNativeCallback();
    }

    public void PrinterAsbCB(int dataLength, byte[] data, int cmdType)
    {
        if(callBackFunc!=null)
            callBackFunc.onPrinterAsbCB(dataLength, data, cmdType);
    }

    public void PrinterDataCB(int dataLength, byte[] data, int cmdType)
    {
        if(callBackFunc!=null)
            callBackFunc.onPrinterDataCB(dataLength, data, cmdType);
    }

    public void PrinterPowerStatusCB(int dataLength, byte[] data, int cmdType)
    {
        if(callBackFunc!=null)
            callBackFunc.onPrinterPowerStatusCB(dataLength, data, cmdType);
    }

    public void ReceiveBgatePnPCB(int bgateId, int cmdType, byte[] data)
    {
        if(callBackFunc!=null)
            callBackFunc.onReceiveBgatePnPCB(bgateId, cmdType, data);
    }

    public void ReceiveBgateAlarmCB(int bgateId, int cmdType, int dataLength, int data)
    {
        if(callBackFunc!=null)
            callBackFunc.onReceiveBgateAlarmCB(bgateId, cmdType, dataLength, data);
    }

    /**
     * Printer events carry a length, a byte array and a command type. The alarm event carries its
     * payload as a single int, and the plug-and-play event puts the command type before the bytes.
     */
    public interface CallBackFunc{
        void onPrinterAsbCB(int dataLength, byte[] data, int cmdType);
        void onPrinterDataCB(int dataLength, byte[] data, int cmdType);
        void onPrinterPowerStatusCB(int dataLength, byte[] data, int cmdType);
        void onReceiveBgateAlarmCB(int bgateId, int cmdType, int dataLength, int data);
        void onReceiveBgatePnPCB(int bgateId, int cmdType, byte[] data);
    }

    /**
     * Creates the native parser first, so the other native methods run against an existing parser.
     */
    public BXLParser(int type) {
        this.CreateParser(type);
    }

    public native void SetAsbMode(boolean enable);
    public native boolean GetAsbMode();
    public native void DataParser(byte[] data, int dataLength);
    public native void CreateParser(int type);
    public native void RegisterNativeCallback();
}
