/*
 * Callback through which a PortReadEvent carrying status or data bytes arrives.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface PortReadListener extends EventListener {
	void portReadOccurred(PortReadEvent event);
}
