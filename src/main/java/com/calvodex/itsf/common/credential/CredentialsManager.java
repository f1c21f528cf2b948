/*
 * Declares accessors for a credential and for its handler, both of which may throw any exception.
 */
package com.calvodex.itsf.common.credential;

public interface CredentialsManager {

    public com.calvodex.ads.fw.common.credentials.BaseCredential getCredentials() throws Exception;

    public com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler getCredentialHandler() throws Exception;
}
