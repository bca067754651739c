/*
 * Callback through which a BgatePnPEvent, a device plugged in or out, arrives.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface BgatePnPListener extends EventListener {
	void bgatePnPOccurred(BgatePnPEvent event);
}
