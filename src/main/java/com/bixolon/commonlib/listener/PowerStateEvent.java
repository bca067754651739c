package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * A connection came up (powerState 1000) or went down (1001); exceptionFlag tells a failure.
 */
public class PowerStateEvent extends EventObject {

	public final int powerState;
	public final boolean exceptionFlag;

	public PowerStateEvent(Object source, int powerState, boolean exceptionFlag) {
		super(source);
		this.powerState = powerState;
		this.exceptionFlag = exceptionFlag;
	}
}
