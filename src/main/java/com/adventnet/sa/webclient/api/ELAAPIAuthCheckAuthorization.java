/*
 * Adds a credential check on top of the role checks of ELAAPIAuthorization. The parent check runs
 * first, and a parent exception stops the call before the header is read. Its result is what this
 * method returns. Credentials come from the authorization header in the form
 * username=<Base64>&password=<Base64>, decoded as UTF-8, and a named user must be a product super
 * admin.
 */
package com.adventnet.sa.webclient.api;

import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class ELAAPIAuthCheckAuthorization extends  ELAAPIAuthorization{

    private Logger logger = Logger.getLogger("ELAAPIAuthCheckAuthorization");

    @Override
    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        boolean isValidReq = super.isAuthorized(request);
        logger.log(Level.INFO,"Authoring API call in ELAAPIAuthCheckAuthorization");

        String authoHeader=request.getHeader("authorization");
        Map<String,String> keyValuePairs = new HashMap<String, String>();

        // The header must be present, and each &-separated pair must contain an '='. A later
        // duplicate key replaces an earlier one. Trailing '=' padding is dropped by split, and the
        // Base64 decoder accepts the unpadded value.
        for (String keyValuePair : authoHeader.split("&") ) {

            String[] keyAndValue = keyValuePair.split("=");

            String key = keyAndValue[0];
            String value = keyAndValue[1];
            byte[] paramBytes = value.getBytes();
            value = new String(Base64.decodeBase64(paramBytes), StandardCharsets.UTF_8);

            keyValuePairs.put( key, value );
        }

        String userName = keyValuePairs.get( "username" );
        String password = keyValuePairs.get( "password" );

        // Without a username, a forwarded request is refused with INVALID_PARAMS, while a direct
        // one passes on the parent's result alone.
        if(userName != null && !userName.equalsIgnoreCase("")) {
            String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
            ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(authenticatorClass).newInstance();
            if( !authenticator.isProductSuperAdmin(userName, password) ) {
                throw new Exception(ELAAPIErrorHandler.ACCESS_DENIED);
            }
        } else if( ProxyUtil.isForwardedRequest(request) ) {
            //user parameter not available and request is forwarded
            throw new Exception(ELAAPIErrorHandler.INVALID_PARAMS);
        }


        return isValidReq;

    }


}
