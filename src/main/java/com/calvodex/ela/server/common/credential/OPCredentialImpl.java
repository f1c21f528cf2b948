/*
 * Deprecated adapter that names CREDENTIAL_ID as the column holding credential identifiers.
 */
package com.calvodex.ela.server.common.credential;

import com.calvodex.itsf.common.credential.CredentialAdapter;

@Deprecated
public class OPCredentialImpl implements CredentialAdapter {

    @Override
    public String getCredentialIDColumn() {
        return "CREDENTIAL_ID";
    }
    
}
