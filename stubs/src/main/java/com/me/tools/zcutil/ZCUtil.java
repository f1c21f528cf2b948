/* Stand-in for the usage-telemetry connection; never connected, no customer is registered. */
package com.me.tools.zcutil;

import java.util.Properties;

public class ZCUtil {

    public boolean getConnectStatus() {
        return false;
    }

    public boolean isNewCustomer() {
        return false;
    }

    public Properties getConfValue() {
        return new Properties();
    }

    public Properties getCustomerDetails() {
        return new Properties();
    }

    public String getCreatorId() {
        return null;
    }

    /** Registers nothing; null stands for no customer id. */
    public String addNewCustomer(Properties customer, String appName, String formName, Properties proxy) {
        return null;
    }
}
