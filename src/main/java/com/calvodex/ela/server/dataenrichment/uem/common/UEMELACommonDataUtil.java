/*
 * Both the integration checks and the credential lookup run one shared query on the configured log
 * collections, joined to their configured formats and format details. The query always adds a
 * credential condition to the format condition, plus an extra condition when the caller gives one.
 * The integration state is cached in the inherited field, so the database is read only while that
 * field is unset.
 */
package com.calvodex.ela.server.dataenrichment.uem.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.data.collection.uem.UEMCommonDataUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Integration state and credentials of the UEM data enrichment. An application is integrated when
 * its log collection holds a credential; the integration is enabled while its format is enabled,
 * until a sync or a configuration change sets the state.
 */
public abstract class UEMELACommonDataUtil extends UEMCommonDataUtil {

    private static final Logger LOGGER = Logger.getLogger(UEMELACommonDataUtil.class.getName());

    public static boolean isIntegratedAndEnabled() {
        // A query runs only while the inherited state is unset; the result goes to
        // updateIntegrationStatus, and the state is then read back.
        if (isIntegratedAndEnabled == null) {
            // Passed as extra criteria, so only configured formats marked enabled count towards
            // the enabled state.
            Criteria enabled = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "IS_ENABLED"), Integer.valueOf(1), 0);
            updateIntegrationStatus(hasCredential(LogFormats.getDataEnrichmentApplications().toArray(), enabled));
        }
        return isIntegratedAndEnabled.get();
    }

    /**
     * True when a log collection of any of the named formats holds a credential.
     */
    public static boolean isIntegrated(Object[] formatNames) {
        return hasCredential(formatNames, null);
    }

    /**
     * Any returned row answers true. A read error is logged and answers false, and
     * isIntegratedAndEnabled passes that on as the status.
     */
    private static boolean hasCredential(Object[] formatNames, Criteria extraCriteria) {
        try {
            // Matches the format identity column against the given names.
            SelectQuery query = getCollectionQuery(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), formatNames, 8), extraCriteria);
            return !PersistenceDBUtil.getPersistence().get(query).isEmpty();
        } catch (DataAccessException exp) {
            LOGGER.log(Level.WARNING, "Unable to read the UEM integration", exp);
            return false;
        }
    }

    /**
     * The credential of the log collection of the format.
     */
    protected Long getAuthenticationID(LogFormats format) throws Exception {
        // Matches by format ID instead of identity; the shared query already limits the rows to
        // collections with a credential.
        SelectQuery query = getCollectionQuery(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), format.getFormatID(), 0), null);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
        // No matching collection gives status code 1000 with the no_integration key, which callers
        // see as an exception.
        if (dobj.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(1000, "logcollection.http.no_integration");
        }
        // The credential ID of the first row read; when several collections match, only that one
        // is used.
        return (Long) dobj.getFirstValue("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID");
    }

    /**
     * Joins the collection table to the configured formats on FORMAT_CONFIG_ID and to the format
     * details on FORMAT_ID, so criteria on any of the three tables apply.
     */
    private static SelectQuery getCollectionQuery(Criteria formatCriteria, Criteria extraCriteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        query.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        query.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        Criteria criteria = formatCriteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, 1));
        query.setCriteria(extraCriteria == null ? criteria : criteria.and(extraCriteria));
        // Both selected columns are needed: the credential ID is read by getAuthenticationID, and
        // hasCredential only checks whether any row comes back.
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));
        return query;
    }
}
