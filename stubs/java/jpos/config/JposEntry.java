/*
 * Stand-in for the JposEntry of Bixolon's Android printer SDK (served by no registry): one device
 * of the stand-in BXLConfigLoader's configuration.
 */
package jpos.config;

import java.io.Serializable;

public class JposEntry implements Serializable {
    public final String logicalName;
    public final int deviceCategory;
    public final String productName;
    public final int deviceBus;
    public final String address;

    public JposEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        this.logicalName = logicalName;
        this.deviceCategory = deviceCategory;
        this.productName = productName;
        this.deviceBus = deviceBus;
        this.address = address;
    }

    public String getLogicalName() {
        return logicalName;
    }
}
