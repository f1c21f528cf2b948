/*
 * Supplies SCIM settings to the framework: no user properties, SAML required for SCIM
 * configuration, and a maximum license count field. Consumed licenses are counted as the
 * provisioned users of the given app configuration.
 */
package com.calvodex.adssp.server.api.idmf;

import com.calvodex.idmf.fw.iamapps.server.scim.IDMAbstractBaseSCIMImpl;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;

import org.json.JSONObject;

public class IDMSCIMImpl extends IDMAbstractBaseSCIMImpl {

    public JSONObject getUserProps(Long loginId) {
        return null;
    }

    public boolean isSAMLRequiredForSCIMConfig() {
        return true;
    }

    @Override
    public long getConsumedLicenseCount(Long appConfigId) {
       return IDMSCIMHandler.getProvisionedUsersCount(appConfigId);
    }

    @Override
    public boolean hasMaxLicenseCountField() {
        return true;
    }
}
