package com.adventnet.la.util;

import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

/**
 * The cipher of stored secrets, set up once with the installation's crypt tag before the first
 * value is encrypted or decrypted.
 */
public class EnDecryptImplSingleton {

    private static EnDecrypt instance = null;

    public static synchronized EnDecrypt getInstance() {
        if (instance == null) {
            EnDecryptUtil.getCryptTag();
            instance = new EnDecryptAES256Impl();
        }
        return instance;
    }
}
