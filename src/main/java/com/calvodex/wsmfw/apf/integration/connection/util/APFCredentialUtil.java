/*
 * Reads and maintains the credential records of the application integration layer through the
 * persistence query API, joining the app-versus-credential-type, credential, credential-type,
 * extended-props, processor and app-config mapping tables. Lookups return Rows or DataObjects,
 * build credential processors by reflection from a stored class name, resolve BaseCredential
 * objects through CredentialHandler, and link credentials to app configs. Several methods delegate
 * to one another: the Long overload of getAuthCredentialsDO feeds the Criteria overload, the
 * getAuthCredentialForAppConfig overloads end in the four-argument one, and getURLKeys combines
 * getCredentialProcessor with getConnectionProps. Connection properties live as a JSON string in
 * the CONNECTION_PROPS column and are parsed on each read. The only shared state is static: the
 * logger, the UNUSED_KEYS array and the enum's lookup map.
 */
package com.calvodex.wsmfw.apf.integration.connection.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class APFCredentialUtil {
	
	/**
	 * Used only by getEndpointIdForCredential and appendCustomCredentialFieldData, the two methods
	 * that log exceptions instead of throwing them.
	 */
	private static final Logger LOGGER = Logger.getLogger(APFCredentialUtil.class.getName());
	
	/**
     * From the given authCredentialTypeId, AuthCredentialType related details will be return in DataObject format.
     *
     * @param appCredentialTypeId - Application Auth Credential Type ID
     * @return - AuthCredentialDataObject
     */
    public static DataObject getAuthCredentialsDO (Long appCredentialTypeId) throws Exception {
        // Wraps the id in a criteria on APP_AUTH_CREDENTIAL_TYPE_ID and delegates, so the result
        // has the same three-table shape as the Criteria overload.
        Criteria authCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appCredentialTypeId,0);
        return getAuthCredentialsDO(authCriteria);
    }

    /**
     * This method will return the credential type details of an application matching the given criteria
     * @param credentialCriteria
     * @return
     * @throws Exception
     */
    public static DataObject getAuthCredentialsDO(Criteria credentialCriteria) throws Exception {
        // The base join links each app credential type to its ADSAuthCredentialTypes row on
        // AUTH_TYPE_ID with join type 2. The caller's criteria is applied to this query, so it may
        // reference columns of the joined tables, as both callers in this class do with
        // APFAppVsAuthCredentialType columns.
        SelectQuery authQuery = DBUtil.getJoinQuery("APFAppVsAuthCredentialType","ADSAuthCredentialTypes","AUTH_TYPE_ID","AUTH_TYPE_ID",2,credentialCriteria);
        // The TFA verification table is attached with join type 1 on APP_AUTH_CREDENTIAL_TYPE_ID,
        // keyed by the same id as the base table.
        authQuery.addJoin(new Join("APFAppVsAuthCredentialType","APFAppCredentialTypeVsTFAVerification",new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"},new String[]{"APP_AUTH_CREDENTIAL_TYPE_ID"},1));
        // All columns of all three tables are selected so callers can pick the table they need
        // from one fetch; getAuthCredentialsRow reads the type table and getAppAuthCredentialId
        // reads the app mapping table.
        authQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "*"));
        authQuery.addSelectColumn(Column.getColumn("APFAppCredentialTypeVsTFAVerification", "*"));
        authQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "*"));
        return CommonUtil.getPersistence().get(authQuery);
    }

    /**
     * From the given authCredentialTypeId, AuthCredentialType related details will be return in Row format.
     *
     * @param apfAppCredentialTypeId - Application Auth Credential Type ID
     * @return - AuthCredentialRow
     */
    public static Row getAuthCredentialsRow(Long apfAppCredentialTypeId) throws Exception {
        DataObject authDO = getAuthCredentialsDO(apfAppCredentialTypeId);
        // Only the credential type row is returned; the app mapping and TFA rows fetched by the
        // same query are discarded.
        return authDO.getFirstRow("ADSAuthCredentialTypes");
    }

    /**
     * From the given appId, it will return the AppAuthCredentialId from DB.
     *
     * @param appId
     * @return
     */
    public static Long getAppAuthCredentialId(Long appId) throws Exception {
        Criteria authCriteria = new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId,
                0);
        DataObject authDO = getAuthCredentialsDO(authCriteria);
        // The app's APP_AUTH_CREDENTIAL_TYPE_ID is read from the first APFAppVsAuthCredentialType
        // row of the joined result, so if an app has several credential types, only one id comes
        // back.
        return (Long) authDO.getFirstRow("APFAppVsAuthCredentialType").get("APP_AUTH_CREDENTIAL_TYPE_ID");
    }

    /**
     * From the given appAuthCredentialTypeId, it will return the Row from APFAppVsAuthCredentialType.
     *
     * @param appAuthCredentialId
     * @return - AppCredentialRow
     */
    public static Row getAppAuthCredentialsRow(Long appAuthCredentialId) throws Exception {
        Criteria authCredentialRowCriteria = new Criteria(
                Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialId,
                0);
        // A plain single-table fetch with no joins, so unlike getAuthCredentialsDO no type or TFA
        // rows are loaded.
        DataObject authCredentialDO = CommonUtil.getPersistence().get("APFAppVsAuthCredentialType", authCredentialRowCriteria);
        return authCredentialDO.getRow("APFAppVsAuthCredentialType");
    }
    
    /**
     * From the given appId, it will return the Row from APFAppVsAuthCredentialType.
     *
     * @param appId
     * @return - AppCredentialRow
     */
    
    public static Row getAppAuthCredentialsRowForApp(Long appId) throws Exception {
        Criteria authCredentialRowCriteria = new Criteria(
                Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId,
                0);
        // Same single-table fetch as getAppAuthCredentialsRow, but filtered on APP_ID instead of
        // the credential type id.
        DataObject authCredentialDO = CommonUtil.getPersistence().get("APFAppVsAuthCredentialType", authCredentialRowCriteria);
        return authCredentialDO.getRow("APFAppVsAuthCredentialType");
    }

    /**
     * From the given credential Id it will return the application credential type row mapped to the credential
     *
     * @param credentialId -- Credential ID
     * @return - AppCredentialRow
     */
    public static Row getAppAuthCredentialsRowFromCredentialId(Long credentialId) throws Exception {
        Criteria authCredentialRowCriteria = new Criteria(
                Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), credentialId,
                0);
        // Starts from the application-credential mapping filtered by credential id and joins to
        // the app credential type on APP_AUTH_CREDENTIAL_TYPE_ID with join type 2; only the type
        // table's columns are selected, so that is the only row the result holds.
        // getEndpointIdForCredential builds the same query.
        SelectQuery authCredentialRowQuery = DBUtil.getJoinQuery("APFApplicationVsADSAuthCredentialMapping",
                "APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID", "APP_AUTH_CREDENTIAL_TYPE_ID", 2, authCredentialRowCriteria);
        authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "*"));
        DataObject authCredentialDO = CommonUtil.getPersistence().get(authCredentialRowQuery) ;
        return authCredentialDO.getRow("APFAppVsAuthCredentialType");
    }

    /**
     * From the given authCredentialId, actual credential related details will be return in DataObject format.
     *
     * @param authCredentialId - Credential ID
     * @return - CredentialDataObject
     */
    public static DataObject getAuthCredentialsDOForCredential(Long authCredentialId) throws Exception {
        Criteria credentialCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"),
                authCredentialId, 0);
        // Joins the credential to its type on AUTH_TYPE_ID, so the result carries both the
        // credential row and the type row describing it.
        SelectQuery credentialQuery = DBUtil.getJoinQuery("ADSAuthCredentials", "ADSAuthCredentialTypes",
                "AUTH_TYPE_ID", "AUTH_TYPE_ID", 2, credentialCriteria);
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        credentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "*"));
        return CommonUtil.getPersistence().get(credentialQuery);
    }

    /**
     * From the given credentialId , corresponding extended props row will be returned
     * @param credentialId
     * @return
     */
    public static Row getExtendedCredentialRow(long credentialId) {
        // Looked up by getAuthCredential to read the IS_CUSTOM flag that chooses the consumer
        // name.
        return DBUtil.getFirstRow("APFAuthCredExtendedProps",new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), credentialId,0));
    }

    /**
     * From the given credential id, corresponding credential processor class will be return
     *
     * @param authCredentialId - Credential ID
     * @return - CredentialProcessor
     */

    public static APFBaseCredentialProcessor getCredentialProcessor (Long authCredentialId) throws Exception{
        // The processor is found through the credential's extended props: PROCESSOR_ID there joins
        // to APFCredentialProcessors with join type 2, filtered by the credential id.
        SelectQuery credentialProcessorQuery = DBUtil.getJoinQuery("APFAuthCredExtendedProps","APFCredentialProcessors","PROCESSOR_ID","PROCESSOR_ID",2, new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"),authCredentialId,0));

        // Two join-type-1 links go from the credential to its application mapping and then, by
        // APP_ID, to the app credential type, so the processor can be built with the app's type
        // row.
        credentialProcessorQuery.addJoin(new Join("APFAuthCredExtendedProps", "APFApplicationVsADSAuthCredentialMapping", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        credentialProcessorQuery.addJoin(new Join("APFApplicationVsADSAuthCredentialMapping", "APFAppVsAuthCredentialType", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
        credentialProcessorQuery.addSelectColumn(Column.getColumn("APFCredentialProcessors", "*"));
        credentialProcessorQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "*"));
        DataObject credentialDO = CommonUtil.getPersistence().get(credentialProcessorQuery);
        Row credentialProcessorRow = credentialDO.getRow("APFCredentialProcessors");
        Row authCredentialTypeRow = null;
		// The type row is read only when the result holds that table; otherwise null is passed on
		// and the processor constructor receives a null Row.
		if (credentialDO.containsTable("APFAppVsAuthCredentialType")) {
			authCredentialTypeRow = credentialDO.getRow("APFAppVsAuthCredentialType");
		}
        // PROCESSOR_IMPL holds a class name that WhitelistedReflectionHandler resolves with
        // APFBaseCredentialProcessor as the expected type; getConstructor only finds a public
        // constructor taking one Row, so each processor class needs one.
        return (APFBaseCredentialProcessor) new WhitelistedReflectionHandler().forName((String) credentialProcessorRow.get("PROCESSOR_IMPL"), APFBaseCredentialProcessor.class.getName(), null).getConstructor(Row.class).newInstance(authCredentialTypeRow);
    }

    /**
     * From the given appCredentialTypeId, the default credential processor will be returned
     *
     * @param appAuthCredentialTypeId - Application Credential Type ID
     * @return - CredentialProcessor
     */
    public static APFBaseCredentialProcessor getAppDefaultCredentialProcessor (Long appAuthCredentialTypeId) throws Exception {
        // The default processor comes from PROCESSOR_ID on the app credential type row itself, not
        // from a credential's extended props as in getCredentialProcessor.
        SelectQuery appCredentialProcessorQuery = DBUtil.getJoinQuery("APFAppVsAuthCredentialType", "APFCredentialProcessors", "PROCESSOR_ID","PROCESSOR_ID", 2, new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"),appAuthCredentialTypeId, 0));
        appCredentialProcessorQuery.addSelectColumn(Column.getColumn("APFCredentialProcessors", "*"));
        appCredentialProcessorQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "*"));
        DataObject appCredentialProcessorDO = CommonUtil.getPersistence().get(appCredentialProcessorQuery);
        Row defautCredentialProcessorRow =   appCredentialProcessorDO.getRow("APFCredentialProcessors");
        // No containsTable check is made here, since APFAppVsAuthCredentialType is the base table
        // of this query.
        Row authCredentialTypeRow = appCredentialProcessorDO.getRow("APFAppVsAuthCredentialType");
        return (APFBaseCredentialProcessor) new WhitelistedReflectionHandler().forName((String) defautCredentialProcessorRow.get("PROCESSOR_IMPL"), APFBaseCredentialProcessor.class.getName(), null).getConstructor(Row.class).newInstance(authCredentialTypeRow);
    }

    /**
     * From the given authCredentialName , authCredentialId will be returned
     * @param authCredentialName
     * @return
     */
    public static Long getAuthCredentialId(String authCredentialName){
        // Reads a single column value by credential name; getCredentialIdUsingName does the same
        // lookup through a full row.
        return (Long) DBUtil.getColumnValue("ADSAuthCredentials","AUTH_CREDENTIAL_ID",new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_NAME"),authCredentialName,0));
    }

    
    /**
     * Joins the two values with a colon and Base64-encodes the bytes; for example "user" and "pw"
     * give "user:pw" and then "dXNlcjpwdw==". String.getBytes() uses the platform default charset,
     * so non-ASCII input encodes according to that charset.
     */
    public static String getBase64EncodedToken(String username,String password){
        String authToken=username+":"+password;
        return Base64.getEncoder().encodeToString(authToken.getBytes());
    }

    /**
     * Keys stripped by normalizeAuthDetails: config metadata, flags such as visibility and
     * renewability, the redirect URI and the client id and secret.
     */
    private static final String[] UNUSED_KEYS={"IS_VISIBLE",
            "APP_CONFIG_NAME",
            "id",
            "type",
            "REDIRECT_URI",
            "IS_RENEWABLE",
            "IS_MODIFIABLE",
            "IS_PERSIST",
            "CLIENT_ID",
            "CLIENT_SECRET",
            "consumerName",
            "IS_CREDENTIAL_ROTATABLE"
    };

    /**
     * From the JSONObject passed, all the unwanted keys and the encrypted keys will be removed
     * @param authDetails
     */
    public static void normalizeAuthDetails(JSONObject authDetails){
        // JSONObject.remove does nothing for a key that is absent, so any subset of these keys may
        // be present in the input.
        for(String unusedKey : UNUSED_KEYS){
            authDetails.remove(unusedKey);
        }
        // After the fixed list, every key that BaseCredentialHandler reports as encrypted is
        // removed too; the object is changed in place and nothing is returned.
        for(String encryptionKeyName :BaseCredentialHandler.getEncryptedKeyNames()){
            authDetails.remove(encryptionKeyName);
        }
    }

    /**
     * From the given appConfigID , corresponding credential will be returned without filtering by API Endpoint
     * @param appConfigId
     * @return
     * @throws Exception
     */
    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId) throws Exception {
        // Passes a null endpoint, so no endpoint filter is applied, and renewal is on; this goes
        // through the three-argument overload, which adds an empty additional-props object.
        return getAuthCredentialForAppConfig(appConfigId,null, Boolean.TRUE);
    }

    /**
     * From the given appConfigId and given APIEndpointId , credential will be returned
     * @param appConfigId
     * @param apiEndpointId
     * @return
     * @throws Exception
     */
    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId,Long apiEndpointId) throws Exception {
        // Renewal defaults to true and an empty JSONObject is passed as the additional props.
        return getAuthCredentialForAppConfig(appConfigId,apiEndpointId, new JSONObject(), Boolean.TRUE);
    }

    /**
     * From the given appConfigId and given APIEndpointId and isRenew value , credential value will be returned
     * @param appConfigId
     * @param apiEndpointId
     * @return
     * @throws Exception
     */
    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId,Long apiEndpointId,Boolean isRenew) throws Exception {
        return getAuthCredentialForAppConfig(appConfigId,apiEndpointId, new JSONObject(), isRenew);
    }

    /**
     * From the given appConfigId and given APIEndpointId , corresponding credential will be returned . If renew is true , the credential is fetched with its consumer name and additional props, else CredentialHandler.getCredential is called with only the credential id.
     * @param appConfigId
     * @param apiEndpointId
     * @return
     * @throws Exception
     */
    public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId,Long apiEndpointId, JSONObject additionalProps, Boolean isRenew) throws Exception {
        Criteria appConfigVsCredentialCriteria =new Criteria (Column.getColumn("APFAppConfigVsAuthCredentials","APP_CONFIG_ID"),appConfigId, 0);
        // The endpoint condition is added only when an endpoint id is given; it filters on the
        // extended props table, which the next line joins in.
        appConfigVsCredentialCriteria = apiEndpointId == null ? appConfigVsCredentialCriteria : appConfigVsCredentialCriteria.and(new Criteria (Column.getColumn("APFAuthCredExtendedProps","API_ENDPOINT_ID"),apiEndpointId,0));
        // Joins the app-config mapping to the credential's extended props on AUTH_CREDENTIAL_ID
        // with join type 2, filtered by the combined criteria.
        SelectQuery appConfigVsCredentialQuery = DBUtil.getJoinQuery("APFAppConfigVsAuthCredentials", "APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "AUTH_CREDENTIAL_ID", 2, appConfigVsCredentialCriteria);
        // Only the credential id and IS_CUSTOM are needed from the extended props; the mapping
        // table is selected in full.
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"));
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps","IS_CUSTOM"));
        appConfigVsCredentialQuery.addSelectColumn(Column.getColumn("APFAppConfigVsAuthCredentials", "*"));
        DataObject appConfigVsCredentialDO = CommonUtil.getPersistence().get(appConfigVsCredentialQuery);
        // One mapping row is taken even if several credentials match the config and endpoint.
        Row appConfigVsCredentialRow = appConfigVsCredentialDO.getRow("APFAppConfigVsAuthCredentials");
        Row appExtendedPropsRow = appConfigVsCredentialDO.getRow("APFAuthCredExtendedProps");
        // When no mapping matches, the method returns null instead of throwing, so callers must
        // check for null.
        if (appConfigVsCredentialRow != null) {
            if (isRenew) {
                // IS_CUSTOM chooses the consumer name, "CUSTOM_APPLICATION" when true and
                // "APPLICATION" otherwise, and additionalProps is passed along with it.
                String consumerName = (Boolean) appExtendedPropsRow.get("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";
                return CredentialHandler.getCredential((Long) appConfigVsCredentialRow.get("AUTH_CREDENTIAL_ID"), consumerName, additionalProps);
            } else {
                // Without renewal only the credential id is passed, so additionalProps and
                // IS_CUSTOM have no effect on this path.
                return CredentialHandler.getCredential((Long) appConfigVsCredentialRow.get("AUTH_CREDENTIAL_ID"));
            }
        } else {
            return null;
        }
    }

    /**
     * From the given credentialId , appcredential will be returned
     * @param credentialId
     * @return
     * @throws Exception
     */
    public static BaseCredential getAuthCredential(Long credentialId) throws Exception {
        Row appAuthCredentialRow = getExtendedCredentialRow(credentialId);
        // The consumer name is chosen from IS_CUSTOM the same way as on the renewal path of
        // getAuthCredentialForAppConfig.
        String consumerName = (Boolean) appAuthCredentialRow.get("IS_CUSTOM") ? "CUSTOM_APPLICATION" : "APPLICATION";
        return CredentialHandler.getCredential(credentialId,consumerName);
    }

    /**
     * From the given linkName , appcredential will be returned
     * @param linkName
     * @return
     * @throws Exception
     */
    public static BaseCredential getAuthCredential(String linkName) throws Exception {
        // The link name is first resolved to a credential id by CredentialHandler, then handled
        // like a direct id lookup.
        Long credentialId = CredentialHandler.getCredentialId(linkName);
        return getAuthCredential(credentialId);
    }

    /**
     * From the given appConfigId and credentialId , credential and appconfig will be mapped.
     * An apiEndpointId of -1 means the endpoint is taken from the credential's application mapping.
     * @param appConfigId
     * @param credentialId
     * @throws Exception
     */
    public static void mapCredentialToAppConfig(Long appConfigId,Long credentialId,Long apiEndpointId,boolean isUpdateConfig) throws Exception {
        JSONObject mappingObject = new JSONObject();
        mappingObject.put("AUTH_CREDENTIAL_ID",credentialId);
        // The value -1 makes the endpoint come from the app credential type mapped to this
        // credential; getEndpointIdForCredential returns null when there is no mapping or the
        // lookup fails.
        if (apiEndpointId == -1) {
        	apiEndpointId = getEndpointIdForCredential(credentialId);
       	}
       // API_ENDPOINT_ID on the extended props is written only when an endpoint id is known; a
       // null leaves the stored endpoint as it is.
       if(apiEndpointId != null)
        DBUtil.updateColumn("APFAuthCredExtendedProps",new Criteria(Column.getColumn("APFAuthCredExtendedProps","AUTH_CREDENTIAL_ID"),credentialId,0), "API_ENDPOINT_ID", apiEndpointId);
        // Reads the existing mapping for this app config to decide between update and insert.
        Row apfConnectionRow = (Row) DBUtil.getRowFromTable("APFAppConfigVsAuthCredentials","APP_CONFIG_ID",appConfigId);
        // An update happens only when the caller asks for it and a mapping already exists;
        // mappingObject then holds only AUTH_CREDENTIAL_ID, so the update sets the credential and
        // nothing else.
        if(isUpdateConfig && apfConnectionRow!=null) {
        	Criteria updateCriteria = new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials","APP_CONFIG_ID"),appConfigId,0);
    		DBUtil.updateRow("APFAppConfigVsAuthCredentials", updateCriteria, mappingObject);
        }
        else {
        	// This branch runs whenever isUpdateConfig is false or the config has no mapping yet;
        	// APP_CONFIG_ID is added so the new row links both ids.
        	mappingObject.put("APP_CONFIG_ID",appConfigId);
            DBUtil.addRow("APFAppConfigVsAuthCredentials", mappingObject);
        }
        
    }
    
    
    /**
     * From the given credentialId the API endpoint id will be fetched, or null if none is found or an error occurs
     * @param credentialId
     * @return
     */
    
    
    public static Long getEndpointIdForCredential(Long credentialId)  {
    	try {
    		Criteria authCredentialRowCriteria = new Criteria(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID"), credentialId,0);
            // Same join as getAppAuthCredentialsRowFromCredentialId: credential mapping to app
            // credential type, selecting only the type table.
            SelectQuery authCredentialRowQuery = DBUtil.getJoinQuery("APFApplicationVsADSAuthCredentialMapping","APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID", "APP_AUTH_CREDENTIAL_TYPE_ID", 2, authCredentialRowCriteria);
            authCredentialRowQuery.addSelectColumn(Column.getColumn("APFAppVsAuthCredentialType", "*"));
            DataObject authCredentialDO = CommonUtil.getPersistence().get(authCredentialRowQuery);
            // A credential with no application mapping gives an empty result, which yields null
            // instead of an endpoint id.
            if(authCredentialDO.isEmpty()){
            	return null;
            }
            return (Long) authCredentialDO.getRow("APFAppVsAuthCredentialType").get("API_ENDPOINT_ID");
    	}catch(Exception e) {
    		// Any failure is logged and turned into null, so mapCredentialToAppConfig skips the
    		// endpoint update instead of aborting.
    		LOGGER.log(Level.SEVERE,"Exception Occurred while getting endpoint for the credential :: "+ e.getMessage(),e);
    		return null;
    	}
    }
    
    
    /**
     * From the given credentialName the credentialId will be fetched
     * @param credentialName
     * @return
     */

    public static Long getCredentialIdUsingName(String credentialName){
        Criteria authCriteria = new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_NAME"), credentialName,0);
        // Takes the first credential row with this name and returns its id.
        Row row = DBUtil.getFirstRow("ADSAuthCredentials", authCriteria);
        return (Long) row.get("AUTH_CREDENTIAL_ID");

    }

    /**
     * Collects the URL keys of the credential's processor and the app config, the credential's keys taking precedence
     * @param credentialId
     * @param appConfigId
     * @return
     * @throws Exception
     */

    public static JSONObject getURLKeys(Long credentialId,Long appConfigId) throws Exception {
        JSONObject urlKeys =null;
        if(credentialId != null){
            // With a credential, its stored connection props go through its processor's
            // preProcess, and the result becomes the starting set of keys.
            urlKeys = getCredentialProcessor(credentialId).preProcess(getConnectionProps(credentialId));
        }
        if(appConfigId != null){
            // The app-config keys come from the integration implementation registered under
            // "APF_APPLICATIONS" in ObjectFactory.
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // Without credential keys, the app-config keys are used as they are; otherwise the two
            // sets are merged with JSONUtil.mergeJSON.
            urlKeys = (urlKeys == null) ? integrationImpl.getAMURLKeys(appConfigId) : JSONUtil.mergeJSON(integrationImpl.getAMURLKeys(appConfigId),urlKeys,false);
        }
        // When both ids are null, an empty object is returned, so the result is never null.
        return urlKeys == null ? new JSONObject() : urlKeys;
    }

    public static String getRedirectUri(HttpServletRequest httpServletRequest) throws Exception {
        // Looks up the integration implementation under "APF_APPLICATIONS" and lets it build the
        // OAuth callback URI from the request.
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        return integrationImpl.getCredentialOauthCallbackURI(httpServletRequest);
    }

    public static String getProductAccessUrl() throws Exception {
        // Uses the same integration lookup and asks it for the product access URL, passing
        // Boolean.TRUE.
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        return integrationImpl.getProductAccessURL(Boolean.TRUE);
    }

    public static Row getAppVsConnectionMappingRow(Long authCredentialId) throws DataAccessException {
        // Fetches the credential's application mapping by AUTH_CREDENTIAL_ID; an empty result
        // gives null, which getUpdatedConnectionProps checks for.
        DataObject appCredentialDO= DBUtil.getDataObject("APFApplicationVsADSAuthCredentialMapping","AUTH_CREDENTIAL_ID",authCredentialId);
        if(!appCredentialDO.isEmpty()){
            return appCredentialDO.getRow("APFApplicationVsADSAuthCredentialMapping");
        }
        return null;
    }

    /**
     * It will return the corresponding connection props for a credential
     * @param authCredential
     * @return
     */
    public static JSONObject getConnectionProps(Long authCredential) {
        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID"), authCredential, 0);
        // CONNECTION_PROPS holds the props as a JSON string, which is parsed into a new object on
        // each call.
        Object serializedConnectionObject = DBUtil.getColumnValue("APFAuthCredExtendedProps","CONNECTION_PROPS", appConfigCriteria);
        if (serializedConnectionObject != null) {
            return new JSONObject((String) serializedConnectionObject);
        }
        // A missing value gives an empty object, so getURLKeys and getUpdatedConnectionProps
        // always receive an object they can use.
        return new JSONObject();
    }

    
    public static JSONObject getAppConfigConnectionProps(Long appConfigId) throws DataAccessException {
    	
    	JSONObject connectionProps = new JSONObject();

        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId,0);
        // Goes from the app config to its credential's extended props on AUTH_CREDENTIAL_ID with
        // join type 2, selecting only the extended props columns.
        SelectQuery appCredentialMappingQuery = DBUtil.getJoinQuery("APFAppConfigVsAuthCredentials","APFAuthCredExtendedProps","AUTH_CREDENTIAL_ID","AUTH_CREDENTIAL_ID", 2, appConfigCriteria);
        appCredentialMappingQuery.addSelectColumn(Column.getColumn("APFAuthCredExtendedProps", "*"));
        DataObject appCredentialDO = CommonUtil.getPersistence().get(appCredentialMappingQuery);
        // When the config has no mapped credential, the empty object created above is returned;
        // otherwise the CONNECTION_PROPS string of the extended props row is parsed.
        if(!appCredentialDO.isEmpty()){
        	connectionProps = new JSONObject((String)appCredentialDO.getRow("APFAuthCredExtendedProps").get("CONNECTION_PROPS"));
        }
        return connectionProps;
    }

    public static Row getAppConfigVsAuthCredentialMappingRow(Long authCredentialId) throws DataAccessException {
        // Looks up the app-config mapping by credential id, returning null when no row exists.
        DataObject appCredentialDO= DBUtil.getDataObject("APFAppConfigVsAuthCredentials","AUTH_CREDENTIAL_ID",authCredentialId);
        if(!appCredentialDO.isEmpty()){
            return appCredentialDO.getRow("APFAppConfigVsAuthCredentials");
        }
        return null;
    }

    public static Row getAuthCredentialVsAppConfigMappingRow(Long appConfigId) throws DataAccessException {
        // Same table as getAppConfigVsAuthCredentialMappingRow but keyed by APP_CONFIG_ID, so it
        // goes from config to credential.
        DataObject appCredentialDO= DBUtil.getDataObject("APFAppConfigVsAuthCredentials","APP_CONFIG_ID",appConfigId);
        if(!appCredentialDO.isEmpty()){
            return appCredentialDO.getRow("APFAppConfigVsAuthCredentials");
        }
        return null;
    }

    /**
     * Appends columns from five tables to the caller's list, so the caller's query must join all
     * of them. Aliases such as CREDENTIAL_ID, APPLICATION_ID, APPLICATION_AUTH_CREDENTIAL_TYPE_ID
     * and CRED_ID give distinct names to ids that occur in more than one table.
     */
    public static void setDefaultConnectionSelectColumns(List<Column> selectColumns) {
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_VS_CONNECTION_ID"));
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "AUTH_CREDENTIAL_ID", "CREDENTIAL_ID"));
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_ID", "APPLICATION_ID"));
        selectColumns.add(Column.getColumn("APFApplicationVsADSAuthCredentialMapping", "APP_AUTH_CREDENTIAL_TYPE_ID"));
        selectColumns.add(Column.getColumn("APFApplications", "APP_ID"));
        selectColumns.add(Column.getColumn("APFApplications", "DISPLAY_NAME"));
        selectColumns.add(Column.getColumn("APFApplications", "APP_NAME"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_STATUS"));
        selectColumns.add(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"));
        selectColumns.add(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID", "APPLICATION_AUTH_CREDENTIAL_TYPE_ID"));
        selectColumns.add(Column.getColumn("APFAuthCredExtendedProps", "AUTH_CREDENTIAL_ID", "CRED_ID"));
        selectColumns.add(Column.getColumn("APFAuthCredExtendedProps", "CONNECTION_PROPS"));
        selectColumns.add(Column.getColumn("APFAuthCredExtendedProps","IS_CUSTOM"));
    }
    
    /**
     * Each custom credential kind pairs the connection-prop fields that
     * appendCustomCredentialFieldData copies with the auth type name used for lookup; in every
     * constant here that name equals the constant's own name.
     */
    public enum APFCustomCredential {
    	KEY_BASED(new String[]{"AUTH_TYPE_NAME","CREDENTIAL_PROCESSOR","HEADER_NAME","VALIDATION_URL","HEADER_PREFIX"},"KEY_BASED"),
    	BASIC(new String[]{"AUTH_TYPE_NAME","USERNAME","CREDENTIAL_PROCESSOR"},"BASIC"),
    	OAUTH2(new String[]{"AUTH_TYPE_NAME","CREDENTIAL_PROCESSOR","AUTHORIZE_URL","AUTHORIZATION_TYPE","TOKEN_URL","CLIENT_AUTHENTICATION_METHOD","SCOPES","VALIDATION_URL"},"OAUTH2");

    	String[] fieldsList;
    	
    	String authTypeName;
    	
    	/**
    	 * Filled once in the static block, keyed by auth type name. Enum constants are constructed
    	 * before an enum's static initializer runs, so values() is complete at that point.
    	 */
    	private static final Map<String, APFCustomCredential> LOOKUP = new HashMap<String, APFCustomCredential>();

        static {
            for (APFCustomCredential processor : APFCustomCredential.values()) {
                LOOKUP.put(processor.getAuthTypeName(), processor);
            }	
        }
        
    	public String[] getFieldsList() {
    		return fieldsList;
    	}
    	
    	public String getAuthTypeName() {
    		return authTypeName;
    	}
    	
    	APFCustomCredential(String[] fieldsList, String authTypeName){
    		this.fieldsList = fieldsList;
    		this.authTypeName = authTypeName;
    	}

        /**
         * An unknown name, or null, is not in the map and raises a plain Exception instead of
         * returning null.
         */
        public static APFCustomCredential getCustomCredential(String authTypeName) throws Exception {
            APFCustomCredential customCredential =  LOOKUP.get(authTypeName);
            if (customCredential == null){
                throw new Exception("No Custom Credential Found");
            }
            return  customCredential;
        }
    }
    
    public static void appendCustomCredentialFieldData(JSONObject credentialObject, JSONObject connectionProps) {
    	try {
    	  // getString throws when AUTH_TYPE_NAME is missing, and getCustomCredential throws for an
    	  // unknown type; both happen before any field is copied.
    	  APFCustomCredential customCredential = APFCustomCredential.getCustomCredential(connectionProps.getString("AUTH_TYPE_NAME"));
    	  for(String fieldName : customCredential.getFieldsList()) {
    		  // opt gives null for an absent field, and org.json's put with a null value removes
    		  // the key, so missing props never appear as fields in the credential object.
    		  credentialObject.put(fieldName, connectionProps.opt(fieldName));
    	  }
       	} 
       	catch (Exception e) {
       		// The error is logged and swallowed, leaving credentialObject without the custom
       		// fields.
       		LOGGER.log(Level.SEVERE,"Exception Occurred while trying setting Custom Credential Fields :: "+e.getMessage(),e);
       	}
    }

    /**
     * Builds an update payload that holds the credential's stored connection props merged with
     * updateData under CONNECTION_PROPS, plus APP_AUTH_CREDENTIAL_TYPE_ID when the credential is
     * mapped to an application.
     */
    public static JSONObject getUpdatedConnectionProps (JSONObject updateData) throws Exception {
        JSONObject updatedConnectionProps = new JSONObject() ;
        Row connectionRow = APFCredentialUtil.getAppVsConnectionMappingRow(updateData.getLong("AUTH_CREDENTIAL_ID"));
        JSONObject connectionProps = APFCredentialUtil.getConnectionProps(updateData.getLong("AUTH_CREDENTIAL_ID"));
        // When the credential has an application mapping, its APP_ID goes into the props and the
        // type id is copied from updateData; getLong throws if updateData lacks
        // APP_AUTH_CREDENTIAL_TYPE_ID.
        if( connectionRow != null){
            connectionProps.put("APP_ID",connectionRow.get("APP_ID"));
            updatedConnectionProps.put("APP_AUTH_CREDENTIAL_TYPE_ID",updateData.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"));
        }
        // updateData is merged with the stored props through JSONUtil.mergeJSON before the props
        // are placed into the result.
        JSONUtil.mergeJSON(updateData,connectionProps,Boolean.FALSE);
        updatedConnectionProps.put("CONNECTION_PROPS",connectionProps);
        return updatedConnectionProps;
    }
}
