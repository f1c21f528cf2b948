/* Stand-in for the NetApp Manageability SDK (ONTAPI) record FpolicyExternalEngineInfo: an FPolicy external engine, used as a query. */
package com.netapp.nmsdk.ontap.api.fpolicy;

public class FpolicyExternalEngineInfo {

    private String engineName;

    public FpolicyExternalEngineInfo withEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }
}
