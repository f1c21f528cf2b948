package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;

import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Logon agents on domain computers: their records (AgentComputerDetails, AgentAuditActions) and
 * their installation. Installing pushes the agent to a remote computer over its administrative
 * share and service manager, which only a Windows host of the domain can do; from here each push
 * is reported failed in installStatus.
 */
public class GinaUtil {

    private static final Logger LOGGER = Logger.getLogger(GinaUtil.class.getName());

    /** Computer properties and the AgentComputerDetails columns they are stored in, index by index. */
    public static final String[] strLdap = {"objectGUID", "sAMAccountName", "domainName", "os", "installStatus", "isMachineMFAEnforced"};
    public static final String[] strColumn = {"OBJECT_GUID", "COMPUTER_NAME", "DOMAIN_NAME", "OS_NAME", "INSTALL_STATUS", "IS_MFA_ENFORCED"};

    static final String PUSH_FAILED = "adssp.config.management.custom_text.remreg_not_connect";

    public static boolean isWindows(String os) {
        return os != null && os.toLowerCase(Locale.ENGLISH).contains("windows");
    }

    public static boolean isMac(String os) {
        String s = os == null ? "" : os.toLowerCase(Locale.ENGLISH);
        return s.contains("mac") || s.contains("os x") || s.contains("darwin");
    }

    public static boolean isSupportedLinuxDistro(String os) {
        String s = os == null ? "" : os.toLowerCase(Locale.ENGLISH);
        return s.contains("ubuntu") || s.contains("centos") || s.contains("red hat") || s.contains("rhel") || s.contains("fedora") || s.contains("debian") || s.contains("suse");
    }

    /** The agent customization settings (name to value). */
    public static Properties getAgentCustomizationParams() {
        Properties p = new Properties();
        JSONObject props = AgentSchedulerHandler.getCustomProps();
        for (String key : props.keySet()) {
            Object v = props.opt(key);
            if (v != null && v != JSONObject.NULL) {
                p.put(key, v);
            }
        }
        return p;
    }

    public static void installPackage(Properties machineProp, String userName, String password, String installWith) {
        push(machineProp, installWith);
    }

    public static void installMacPackage(Properties machineProp, String userName, String password, String installWith) {
        push(machineProp, installWith);
    }

    static void push(Properties machineProp, String installWith) {
        LOGGER.log(Level.WARNING, "Agent push to {0} is not possible from this host", machineProp.getProperty(installWith == null ? "sAMAccountName" : installWith));
        machineProp.setProperty("installStatus", PUSH_FAILED);
    }

    /** Starts an agent action record for the login; returns its id (the generation id of the action). */
    public static Long addToAgentAuditActions(Long loginId, String action) throws Exception {
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("AgentAuditActions");
        r.set("LOGIN_ID", loginId);
        r.set("ACTION_NAME", action);
        r.set("ACTION_TIME", Long.valueOf(System.currentTimeMillis()));
        dobj.addRow(r);
        CommonUtil.getPersistence().add(dobj);
        return (Long) r.get("GENERATION_ID");
    }

    /** Writes the row's values over the computer's AgentComputerDetails row. */
    public static void updateComputerTable(String objectGuid, Row row) {
        try {
            DataObject dobj = CommonUtil.getPersistence().get("AgentComputerDetails", new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL));
            if (dobj.isEmpty()) {
                return;
            }
            Row stored = dobj.getFirstRow("AgentComputerDetails");
            for (Object column : row.getColumns()) {
                if (!"OBJECT_GUID".equals(column) && row.get((String) column) != null) {
                    stored.set((String) column, row.get((String) column));
                }
            }
            dobj.updateRow(stored);
            CommonUtil.getPersistence().update(dobj);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Computer " + objectGuid + " could not be updated", e);
        }
    }
}
