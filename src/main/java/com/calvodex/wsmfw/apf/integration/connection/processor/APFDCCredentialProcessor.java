/*
 * Enriches a credential JSON with data-center settings after the base preprocessing. When the
 * credential names a top-level domain or a data center, the application's YAML file under the
 * product's credentials/DataCenter directory is read. The entry for that name is picked and each
 * of its keys is copied onto the credential. Failures are logged, and the credential is returned
 * as far as it was filled.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class APFDCCredentialProcessor extends APFBaseCredentialProcessor {
    private static final Logger LOGGER = Logger.getLogger(APFDCCredentialProcessor.class.getName());
    private static final String TOP_LEVEL_DOMAIN = "TOP_LEVEL_DOMAIN";
    private static final String DATA_CENTER = "DATA_CENTER";
    private static final String APF_APPLICATIONS = "APF_APPLICATIONS";

    public APFDCCredentialProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }

    /**
     * The credential argument is ignored, so both overloads give the same result from the JSON
     * alone.
     */
    @Override
    public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject) {
        return preProcess(credentialObject);
    }

    @Override
    public JSONObject preProcess(JSONObject credentialObject) {
        credentialObject = super.preProcess(credentialObject);

        try {
            if (credentialObject.has(TOP_LEVEL_DOMAIN) || credentialObject.has(DATA_CENTER)) {
                JSONObject dataCentersObject = getJSONFile(credentialObject);
                // The lookup key is the TOP_LEVEL_DOMAIN value when that key is present, otherwise
                // the DATA_CENTER value. A name missing from the file throws and lands in the
                // catch below.
                JSONObject userDataCenterProps = dataCentersObject.getJSONObject(credentialObject.optString(TOP_LEVEL_DOMAIN, credentialObject.optString(DATA_CENTER)));

                // Keys from the file overwrite same-named keys already in the credential.
                for (String key : userDataCenterProps.keySet()) {
                    credentialObject.put(key, userDataCenterProps.get(key));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting Data Center details :: " + e.getMessage(), e);
        }

        return credentialObject;
    }

    /**
     * Requires a numeric APP_ID. The file is named after the application, so an app named X reads
     * .../credentials/DataCenter/X.yaml. A missing file, or a YAML top level that is not a map,
     * throws to the caller.
     */
    protected JSONObject getJSONFile(JSONObject credentialObject) throws Exception {
        APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl(APF_APPLICATIONS);
        String fileName = APFAppHandler.getAppName(credentialObject.getLong("APP_ID"));
        String dcFilePath = applicationsImpl.getProductHome() + File.separator + "conf" + File.separator + "adsf" + File.separator + "appfw" + File.separator + "applications" + File.separator + "credentials" + File.separator + "DataCenter";
        File dataCenterYAMLFile = new File(dcFilePath + File.separator + fileName + ".yaml");
        JSONObject yamlJSON = new JSONObject();
        try (InputStream inputStream = new FileInputStream(dataCenterYAMLFile)) {
            Yaml yaml = new Yaml();
            Map<String, Object> yamlData = (Map<String, Object>) yaml.load(inputStream);
            yamlJSON = new JSONObject(yamlData);
        }

        return yamlJSON;
    }
}
