/*
 * Callback through which a PowerStateEvent, a connection going up or down, arrives.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface PowerStateListener extends EventListener {
	void powerStateOccurred(PowerStateEvent event);
}
