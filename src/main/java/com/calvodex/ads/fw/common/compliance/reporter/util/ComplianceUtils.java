/*
 * Looks up compliance policies through the report layout each one points to, and turns the
 * layout's LAYOUT_NAME, a text key, into words of a chosen language. Both lookups start from the
 * same ADSLayout query, inner-join CompliancePolicy on LAYOUT_ID and add a criteria on the policy.
 * One lookup takes a single policy by POLICY_ID for its name; the other takes every predefined
 * policy for the global search list. Names go through resolve, which falls back to the bare key
 * when the bundle cannot give a text.
 */
package com.calvodex.ads.fw.common.compliance.reporter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the compliance reports: a policy (CompliancePolicy: POLICY_ID, LAYOUT_ID,
 * IS_PREDEFINED) is shown as its report layout (ADSLayout: LAYOUT_ID, LAYOUT_NAME, a text key).
 */
public class ComplianceUtils {

    private static final Logger LOGGER = Logger.getLogger(ComplianceUtils.class.getName());

    /** The kinds of change audited for compliance policies and their schedules. */
    public enum AuditActionType {
        CREATE, UPDATE, DELETE, ENABLE, DISABLE, RUN
    }

    private ComplianceUtils() {
    }

    /**
     * Unlike resolve, this does not catch a failed lookup: any exception from the bundle reaches
     * the caller.
     */
    public static String getMessage(Locale locale, String key) {
        return I18N.getInstance().getBundle(locale).getString(key);
    }

    /** The report layouts, to be joined by the caller to what it needs. */
    public static SelectQuery getSelectQueryWithAllComplianceTables() {
        // Only the layout table is selected here; each caller adds the CompliancePolicy join, its
        // columns and its own criteria.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLayout"));
        query.addSelectColumn(Column.getColumn("ADSLayout", "*"));
        return query;
    }

    /** The policy's name in the language; null when there is no such policy. */
    public static String getComplianceName(Long complianceId, Locale locale) {
        try {
            SelectQuery query = getSelectQueryWithAllComplianceTables();
            // An inner join, so a layout with no policy, or a policy whose LAYOUT_ID matches no
            // layout, gives no row.
            query.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("CompliancePolicy", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), complianceId, QueryConstants.EQUAL));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            if (dataObject.isEmpty()) {
                return null;
            }
            // The first layout row is taken, since one POLICY_ID picks one policy and so one
            // layout.
            return resolve(I18N.getInstance().getBundle(locale), (String) dataObject.getFirstValue("ADSLayout", "LAYOUT_NAME"));
        } catch (Exception e) {
            // A failed query or lookup gives null, the same answer as an unknown id, so callers
            // cannot tell the two apart.
            LOGGER.log(Level.WARNING, "Name of compliance " + complianceId + " not readable", e);
            return null;
        }
    }

    /** The predefined policies as global search entries: ID, NAME (in the user's language), TYPE. */
    public static JSONArray getComplianceDataForGlobalSearch(ClientRequestHandler requestHandler, Long userId) throws Exception {
        JSONArray entries = new JSONArray();
        // The bundle is picked by the user's id rather than by a locale.
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        SelectQuery query = getSelectQueryWithAllComplianceTables();
        query.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CompliancePolicy", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        for (Iterator<?> rows = dataObject.getRows("CompliancePolicy"); rows.hasNext();) {
            Row policy = (Row) rows.next();
            // The layout row is found by the policy's LAYOUT_ID inside the data object already
            // fetched, so no query is run per policy.
            Row layout = dataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), policy.get("LAYOUT_ID"), QueryConstants.EQUAL));
            JSONObject entry = new JSONObject();
            entry.put("ID", policy.get("POLICY_ID"));
            // When no layout row is found the entry is still listed, with a null NAME.
            entry.put("NAME", layout == null ? null : resolve(rb, (String) layout.get("LAYOUT_NAME")));
            entry.put("TYPE", "COMPLIANCE");
            entries.put(entry);
        }
        return entries;
    }

    /**
     * A null key gives null. A key the bundle cannot resolve is returned as it is, so a missing
     * text shows the raw key instead of failing the whole list.
     */
    private static String resolve(ADSResourceBundle rb, String key) {
        try {
            return key == null ? null : rb.getString(key);
        } catch (Exception e) {
            return key;
        }
    }
}
