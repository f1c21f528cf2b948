package com.calvodex.ela.server.technician;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Account helpers of the product over the platform's authentication.
 */
public final class ELAAuthUtil {

    private static final Logger LOGGER = Logger.getLogger(ELAAuthUtil.class.getName());

    private ELAAuthUtil() {
    }

    /**
     * Creates the technician's account from the user, login, account, password, contact, view and
     * role rows of the data object: the platform checks the password against its profile, stores
     * it hashed and adds the status rows, then writes every row in one go. The persistence named
     * (the synchronised one for a centralised request) is the product's single store, which the
     * platform writes to.
     *
     * @return the written data object, with the ids the database assigned (AaaUser.USER_ID ...)
     * @throws PasswordException when the password breaks the profile's rule
     */
    public static DataObject createUserAccount(DataObject dataObject, Persistence persistence) throws DataAccessException, PasswordException {
        LOGGER.log(Level.FINE, "Creating user account {0}", dataObject.getFirstValue("AaaLogin", "NAME"));
        return AuthUtil.createUserAccount(dataObject);
    }
}
