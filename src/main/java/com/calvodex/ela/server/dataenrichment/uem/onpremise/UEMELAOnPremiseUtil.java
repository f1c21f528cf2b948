/*
 * getBaseURLAsString reads the store parameters of the UEM log collection from the database on
 * every call and assembles the URL, failing when no server is configured. The access token is
 * supplied by a data helper held per instance, which looks up the collection's credential through
 * the credential handler each time it is asked. getDataUtil returns that same helper on every
 * call, so every caller shares one token source.
 */
package com.calvodex.ela.server.dataenrichment.uem.onpremise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonUtil;
import com.calvodex.itsf.common.data.collection.uem.UEMCommonDataUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.Iterator;

/**
 * The on-premise UEM server: its address comes from the PROTOCOL, SERVER and PORT parameters of
 * the UEM log collection, and its access token from the collection's credential.
 */
public class UEMELAOnPremiseUtil extends UEMELACommonUtil {

    /**
     * An anonymous subclass, since UEMELACommonDataUtil is abstract; it implements getAuthToken by
     * reusing the inherited credential lookup for the UEM format.
     */
    private final UEMELACommonDataUtil dataUtil = new UEMELACommonDataUtil() {
        @Override
        public String getAuthToken() throws Exception {
            // When no UEM collection holds a credential, getAuthenticationID throws its status
            // code, and that exception leaves getAuthToken unchanged.
            BaseCredential credential = CredentialHandler.getCredential(getAuthenticationID(LogFormats.UEM));
            return credential.getAuthorizationToken();
        }
    };

    /**
     * For example https://uem-server:8383 for PROTOCOL https, SERVER uem-server and PORT 8383.
     */
    @Override
    public String getBaseURLAsString() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        // Two joins reach from the configured format through its log collection to the
        // collection's store parameters, so each parameter arrives as its own row.
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
        // Limited to the UEM format and to collections that hold a credential, matching the rule
        // the integration checks use.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.UEM.getFormatID(), 0)
                .and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, 1)));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "STORE_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "PARAM_VALUE"));
        DataObject params = PersistenceDBUtil.getPersistence().get(selectQuery);
        String protocol = null;
        String server = null;
        String port = null;
        // Each parameter row is read once; names other than the three below are ignored, and when
        // a name repeats, the last row read wins.
        Iterator<?> rows = params.getRows("ITSStoreConfigParams");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The value is cast, so PARAM_VALUE must hold a String or be null.
            String value = (String) row.get("PARAM_VALUE");
            // String.valueOf turns a null name into the text null, which falls to the default
            // branch instead of making the switch throw.
            switch (String.valueOf(row.get("PARAM_NAME"))) {
                case "PROTOCOL":
                    protocol = value;
                    break;
                case "SERVER":
                    server = value;
                    break;
                case "PORT":
                    port = value;
                    break;
                default:
                    break;
            }
        }
        // Without a server name no URL can be built, so a missing or empty SERVER fails with the
        // same no_integration status as a missing credential.
        if (server == null || server.isEmpty()) {
            throw BaseStatusCode.getBaseStatusCode(1000, "logcollection.http.no_integration");
        }
        return (protocol == null || protocol.isEmpty() ? "https" : protocol) + "://" + server + (port == null || port.isEmpty() ? "" : ":" + port);
    }

    /**
     * Always returns the one helper created with this instance.
     */
    @Override
    public UEMCommonDataUtil getDataUtil() {
        return dataUtil;
    }
}
