package com.calvodex.ads.fw.common.credentials.handler;

import com.calvodex.ads.fw.common.db.DBUtil;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A credential kind, named as in ADSAuthCredentialTypes.AUTH_TYPE_NAME (for example OAUTH2,
 * KEY_BASED, SSH, DOMAIN).
 */
public class CredentialType implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(CredentialType.class.getName());

    private final String type;
    private Long authTypeId = null;

    public CredentialType(String type) {
        this.type = type;
    }

    public CredentialType(String type, Long authTypeId) {
        this.type = type;
        this.authTypeId = authTypeId;
    }

    public String getType() {
        return type;
    }

    /**
     * The AUTH_TYPE_ID of this type, read once from ADSAuthCredentialTypes; null when the type is
     * not registered there.
     */
    public Long getAuthTypeId() {
        if (authTypeId == null) {
            try {
                Row typeRow = DBUtil.getRowFromTable("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", type);
                if (typeRow != null) {
                    authTypeId = (Long) typeRow.get("AUTH_TYPE_ID");
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to read the id of credential type " + type, e);
            }
        }
        return authTypeId;
    }

    @Override
    public String toString() {
        return type;
    }
}
