/*
 * Holds string constants that name Azure attribute and setting keys; OBJECT_ID holds the key id.
 */
package com.calvodex.idmf.fw.directory.azure;

public class IDMAzureAttributeConstants {

    public static final String OBJECT_ID = "id";
    public static final String DISABLE_PASSWORD_EXPIRATION = "DisablePasswordExpiration";
    public static final String DISABLE_STRONG_PASSWORD = "DisableStrongPassword";
    public static final String USER_PRINCIPAL_NAME = "userPrincipalName";
}
