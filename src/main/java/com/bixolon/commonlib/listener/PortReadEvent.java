package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * Data the parser read from the device; readType 0 for status (ASB), 1 for data.
 */
public class PortReadEvent extends EventObject {

	public final int commandType;
	public final int readType;
	public final byte[] data;

	public PortReadEvent(Object source, int commandType, int readType, byte[] data) {
		super(source);
		this.commandType = commandType;
		this.readType = readType;
		this.data = data;
	}
}
