package com.calvodex.dsp.framework.mickey.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;

/**
 * Account helpers of the product over the platform's authentication.
 */
public final class DSPAuthUtil {

    private DSPAuthUtil() {
    }

    /**
     * Creates the technician's account from the user, login, account, password and role rows of
     * the data object: the platform checks and hashes the password and adds the status rows. The
     * persistence named is the product's single store, which the platform writes to.
     */
    public static DataObject createUserAccount(WritableDataObject dataObject, Persistence persistence) throws Exception {
        return AuthUtil.createUserAccount(dataObject);
    }
}
