/*
 * Binds the base authentication behavior to the ActiveDirectory tag, which constructDirectoryInfo
 * uses to look up this provider's enabled authenticators.
 */
package com.calvodex.idmf.fw.authentication.providers;

import com.calvodex.idmf.fw.authentication.IDMBaseAuthenticationImpl;

public class IDMBaseActiveDirectoryAuthenticationImpl extends IDMBaseAuthenticationImpl {

    public static final String TAG_NAME = "ActiveDirectory";

    @Override
    public String getTagName() throws Exception{
        return IDMBaseActiveDirectoryAuthenticationImpl.TAG_NAME;
    }

}
