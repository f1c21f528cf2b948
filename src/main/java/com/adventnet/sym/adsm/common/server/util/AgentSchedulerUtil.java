package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Logon agent schedules: the computers' details and the results of agent actions, and the logon
 * script that enrolls users at logon.
 */
public class AgentSchedulerUtil {

    static final String SCRIPT_DIR = "bin";
    static final String SCRIPT_NAME = "ADSSPEnrollment.vbs";

    /** The computer's stored details (objectGUID, sAMAccountName, domainName, os); empty when unknown. */
    public static Properties getDetails(String objectGuid) throws Exception {
        Properties p = new Properties();
        DataObject dobj = CommonUtil.getPersistence().get("AgentComputerDetails", new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL));
        if (!dobj.isEmpty()) {
            Row r = dobj.getFirstRow("AgentComputerDetails");
            for (int i = 0; i < GinaUtil.strLdap.length; i++) {
                Object v = r.get(GinaUtil.strColumn[i]);
                if (v != null) {
                    p.put(GinaUtil.strLdap[i], v.toString());
                }
            }
        }
        return p;
    }

    /** Records the result of an agent action on the computer. */
    public static void addToAuditActionResult(String objectGuid, Long generationId, String status) throws Exception {
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("AgentAuditActionResult");
        r.set("GENERATION_ID", generationId);
        r.set("OBJECT_GUID", objectGuid);
        r.set("STATUS", status);
        dobj.addRow(r);
        CommonUtil.getPersistence().add(dobj);
    }

    static File getScriptFile() {
        return new File(System.getProperty("server.home", "."), SCRIPT_DIR + File.separator + SCRIPT_NAME);
    }

    /** Writes the logon script that opens the enrollment page of the access URL. */
    public static void writeScriptFile() throws Exception {
        File script = getScriptFile();
        script.getParentFile().mkdirs();
        String url = com.calvodex.adssp.server.admin.AccessURLHandler.getAccessURL();
        String text = "Set shell = CreateObject(\"WScript.Shell\")\r\nshell.Run \"" + url + "/showLogin.cc?enroll=true\"\r\n";
        FileOutputStream out = new FileOutputStream(script);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** Copies the logon script for the policy; SCRIPT_PATH and SCRIPT_NAME name the copy. */
    public static Properties copyScriptFile(Long policyId) throws Exception {
        File script = getScriptFile();
        File copy = new File(script.getParentFile(), "ADSSPEnrollment_" + policyId + ".vbs");
        Files.copy(script.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties p = new Properties();
        p.setProperty("SCRIPT_PATH", copy.getAbsolutePath());
        p.setProperty("SCRIPT_NAME", copy.getName());
        return p;
    }
}
