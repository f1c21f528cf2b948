/*
 * Gives fixed identity answers for a single-account setup. Account, app and current user ids are
 * all 1, every user counts as admin, and setCurrentZaaid ignores its argument and returns "1".
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterIamBase;

public class AdapterIamOp implements AdapterIamBase {

    @Override
    public Long getUserIdForDspReports() {

        // Falls back to user id 1 when there is no credential or the credential carries no user
        // id.
        if (null != AuthUtil.getUserCredential()) {
            Credential credential = AuthUtil.getUserCredential();
            if (null != credential.getUserId()) {
                return credential.getUserId();
            }
        }
        return 1L;
    }

    @Override
    public String getCurrentZaaid() {
        // Always 1 for on-premise accounts
        return "1";
    }

    @Override
    public String setCurrentZaaid(String zaaid) throws Exception {
        return "1";
    }

    @Override
    public String getZohoLogsAppId() {
        final String APP_ID = "1";
        return APP_ID;
    }

    @Override
    public Long getCurrentZuid() throws Exception {
        return 1L;
    }

    @Override
    public Boolean isAdminUser() {
        return true;
    }
}
