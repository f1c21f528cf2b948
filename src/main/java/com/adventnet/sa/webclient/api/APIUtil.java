/*
 * Holds one static access check that returns normally when the caller may proceed and otherwise
 * throws an Exception whose message is the JSON text of an ADSErrorHandler error object. A request
 * carrying USERNAME must name a product super admin with a matching PASSWORD. A request without it
 * passes only when it comes from the same host and was not forwarded by a proxy.
 */
package com.adventnet.sa.webclient.api;

import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.security.cryptography.CryptoManager;
import com.calvodex.ela.server.security.cryptography.RSAKeyPairGenerator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class APIUtil {

    public static enum CRYPTOGRAPHY_USED{
        ENCRYPTION_RSA,NONE;
    }

    public static void isUserAuthenticated(HttpServletRequest request, CRYPTOGRAPHY_USED cryptographyUsed) throws Exception {
        String userName = request.getParameter("USERNAME");
        String clientHost = request.getRemoteAddr();

        if(userName != null && !userName.equalsIgnoreCase("")) {
            String password = request.getParameter("PASSWORD");
            String decryptedPassword = null;
            // ENCRYPTION_RSA decrypts the password with the server's RSA private key. Any value
            // other than the two constants, including null, leaves decryptedPassword null.
            if(cryptographyUsed == CRYPTOGRAPHY_USED.ENCRYPTION_RSA){
                decryptedPassword = CryptoManager.decrypt(CryptoManager.AsymmetricEncryptDecryptAlgorithm.RSA_ECB_PKCS1PADDING, password, new JSONObject().put("PRIVATE_KEY",RSAKeyPairGenerator.getPrivateKey()), CryptoManager.Cryptography.ASYMMETRIC);
            }else if(cryptographyUsed == CRYPTOGRAPHY_USED.NONE){
                decryptedPassword = password;
            }
            String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
            // The authenticator can be swapped through the PRODUCT_AUTHENTICATION_CLASS product
            // parameter. The named class is loaded by reflection and must extend
            // ADSProductAuthenticator, or the cast throws.
            ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(authenticatorClass).newInstance();
            if( !authenticator.isProductSuperAdmin(userName, decryptedPassword) ) {
                throw new Exception(ADSErrorHandler.getErrorObject("00003000").toString());
            }
        } else {
            // Callers look for error code "00007" to recognise this refusal of a non-local
            // request.
            if( !CommonUtil.isSameHost(clientHost) || ProxyUtil.isForwardedRequest(request) ) {
                throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
            }
        }
    }
}
