package com.bixolon.commonlib.log;

import android.util.Log;

/**
 * Logging of the connectivity classes through android.util.Log. The int is the caller's log
 * level; every message is logged.
 */
public class LogService {

	public static void LogE(int level, String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogD(int level, String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogV(int level, String tag, String msg) {
		Log.v(tag, msg);
	}

	// Received (Rx) and sent (Tx) bytes, as hex after the header.
	public static void DumpRx(String header, byte[] data, int len) {
		Log.d("LogService", header + hex(data, len));
	}

	public static void DumpTx(String header, byte[] data, int len) {
		Log.d("LogService", header + hex(data, len));
	}

	private static String hex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format(" %02X", data[i]));
		}
		return sb.toString();
	}
}
