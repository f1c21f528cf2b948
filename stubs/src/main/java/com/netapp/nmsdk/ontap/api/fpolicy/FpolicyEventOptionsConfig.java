/* Stand-in for the NetApp Manageability SDK (ONTAPI) record FpolicyEventOptionsConfig: an FPolicy event, used as a query. */
package com.netapp.nmsdk.ontap.api.fpolicy;

public class FpolicyEventOptionsConfig {

    private String eventName;

    public FpolicyEventOptionsConfig withEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }
}
