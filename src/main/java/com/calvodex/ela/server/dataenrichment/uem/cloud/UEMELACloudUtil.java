/*
 * Resolves the base URL of the cloud UEM endpoint and exposes the data helper the common UEM code
 * works through. getBaseURLAsString joins configured log formats to their log collections and on
 * to the stored configuration parameters, reads the DATA_CENTER parameter, and maps it to a URL
 * through UEMConstants. If nothing matches, it raises a status error rather than returning null.
 * The data helper defaults to the cloud implementation.
 */
package com.calvodex.ela.server.dataenrichment.uem.cloud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonUtil;
import com.calvodex.itsf.common.data.collection.uem.UEMCommonDataUtil;
import com.calvodex.itsf.common.data.collection.uem.constants.UEMConstants;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

public class UEMELACloudUtil extends UEMELACommonUtil {

    private final UEMELACommonDataUtil dataUtil;

    public UEMELACloudUtil(){
        // By default the helper is the cloud data util, which reads the UEM_CLOUD credential.
        this.dataUtil = new UEMELACloudDataUtil();
    }

    public UEMELACloudUtil(UEMELACommonDataUtil dataUtil){
        // A null argument falls back to the cloud data util, so getDataUtil never returns null.
        this.dataUtil = dataUtil != null ? dataUtil : new UEMELACloudDataUtil();
    }

    public String getBaseURLAsString() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ELAConfiguredLogFormats"));
        // Each format links to its collections by FORMAT_CONFIG_ID, and each collection links to
        // its stored parameters by COLLECTION_CONFIG_ID.
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.UEM.getFormatID(), 0));
        selectQuery.setCriteria(new Criteria(new Column("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"), null, 1));
        selectQuery.addSelectColumn(new Column("ITSStoreConfigParams", "STORE_CONFIG_ID"));
        selectQuery.addSelectColumn(new Column("ITSStoreConfigParams", "PARAM_NAME"));
        selectQuery.addSelectColumn(new Column("ITSStoreConfigParams", "PARAM_VALUE"));
        DataObject configParams = PersistenceDBUtil.getPersistence().get(selectQuery);
        if(!configParams.isEmpty()){
            // Only the DATA_CENTER parameter among the loaded rows is used, and its value is
            // passed to the URL lookup.
            String dataCenter = (String) configParams.getRow("ITSStoreConfigParams", new Criteria(new Column("ITSStoreConfigParams", "PARAM_NAME"), "DATA_CENTER", 0)).get("PARAM_VALUE");
            return UEMConstants.getEndpointCentralBaseUrl(dataCenter);
        } else {
            // Status code 1000 with the no-integration message is thrown when no configured UEM
            // collection with stored parameters exists.
            throw BaseStatusCode.getBaseStatusCode(1000, "logcollection.http.no_integration");
        }
    }

    /**
     * The common UEM code calls this to reach the injected data helper for tokens and other data.
     */
    @Override
    public UEMCommonDataUtil getDataUtil() {
        return dataUtil;
    }
}
