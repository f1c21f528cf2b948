/*
 * Fills security-related columns of an event row from a cached security descriptor, after the
 * parent processor has done its default handling. The descriptor is looked up through
 * SecurityObjectCacheAPI by the event's SECURITY_UNIQUE_KEY together with the row's SERVER_ID.
 * Each column is written only while it is still null, so values already on the row are kept.
 */
package com.calvodex.dsp.fileanalysis.objects.eventVariables;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.objects.security.SecurityDescriptor;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;

import org.json.JSONObject;

public class SecurityIdProcessor extends DefaultEventVariableProcessor {

    public SecurityIdProcessor(Row row) {
        super(row);
    }

    @Override
    public boolean processEventVariables(Row eventRow, JSONObject eventObject) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        super.processEventVariables(eventRow, eventObject);
        try {
            // When no stored descriptor exists, the cache returns a placeholder built from the key
            // alone, so lookups for unknown keys still reach the column writes below.
            SecurityDescriptor sd = SecurityObjectCacheAPI.getInstance().getSecurityDescriptor((String) eventObject.get("SECURITY_UNIQUE_KEY"), (Long) eventRow.get("SERVER_ID"));
            if (sd != null) {
                if (eventRow.get("OWNER_SID") == null) {
                    eventRow.set("OWNER_SID", sd.ownerSid);
                }
                if (eventRow.get("FILE_OWNER") == null) {
                    // The owner name is preferred; when the name is null the SID is written
                    // instead, so FILE_OWNER then shows the raw SID.
                    if (sd.ownerName != null) {
                        eventRow.set("FILE_OWNER", sd.ownerName);
                    } else {
                        eventRow.set("FILE_OWNER", sd.ownerSid);
                    }
                }
                if (eventRow.get( "IS_EXCESSIVE")==null) {
                    eventRow.set("IS_EXCESSIVE", sd.isExcessive);
                }
                if (eventRow.get( "BLOCKED_INHERITANCE")==null) {
                    eventRow.set("BLOCKED_INHERITANCE", sd.isInheritanceBlocked);
                }
                // Rows of the DspFANSecurityDescriptorReport table never get OWNER_DEPARTMENT.
                // Other rows get the descriptor's department, or the localized unassigned label
                // when that is null.
                if (!"DspFANSecurityDescriptorReport".equals(eventRow.getTableName())) {
                    if (eventRow.get("OWNER_DEPARTMENT") == null) {
                        eventRow.set("OWNER_DEPARTMENT", sd.department != null ? sd.department : rb.getString("fap.reports.unassigned_owner_department"));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure returns false after printing the trace. That includes a
            // ClassCastException when SECURITY_UNIQUE_KEY is not a String or SERVER_ID is not a
            // Long. Columns set before the failure stay set.
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
