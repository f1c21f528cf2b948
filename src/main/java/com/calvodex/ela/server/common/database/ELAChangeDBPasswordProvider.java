/*
 * Encrypts and decrypts database passwords through CryptoUtil, passing the same mode argument in
 * both directions. Null and empty strings are returned unchanged, so they round-trip as is.
 */
package com.calvodex.ela.server.common.database;

import com.calvodex.ads.fw.db.changedb.password.ADSChangeDBPasswordProvider;
import com.zoho.framework.utils.crypto.CryptoUtil;

public class ELAChangeDBPasswordProvider extends ADSChangeDBPasswordProvider {
    public String getEncryptedPassword(String password) throws Exception {
        if (password != null && !password.equals("")) {
            password = CryptoUtil.encrypt(password, 2);
        }
        return password;
    }

    public String getDecryptedPassword(String password) throws Exception {
        if (password != null && !password.equals("")) {
            password = CryptoUtil.decrypt(password, 2);
        }
        return password;
    }
}
