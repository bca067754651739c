package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * An alarm a Bgate reported for one zone of one port.
 */
public class BgateAlarmEvent extends EventObject {

	public final int commandType;
	public final int connPortId;
	public final int zoneId;
	public final int alarmType;

	public BgateAlarmEvent(Object source, int commandType, int connPortId, int zoneId, int alarmType) {
		super(source);
		this.commandType = commandType;
		this.connPortId = connPortId;
		this.zoneId = zoneId;
		this.alarmType = alarmType;
	}
}
