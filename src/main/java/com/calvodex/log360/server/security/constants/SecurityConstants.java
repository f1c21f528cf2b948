/*
 * Holds the JSON key names that CryptoManager's encrypt and decrypt methods read from the
 * key-details object.
 */
package com.calvodex.log360.server.security.constants;

public class SecurityConstants
{

    //Asymmetric
    public static final String PUBLIC_KEY = "PUBLIC_KEY";
    public static final String PRIVATE_KEY = "PRIVATE_KEY";
    public static final String KEY_ALGORITHM = "KEY_ALGORITHM";

}
