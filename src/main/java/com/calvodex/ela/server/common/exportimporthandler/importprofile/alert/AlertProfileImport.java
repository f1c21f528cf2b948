/*
 * Handles importing alert profiles through a single shared instance. init records the user, admin
 * flag, client view and the tag "Alert" in the inherited holder, and createBackUpProfile later
 * reads the user and admin flag from it. Backup and restore rename the profile's NotificationType
 * and LACriteria rows together, so the two names stay paired. checkExistingProfile asks
 * CorrelationUtil whether a rule with the name exists, and deleteBackupProfile passes the id to
 * AlertProfileActionHandler.
 */
package com.calvodex.ela.server.common.exportimporthandler.importprofile.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.alerts.AlertProfileActionHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.exportimporthandler.importprofile.ProfileImport;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertProfileImport extends ProfileImport {
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AlertProfileImport instance = null;
    private final Logger logger = Logger.getLogger(AlertProfileImport.class.getName());

    public static AlertProfileImport getInstance() {
        // Every caller gets the same object, so values that one init call stores in dataInstance
        // stay in place for later callers until init runs again.
        if (instance == null) {
            instance = new AlertProfileImport();
        }
        return instance;
    }

    @Override
    public void init(Long userId, boolean isAdmin, Long clientViewid) throws JSONException {
        super.dataInstance.setUserId(userId);
        super.dataInstance.setAdmin(isAdmin);
        super.dataInstance.setClientViewid(clientViewid);
        super.dataInstance.setTagName("Alert");
        JSONObject data = new JSONObject();
        // The data object starts with only isHandlingNeeded set to false.
        data.put("isHandlingNeeded", false);
        super.dataInstance.setData(data);
    }

    @Override
    public boolean checkExistingProfile(String profileName) {
        try {
            // The check uses the locale currently held by ResourceBundleMgr. Any exception is
            // printed and treated as "no such profile".
            if (CorrelationUtil.checkIfRuleAvailable(profileName, ResourceBundleMgr.getInstance().getLocale())) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean createBackUpProfile(Long profileId) {
        // An id of -1 means there is no profile, so nothing is queried and false is returned.
        if (profileId != -1) {
            try {
                JSONObject result = AlertUtil.isDefaultProfile(profileId);
                // Only a profile that is neither default nor correlation gets a backup, and only
                // if validateProfiles accepts it for the user id and admin flag that init stored.
                if (!result.getBoolean("isDefault") && !result.getBoolean("isCorrelation") && AlertUtil.validateProfiles(profileId, super.dataInstance.getUserId(), super.dataInstance.isAdmin())) {
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
                    sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
                    sql.addSelectColumn(Column.getColumn("LACriteria", "*"));
                    // The join pairs each NotificationType row with the LACriteria row whose
                    // CRIT_ID equals its NOTIFID.
                    sql.addJoin(new Join("NotificationType", "LACriteria", new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
                    sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), profileId, 0));
                    DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
                    if (!dobj.isEmpty()) {
                        // The suffix is a random number from 0 to 9999, for example "Logon Alert"
                        // becomes "Logon Alert_4821". Both rows get the same suffix.
                        SecureRandom rand = new SecureRandom();
                        String randNumber = String.valueOf(rand.nextInt(10000));
                        Row notifRow = dobj.getRow("NotificationType");
                        notifRow.set("NOTIFNAME", notifRow.get("NOTIFNAME").toString() + "_" + randNumber);
                        dobj.updateRow(notifRow);
                        Row criRow = dobj.getRow("LACriteria");
                        criRow.set("CRITERIA_NAME", criRow.get("CRITERIA_NAME").toString() + "_" + randNumber);
                        dobj.updateRow(criRow);
                        // Both renamed rows are written in one update call, so true is returned
                        // only after the rename is stored.
                        PersistenceDBUtil.getPersistence().update(dobj);
                        return true;
                    }
                }
            } catch (Exception ex) {
                // Errors are logged at INFO level and reported as false.
                logger.log(Level.INFO, "Error while creating Alert profile backup {0}", ex.toString());
            }
        }
        return false;
    }

    @Override
    public void restoreBackUpProfile(Long profileId, String profileName) {
        // Nothing happens for the -1 id or an empty name.
        if (profileId != -1 && !"".equals(profileName)) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationType"));
            sql.addSelectColumn(Column.getColumn("NotificationType", "*"));
            sql.addSelectColumn(Column.getColumn("LACriteria", "*"));
            sql.addJoin(new Join("NotificationType", "LACriteria", new String[]{"NOTIFID"}, new String[]{"CRIT_ID"}, 1));
            sql.setCriteria(new Criteria(Column.getColumn("NotificationType", "NOTIFID"), profileId, 0));
            try {
                DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
                if (!dobj.isEmpty()) {
                    Row notifRow = dobj.getRow("NotificationType");
                    // Both rows get the given name back, which replaces the suffixed backup name.
                    notifRow.set("NOTIFNAME", profileName);
                    dobj.updateRow(notifRow);
                    Row criRow = dobj.getRow("LACriteria");
                    criRow.set("CRITERIA_NAME", profileName);
                    dobj.updateRow(criRow);
                    PersistenceDBUtil.getPersistence().update(dobj);
                }
            } catch (Exception ex) {
                // The method returns void, so a failed restore is visible only in this log.
                logger.log(Level.INFO, "Error while restoring Alert profile backup {0}", ex.toString());
            }
        }
    }

    @Override
    public boolean deleteBackupProfile(Long notifId) {
        try {
            // The handler's result is passed straight through. An exception is logged and reported
            // as false.
            return AlertProfileActionHandler.getInstance().deleteAlert(notifId);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while deleting Alert Profile {0}", ex.toString());
        }
        return false;
    }

    @Override
    public boolean doCleanUp(JSONObject result, Map commonData) throws Exception {
        // Does no cleanup work and always reports success.
        return true;
    }

    @Override
    public JSONObject doImport(String tagValue, Map commonData) {
        // Always returns null, without reading tagValue or commonData.
        return null;
    }
}
