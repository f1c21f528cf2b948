package com.calvodex.ela.server.archive.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base for the per-storage handlers. Each subclass keeps one history row per distinct settings
 * combination of a configuration, and marks the row currently in use with IS_ACTIVE.
 */
public abstract class AbstractArchiveStorageConfigHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractArchiveStorageConfigHandler.class.getName());

    /**
     * updating the configuration
     * @param reqJsonObject
     * @param configID
     * @param oldLocationType
     */
    abstract void updateConfig(JSONObject reqJsonObject, Long configID, Long oldLocationType);

    /**
     * Creating the new configuration
     * @param reqJsonObject
     */
    abstract void newConfig(JSONObject reqJsonObject);

    /**
     * Setting the configuration
     * @param configId
     */

    abstract void setConfig(Long configId);

    /**
     * Getting the archive configuration
     * @param resJsonObj
     * @param archiveConfiguration
     */
    abstract void getArchiveConfiguration(JSONObject resJsonObj, ArchiveConfiguration archiveConfiguration);

    /**
     * @param tableName     tableName
     * @param uniqueId      uniqueId
     *
     * During editing a configuration setting the corresponding history to active state
     */
    protected static void updateIsActiveTrue(String tableName, Long uniqueId){
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            // Matches on the table's ID column, so only that one history row is flagged. Other
            // rows of the same configuration are left as they are and have to be deactivated
            // beforehand.
            Criteria updateCriteria = new Criteria(Column.getColumn(tableName, "ID"), uniqueId, QueryConstants.EQUAL);
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("IS_ACTIVE", true);

            PersistenceDBUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException dataAccessException){
            // The error is logged and swallowed, so the caller gets no sign that the row stayed
            // inactive.
            LOGGER.log(Level.SEVERE, "Updation Failed", dataAccessException);
        }
    }
}
