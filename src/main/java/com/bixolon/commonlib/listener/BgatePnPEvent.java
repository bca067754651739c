package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * A device plugged into or out of a Bgate port, with its plug-and-play information.
 */
public class BgatePnPEvent extends EventObject {

	public final int commandType;
	public final int connPortId;
	public final byte[] pnpInfo;

	public BgatePnPEvent(Object source, int commandType, int connPortId, byte[] pnpInfo) {
		super(source);
		this.commandType = commandType;
		this.connPortId = connPortId;
		this.pnpInfo = pnpInfo;
	}
}
