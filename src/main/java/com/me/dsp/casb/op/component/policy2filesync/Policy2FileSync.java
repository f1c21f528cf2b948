/*
 * Builds an XML document of the enabled policies and their profiles from Policy2DataManager. It
 * streams that document to the HTTP response as the single entry of a zip archive. toXml writes
 * one policy element per map entry, with its non-null columns as attributes, and nests each
 * profile inside with its escaped configuration as text. attribute handles the escaping and skips
 * null values.
 */
package com.me.dsp.casb.op.component.policy2filesync;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.me.dsp.casb.op.component.config.policy2.Policy2DataManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Sends the gateway its policy file: the enabled cloud application policies with their enabled
 * profiles, as cp-policy-customer.xml inside a zip.
 */
public class Policy2FileSync {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void sendPolicyAsZipFile(HttpServletResponse response) throws Exception {
        Map<Row, List<Row>> policies = new Policy2DataManager().getEnabledPoliciesAndProfiles(null, null, null, null, null);
        // The whole XML is built in memory before anything is written to the response.
        byte[] policyFile = toXml(policies).getBytes(StandardCharsets.UTF_8);
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"policy2.zip\"");
        OutputStream out = response.getOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // The entry name inside the archive comes from CasbPath.pc_name.
        zip.putNextEntry(new ZipEntry(CasbPath.pc_name));
        zip.write(policyFile);
        zip.closeEntry();
        // finish writes the end of the archive without closing the response's output stream.
        zip.finish();
        out.flush();
        LOGGER.log(Level.INFO, "Casb_Op - sendPolicyAsZipFile - {0} policies sent", policies.size());
    }

    static String toXml(Map<Row, List<Row>> policies) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<policies>\n");
        for (Map.Entry<Row, List<Row>> policy : policies.entrySet()) {
            Row row = policy.getKey();
            xml.append("  <policy");
            // Column names become lower-case attribute names, so POLICY_ID becomes policy_id.
            for (String column : new String[]{"POLICY_ID", "POLICY_NAME", "SUITE", "SERVICE", "OBJECT", "ACTIVITY", "ACTION"}) {
                attribute(xml, column.toLowerCase(), row.get(column));
            }
            xml.append(">\n");
            for (Row profile : policy.getValue()) {
                xml.append("    <profile");
                attribute(xml, "profile_id", profile.get("PROFILE_ID"));
                attribute(xml, "profile_name", profile.get("PROFILE_NAME"));
                xml.append('>');
                Object config = profile.get("PROFILE_CONFIG");
                // The configuration is escaped as text, so markup inside it arrives as character
                // data; for example, < becomes &lt;.
                xml.append(config == null ? "" : StringEscapeUtils.escapeXml10(config.toString()));
                xml.append("</profile>\n");
            }
            xml.append("  </policy>\n");
        }
        return xml.append("</policies>\n").toString();
    }

    private static void attribute(StringBuilder xml, String name, Object value) {
        // A null value leaves the attribute out entirely rather than writing an empty one.
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml10(value.toString())).append('"');
        }
    }
}
