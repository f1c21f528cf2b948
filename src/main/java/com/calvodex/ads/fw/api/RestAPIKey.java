package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handshake key this server sends with its calls to the servers it works with, which check it
 * back with this server. It is made once, at random, and kept in ADSProductParams (PARAM_NAME
 * HANDSHAKE_KEY).
 */
public class RestAPIKey {

    private static final Logger LOGGER = Logger.getLogger(RestAPIKey.class.getName());
    private static final String PARAM_NAME = "HANDSHAKE_KEY";
    private static volatile RestAPIKey instance = null;

    private final String key;

    private RestAPIKey(String key) {
        this.key = key;
    }

    /**
     * The key, read (or made and stored) on the first call.
     */
    public static RestAPIKey getInstance() {
        if (instance == null) {
            synchronized (RestAPIKey.class) {
                if (instance == null) {
                    instance = new RestAPIKey(loadKey());
                }
            }
        }
        return instance;
    }

    public static String getKey() {
        return getInstance().key;
    }

    private static String loadKey() {
        try {
            Persistence persistence = DBHandler.getPersistenceObject();
            DataObject dataObject = persistence.get("ADSProductParams", new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), PARAM_NAME, 0));
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstRow("ADSProductParams").get("PARAM_VALUE");
            }
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder key = new StringBuilder();
            for (byte b : bytes) {
                key.append(String.format("%02x", b));
            }
            Row row = new Row("ADSProductParams");
            row.set("PARAM_NAME", PARAM_NAME);
            row.set("PARAM_VALUE", key.toString());
            dataObject.addRow(row);
            persistence.add(dataObject);
            return key.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Handshake key could not be read", e);
            return null;
        }
    }
}
