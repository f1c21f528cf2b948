/*
 * Stores and reads how directory attributes, OAuth claims and account-linking settings are mapped
 * for an application configuration, backed by the IDMFDirectoryAttributeMapping,
 * IDMFOAuthClaimAttributeMapping and IDMFAppConfigAccLinkSettings tables. Write paths build rows
 * and hand them to the persistence layer, while read paths query the stored rows and fall back to
 * defaults from the application's module, password-sync properties or default OAuth scopes when
 * nothing is stored. Translation between attribute names, ids and properties always goes through a
 * per-directory-type handler class loaded by reflection from IDMFDirectoryTypes. Every method
 * catches its own exceptions, logs them and returns an empty, null or false result rather than
 * throwing, so callers cannot tell a failure from missing data.
 */
package com.calvodex.idmf.fw.iamapps.server.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppAttributeInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMAttributeHandler extends IDMConstants {
	private static final Logger LOGGER = Logger.getLogger(IDMAttributeHandler.class.getName());
	
	/**
	 * Collects one mapping row per selected attribute into a single DataObject and adds them in
	 * one call, so a failure while building any row means none are stored; PRIORITY defaults to 1
	 * when absent, and an unknown attribute name yields whatever id the directory handler returns
	 * for it.
	 */
	public static void setDirMappingAttribute(Long configId, Long dirTypeId, JSONArray selAttributes, Long moduleId){
		try {
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
			for (int i = 0; i < selAttributes.length(); i++) {
				JSONObject selAttrData = selAttributes.getJSONObject(i);
				Row attributeRow = new Row("IDMFDirectoryAttributeMapping");
	            attributeRow.set("APP_CONFIG_ID", configId);
	            attributeRow.set("DIRECTORY_TYPE_ID", dirTypeId);
	            attributeRow.set("ATTRIBUTE_ID", getAttributeID(dirTypeId, selAttrData.optString("ATTRIBUTE_NAME", null)));
	            attributeRow.set("MODULE_ID", moduleId);
	            attributeRow.set("PRIORITY", selAttrData.optLong("PRIORITY", 1));
	            dataobject.addRow(attributeRow);
			}
			CommonUtil.getPersistence().add(dataobject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting default source attribute details :: "+e.getMessage(), e);
		}
    }
	
	/**
	 * Seeds a new configuration with default account-linking and attribute mappings: for every
	 * directory type it writes one link-settings row, then one attribute row for each default
	 * entry whose DIRECTORY_TAG_NAME equals that type's TAG_NAME. Nothing is written at all when
	 * the module's default mapping is empty, not even link settings.
	 */
	public static void setReqDirectoryAttributeMapping(Long appId, Long configId){
		try {
			// The module is resolved from the app and configuration, and its name selects the
			// module implementation that supplies the default mapping JSON.
			Long moduleId = IDMAppHandler.getSupportedForModId(appId, configId, new JSONObject());
			String moduleName = IDMAppHandler.getModuleName(moduleId);
			IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(moduleName);
			JSONArray dirMappingDetails = new JSONArray(idmAppModuleInterface.getDefaultAttribForModule(appId, "DEFAULT_DIR_ATTRIB_MAPPING"));
			
			if(dirMappingDetails.length() > 0){
				DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
				JSONArray directoryTypes = IDMAppHandler.getDirectoryTypes();
				for (int i = 0; i < directoryTypes.length(); i++) {
					JSONObject dirType = directoryTypes.getJSONObject(i);
					
					//Default Account Mapping Data
					JSONObject accLinkingObj = new JSONObject();
					// If filling the defaults fails, the three keys are never put, so the get
					// calls below throw and the whole batch is abandoned without any rows being
					// stored.
					fillDefaultAccMappingData(appId, accLinkingObj, moduleId);
					Row accLinkingRow = new Row("IDMFAppConfigAccLinkSettings");
					accLinkingRow.set("APP_CONFIG_ID", configId);
					accLinkingRow.set("DIRECTORY_TYPE_ID", dirType.getLong("DIRECTORY_TYPE_ID"));
					accLinkingRow.set("MODULE_ID", moduleId);
					accLinkingRow.set("TARGET_ATTRIBUTE_NAME", accLinkingObj.get("TARGET_ATTRIBUTE_NAME"));
					accLinkingRow.set("INCLUDE_DOMAIN_NAME", accLinkingObj.get("INCLUDE_DOMAIN_NAME"));
					accLinkingRow.set("IS_AUTO_LINKING_ENABLED", accLinkingObj.get("IS_AUTO_LINKING_ENABLED"));
					dataobject.addRow(accLinkingRow);
					
					//Default Attribute Mapping Data
					for (int j = 0; j < dirMappingDetails.length(); j++) {
						JSONObject attributeDetails = dirMappingDetails.getJSONObject(j);
						// Matching is by tag name, so defaults for other directory types are
						// skipped in this pass and picked up when their own type is reached in the
						// outer loop.
						if(attributeDetails.optString("DIRECTORY_TAG_NAME", null).equals(dirType.optString("TAG_NAME", null))){
							Row attributeRow = new Row("IDMFDirectoryAttributeMapping");
				            attributeRow.set("APP_CONFIG_ID", configId);
				            attributeRow.set("DIRECTORY_TYPE_ID", dirType.getLong("DIRECTORY_TYPE_ID"));
				            attributeRow.set("ATTRIBUTE_ID", getAttributeID(dirType.getLong("DIRECTORY_TYPE_ID"), attributeDetails.optString("ATTRIBUTE_NAME", null)));
				            attributeRow.set("MODULE_ID", moduleId);
				            attributeRow.set("PRIORITY", attributeDetails.optLong("PRIORITY", 1));
				            dataobject.addRow(attributeRow);							
						}
					}
				}
				// All link-settings and attribute rows for every directory type are added together
				// here.
				CommonUtil.getPersistence().add(dataobject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting default source attribute details :: "+e.getMessage(), e);
		}
    }
	
	/**
	 * Unlike the directory mapping, each claim row is added in its own call, so if item three
	 * fails the first two are already stored and the rest are skipped.
	 */
	public static void setOAuthClaimAttribute(Long configId, Long dirId, JSONArray selAttributes){
		try {
			for (int i = 0; i < selAttributes.length(); i++) {
				JSONObject selAttrData = selAttributes.getJSONObject(i);
				Row r = new Row("IDMFOAuthClaimAttributeMapping");
	            r.set("APP_CONFIG_ID",configId);
	            r.set("DIRECTORY_TYPE_ID",dirId);
	            // Both the claim and the attribute are resolved from their names within the same
	            // directory type.
	            r.set("CLAIM_ID", IDMOAuthHandler.getClaimID(dirId, selAttrData.optString("CLAIM_NAME", null)));
	            r.set("ATTRIBUTE_ID", getAttributeID(dirId, selAttrData.optString("ATTRIBUTE_NAME", null)));
	            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
	            dataobject.addRow(r);
	            CommonUtil.getPersistence().add(dataobject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting default source attribute details :: {0} ", e);
		}
	}
	
	/**
	 * Updates the existing link-settings row for the APP_CONFIG_ID and DIRECTORY_TYPE_ID in the
	 * props; no row is inserted when none exists.
	 */
	public static void setAccMappingData(JSONObject accMappingProps) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria accLinkingCriteria = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), accMappingProps.getLong("APP_CONFIG_ID"), 0);
			accLinkingCriteria = accLinkingCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "DIRECTORY_TYPE_ID"), accMappingProps.getLong("DIRECTORY_TYPE_ID"), 0));
			DataObject accLinkingDO = persistence.get("IDMFAppConfigAccLinkSettings", accLinkingCriteria);
			if(accLinkingDO.containsTable("IDMFAppConfigAccLinkSettings")){
				Row accLinkingRow = accLinkingDO.getFirstRow("IDMFAppConfigAccLinkSettings");
				// Every key in the props, including the two lookup keys, is written as a column
				// name, so callers must pass only valid column names of
				// IDMFAppConfigAccLinkSettings.
				for (Iterator attributes = accMappingProps.keys(); attributes.hasNext();) {
					String columnName = (String)attributes.next();
					accLinkingRow.set(columnName, accMappingProps.get(columnName));
				}
				accLinkingDO.updateRow(accLinkingRow);
				persistence.update(accLinkingDO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting account mapping details :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * A null or -1 config id means no configuration has been saved yet, so defaults for the app
	 * are returned; otherwise stored mappings are read, which themselves fall back to defaults
	 * when none exist.
	 */
	public static JSONArray getMappedAttributeForDir(Long appConfigId, Long dirTypeId, Long moduleId, Long appId){
		JSONArray selAttribList = new JSONArray();
		try{
			if(appConfigId == null || appConfigId == -1){
				selAttribList = getDefaultDirMappedAttrForApp(appId, dirTypeId, moduleId);
			}else{
				selAttribList = getDirMappedAttrForConfig(appConfigId, appId, dirTypeId, moduleId);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return selAttribList;
	}
	
	/**
	 * Reads the stored mapping rows for one configuration, directory type and module and turns
	 * each into name, custom flag and stored priority, resolving the name through the directory
	 * handler.
	 */
	public static JSONArray getDirMappedAttrForConfig(Long appConfigId, Long appId, Long dirTypeId, Long moduleId) {
		JSONArray selAttribList = new JSONArray();
        try {
            Criteria attrMappingCriteria = new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "APP_CONFIG_ID"), appConfigId, 0);
            attrMappingCriteria = attrMappingCriteria.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId, 0));
            attrMappingCriteria = attrMappingCriteria.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "MODULE_ID"), moduleId, 0));
            DataObject attrMappingDO = CommonUtil.getPersistence().get("IDMFDirectoryAttributeMapping", attrMappingCriteria);
            
            if(attrMappingDO.containsTable("IDMFDirectoryAttributeMapping")) {
            	for(Iterator<Row> attrMappingItr = attrMappingDO.getRows("IDMFDirectoryAttributeMapping"); attrMappingItr.hasNext();) {
            		Row attrMappingRow = attrMappingItr.next();
            		JSONObject attributeProps = getAttributeProps((Long)attrMappingRow.get("DIRECTORY_TYPE_ID"), (Long)attrMappingRow.get("ATTRIBUTE_ID"));
            		JSONObject attribData = new JSONObject();
            		attribData.put("ATTRIBUTE_NAME", attributeProps.optString("ATTRIBUTE_NAME", null));
            		// getBoolean throws if the handler's properties lack IS_CUSTOM; the catch then
            		// returns only the entries collected so far.
            		attribData.put("IS_CUSTOM", attributeProps.getBoolean("IS_CUSTOM"));
            		attribData.put("PRIORITY", attrMappingRow.get("PRIORITY"));
            		selAttribList.put(attribData);
            	}
            }else {
            	// No stored rows for this config and module, so the same defaults as for an
            	// unsaved configuration are returned.
            	selAttribList = getDefaultDirMappedAttrForApp(appId, dirTypeId, moduleId);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting directory mapped attributes for an application configuration :: " + e.getMessage(), e);
        }
        return selAttribList;
    }
	
	/**
	 * Builds the default attribute list for one directory type from one of three sources: the
	 * module implementation when the app id is positive, the generic default source attributes
	 * when it is not, or the app's password-sync property when the module is PASSWORD_SYNC.
	 */
	public static JSONArray getDefaultDirMappedAttrForApp(Long appId, Long dirTypeId, Long moduleId) {
		JSONArray selAttribList = new JSONArray();
		try {
			JSONArray defaultDirAttrProps = null;
			String moduleName = IDMAppHandler.getModuleName(moduleId);
			// An unknown module id is treated as password sync.
			if(moduleName == null){
				moduleName = "PASSWORD_SYNC";
			}
			if(!moduleName.equalsIgnoreCase("PASSWORD_SYNC")) {
				IDMAppModuleInterface idmAppModuleInterface = IDMAppHandler.getIDMAppModueImpl(moduleName);
				if(appId > 0) {
					defaultDirAttrProps = new JSONArray(idmAppModuleInterface.getDefaultAttribForModule(appId, "DEFAULT_DIR_ATTRIB_MAPPING"));
				}else {
					String defDirAttrData = IDMAPIFactory.getIdmApplicationsImpl().getDefaultDirSrcAttributesforApp();
					defaultDirAttrProps = new JSONArray(defDirAttrData);
				}
			}else {
				defaultDirAttrProps = new JSONArray((String)IDMAppHandler.getPasswordSyncProperty(appId, "DEFAULT_DIR_ATTRIB_MAPPING"));
			}
			String directoryTagName = IDMAppHandler.getDirectoryTagName(dirTypeId);
			for (int index = 0; index < defaultDirAttrProps.length(); index++) {
				JSONObject dirAttrData = defaultDirAttrProps.getJSONObject(index);
				if(directoryTagName.equals(dirAttrData.optString("DIRECTORY_TAG_NAME", null))) {
					JSONObject attribData = new JSONObject();
					attribData.put("ATTRIBUTE_NAME", dirAttrData.optString("ATTRIBUTE_NAME", null));
					attribData.put("IS_CUSTOM", false);
					// Priority comes from the entry's position in the whole default array, not
					// among matches, so with entries for tags A, B, A the two A attributes get
					// priorities 1 and 3.
					attribData.put("PRIORITY", index + 1);
					selAttribList.put(attribData);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting directory's default mapped attribute for an application :: " + e.getMessage(), e);
		}
		return selAttribList;
	}
	
	/**
	 * Returns TARGET_ATTRIBUTE_NAME from the first link-settings row of the configuration,
	 * whatever its directory type or module; null when there are no rows or on error.
	 */
	public static String getMappedAttributeforApp(Long appConfigId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"),appConfigId,0);
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings",crit);
			if(dO.isEmpty()) {
				return null;
			}
			Iterator it = dO.getRows("IDMFAppConfigAccLinkSettings");
			if(!it.hasNext()) {
				return null;
			}
			Row row = (Row)it.next();
			return (String)row.get("TARGET_ATTRIBUTE_NAME");
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while getAppAttribMapping ::{0} ",e);
		}
		return null;
	}
	
	/**
	 * Returns claim-to-attribute pairs for a configuration and directory: stored mappings if any
	 * exist, otherwise the claims reachable from all default OAuth scopes.
	 */
	public static JSONArray getOAuthClaimAttributeForDir(Long appConfigId, Long dirId){
		JSONArray claimAttributesList = new JSONArray();
    	try {
    		Criteria crit = new Criteria(Column.getColumn("IDMFOAuthClaimAttributeMapping","APP_CONFIG_ID"),appConfigId,0);
    		crit = crit.and(new Criteria(Column.getColumn("IDMFOAuthClaimAttributeMapping", "DIRECTORY_TYPE_ID"), dirId, 0));
    		DataObject dO = CommonUtil.getPersistence().get("IDMFOAuthClaimAttributeMapping", crit);
    		ArrayList<Long> enabledScopes = new ArrayList<>();
    		if(dO.isEmpty()){
    			
    			// Collects ids of every scope flagged IS_DEFAULT to limit the claim query below.
    			DataObject dataObject = CommonUtil.getPersistence().get("IDMFOAuthScopes", new Criteria(Column.getColumn("IDMFOAuthScopes", "IS_DEFAULT"), true, 0));
    			Iterator<Row> it = dataObject.getRows("IDMFOAuthScopes");
				while(it.hasNext()) {
					Row r = it.next();
	    			enabledScopes.add((Long) r.get("SCOPE_ID"));
				}
				
				// Joins scope-to-claim links with the claims table so each claim's name and
				// ATTRIBUTE_ID are available, keeping only claims of this directory type tied to a
				// default scope.
				SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("IDMFOAuthScopeVsClaim"));
				Join scopeJoin = new Join("IDMFOAuthScopeVsClaim","IDMFOAuthClaims",new String[] {"CLAIM_ID"},new String[] {"CLAIM_ID"},1);
				scopeQuery.addJoin(scopeJoin);
				scopeQuery.addSelectColumn(Column.getColumn("IDMFOAuthClaims", "*"));
				Criteria claimCrit = new Criteria(Column.getColumn("IDMFOAuthScopeVsClaim", "SCOPE_ID"),enabledScopes.toArray(),8);
				claimCrit = claimCrit.and(new Criteria(Column.getColumn("IDMFOAuthClaims", "DIRECTORY_TYPE_ID"),dirId,0));
				scopeQuery.setCriteria(claimCrit);
				DataObject scopeMappingDO = CommonUtil.getPersistence().get(scopeQuery);
				Iterator<Row> rows = scopeMappingDO.getRows("IDMFOAuthClaims");
				while(rows.hasNext()) {
					Row r = rows.next();
					// The sub and preferred_username claims are left out of the default list.
					if(!r.get("CLAIM_NAME").toString().equals("sub") && !r.get("CLAIM_NAME").toString().equals("preferred_username")) {
						JSONObject claimData = new JSONObject();
						claimData.put("ATTRIBUTE_NAME", getAttributeProps(dirId, (Long) r.get("ATTRIBUTE_ID")).optString("ATTRIBUTE_NAME", null));
						claimData.put("CLAIM_NAME", r.get("CLAIM_NAME").toString());
						claimAttributesList.put(claimData);
					}
				}
    			
    		}
    		else{
    			// Stored rows carry ids only, so both the attribute name and the claim name are
    			// looked up per row.
    			Iterator<Row> it = dO.getRows("IDMFOAuthClaimAttributeMapping");
    			int i = 0;
    			while(it.hasNext()) {
    				Row r = it.next();
    				JSONObject claimData = new JSONObject();
					claimData.put("ATTRIBUTE_NAME", getAttributeProps(dirId, (Long) r.get("ATTRIBUTE_ID")).optString("ATTRIBUTE_NAME", null));
					claimData.put("CLAIM_NAME", IDMOAuthHandler.getClaimDetails((Long) r.get("CLAIM_ID")).optString("CLAIM_NAME", null));
					claimAttributesList.put(claimData);
    			}
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception :: ", e);
    	}
    	return claimAttributesList;
	}
	
	/**
	 * Reads IS_AUTO_LINKING_ENABLED from the first link-settings row of the configuration across
	 * all directory types; no row gives false, and a null column value fails the Boolean unboxing,
	 * which the catch also turns into false.
	 */
	public static boolean isAutoLinkingEnabledForApp(Long appConfigId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"),appConfigId,0);
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings",crit);
			if(dO.isEmpty()) {
				return false;
			}
			Iterator it = dO.getRows("IDMFAppConfigAccLinkSettings");
			if(!it.hasNext()) {
				return false;
			}
			Row row = (Row)it.next();
			return (Boolean)row.get("IS_AUTO_LINKING_ENABLED");
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while isAutoLinkingEnabledForApp check ::{0} ",e);
		}
		return false;
	}
	
	/**
	 * Returns target attribute, domain flag and auto-linking flag for a configuration, directory
	 * type and module, taken from the stored row or, when none exists, from the app defaults.
	 */
	public static JSONObject getAccountMappingData(Long configId, Long dirTypeId, Long appId, Long suppModId) {
		JSONObject eachAccMappingObj = new JSONObject();
		try {
			
			Criteria accLinkingCriteria = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), configId, 0);
			accLinkingCriteria = accLinkingCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "DIRECTORY_TYPE_ID"), dirTypeId, 0));
			accLinkingCriteria = accLinkingCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "MODULE_ID"), suppModId, 0));
			DataObject accLinkingDO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", accLinkingCriteria);
			if(accLinkingDO.containsTable("IDMFAppConfigAccLinkSettings")) {
				Row accLinkingRow = accLinkingDO.getRow("IDMFAppConfigAccLinkSettings");
				eachAccMappingObj.put("TARGET_ATTRIBUTE_NAME", accLinkingRow.get("TARGET_ATTRIBUTE_NAME"));
				eachAccMappingObj.put("INCLUDE_DOMAIN_NAME", accLinkingRow.get("INCLUDE_DOMAIN_NAME"));
				eachAccMappingObj.put("IS_AUTO_LINKING_ENABLED", accLinkingRow.get("IS_AUTO_LINKING_ENABLED"));
			}else {
				fillDefaultAccMappingData(appId, eachAccMappingObj, suppModId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getAppAttribMapping :: " + e.getMessage(), e);
		}
		return eachAccMappingObj;
	}
	
	/**
	 * Reads one column of the link-settings row for the configuration and directory type, without
	 * a module filter, taking the first row; null when no row exists or the column name is
	 * invalid.
	 */
	public static Object getAccMappingProperty(Long configId, Long dirTypeId, String propName) {
		try {
			Criteria accLinkingCriteria = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), configId, 0);
			accLinkingCriteria = accLinkingCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "DIRECTORY_TYPE_ID"), dirTypeId, 0));
			DataObject dataobject = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", accLinkingCriteria);
			if(dataobject.isEmpty()) {
				return null;
			}
			Row accLinkingRow = dataobject.getFirstRow("IDMFAppConfigAccLinkSettings");
			return accLinkingRow.get(propName);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	/**
	 * Fills the three account-linking defaults into the given object: target username, domain
	 * included and auto-linking on. For a positive app id the domain flag is the inverse of
	 * EXCLUDE_DOMAIN_NAME_BY_DEF and the target becomes the entry under key "1" of
	 * DEF_APP_ATTRIB_LIST.
	 */
	public static void fillDefaultAccMappingData(Long appId, JSONObject accMappingObj, Long suppModId) {
		try {
			String targetAttributeName = "username";
			Boolean includeDomainName = true;

			if(appId != null && appId > 0) {
				String appName = IDMAppHandler.getAppName(appId);
				// A null EXCLUDE_DOMAIN_NAME_BY_DEF fails the unboxing, which skips all puts below
				// and leaves the object without these keys.
				includeDomainName = !(Boolean)IDMAppHandler.getAppProperty(appId,"EXCLUDE_DOMAIN_NAME_BY_DEF");
				// Password sync for the office365 app always includes the domain name, regardless
				// of the app property.
				if(appName.equalsIgnoreCase("office365") && IDMAppHandler.getModuleName(suppModId).equalsIgnoreCase("PASSWORD_SYNC")){ 
					includeDomainName = true;
				}
				targetAttributeName = new JSONObject((String)IDMAppHandler.getAppProperty(appId, "DEF_APP_ATTRIB_LIST")).optString("1", null);
			}
			accMappingObj.put("TARGET_ATTRIBUTE_NAME", targetAttributeName);
			accMappingObj.put("INCLUDE_DOMAIN_NAME", includeDomainName);
			accMappingObj.put("IS_AUTO_LINKING_ENABLED", true);//Sets Default Auto Linking true.
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getAppAttribMapping default props :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the attribute names an app offers, each mapped to itself: the ActiveDirectory
	 * attribute list for the ad app, the values of DEF_APP_ATTRIB_LIST for other apps, and just
	 * username when the app id is not positive.
	 */
	public static JSONObject getAttributeListForApplication(Long appId)
    {
        JSONObject appAttribList = null;
        try
        {
            // A null app id fails the unboxing here and the method returns null through the catch.
            if(appId > 0)
            {
                if(IDMAppHandler.getAppDetails(appId, "APP_NAME").toString().equalsIgnoreCase("ad"))
                {
                    appAttribList = getAttributeListForDirectory(IDMAppHandler.getDirectoryTypeID("ActiveDirectory"));
                } else
                {
                    Criteria appPropsCriteria = new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), appId, 0);
                    DataObject appPropsDO = CommonUtil.getPersistence().get("IDMFApplicationProps", appPropsCriteria);
                    if(appPropsDO.containsTable("IDMFApplicationProps"))
                    {
                        Iterator appPropsDOItr;
                        for(appPropsDOItr = appPropsDO.getRows("IDMFApplicationProps"); appPropsDOItr.hasNext();)
                        {
                            Row appPropRow = (Row)appPropsDOItr.next();
                            JSONObject defAppAttr = new JSONObject((String)appPropRow.get("DEF_APP_ATTRIB_LIST"));
                            // The object is recreated per row, so with several property rows only
                            // the last row's attributes are returned; with no rows the result
                            // stays null.
                            appAttribList = new JSONObject();
                            for(Iterator it = defAppAttr.keys(); it.hasNext();)
                            {
                                String attrName = defAppAttr.optString((String)it.next(), null);
                                appAttribList.put(attrName, attrName);
                            }
                        }
                    }
                }
            } else
            {
                appAttribList = new JSONObject();
                appAttribList.put("username", "username");
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting attribute list for an application :: " + e.getMessage(), e);
        }
        return appAttribList;
    }
	
	/**
	 * Returns the entry under key "1" of the app's DEF_APP_ATTRIB_LIST, which is also the default
	 * link target used by fillDefaultAccMappingData; with several rows the last one wins.
	 */
	public static String getDefaultAppAttribute(Long appId){
		String defaultAppAttribute = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"),appId,0);
			DataObject dO = CommonUtil.getPersistence().get("IDMFApplicationProps" , crit);
			if(!dO.isEmpty()){
				Iterator it = dO.getRows("IDMFApplicationProps");
				while(it.hasNext()){
					Row row = (Row)it.next();
					JSONObject appAttribList = new JSONObject((String)row.get("DEF_APP_ATTRIB_LIST"));
					defaultAppAttribute = appAttribList.optString("1", null);
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getAppAttribList : ", e);
		}
		return defaultAppAttribute;
	}
	
	/**
	 * Returns the app's DEF_APP_ATTRIB_LIST parsed as JSON, or an empty object when the app has no
	 * property row; with several rows the last one wins.
	 */
	public static JSONObject getDefaultAppAttributeList(Long appId) {
		JSONObject appAttribList = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"),appId,0);
			DataObject dO = CommonUtil.getPersistence().get("IDMFApplicationProps" , crit);
			if(!dO.isEmpty()) {
				Iterator it = dO.getRows("IDMFApplicationProps");
				while(it.hasNext()){
					Row row = (Row)it.next();
					appAttribList = new JSONObject((String)row.get("DEF_APP_ATTRIB_LIST"));
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getAppAttribList : ", e);
		}
		return appAttribList;
	}
	
	/**
	 * Delegates to the directory type's attribute handler; returns null if the handler cannot be
	 * created.
	 */
	public static JSONObject getAttributeListForDirectory(Long dirTypeId) {
		JSONObject attributeList = null;
		try{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			attributeList = directoryAttributeHandler.getAttributesList();
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return attributeList;
	}
	
	/**
	 * Loads the class named in ATTRIBUTE_HANDLER_CLASS for the directory type and creates a new
	 * instance on every call; unknown types and load or cast failures give null.
	 */
	public static IDMAppAttributeInterface getAttributeHandlerImpl(Long dirTypeId) {
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID"), dirTypeId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes", c);
			if(dataObj.isEmpty()) {
				return null;
			}
			Row row = dataObj.getRow("IDMFDirectoryTypes");
			String attrHandler = (String) row.get("ATTRIBUTE_HANDLER_CLASS");
			return (IDMAppAttributeInterface)Class.forName(attrHandler).newInstance();
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return null;
		}
	}
	
	/**
	 * Resolves the directory's default source attribute name to its id, then to its properties,
	 * and returns name, localized display name and custom flag; any failure on this chain returns
	 * null.
	 */
	public static JSONObject getDirDefaultSourceAttribute(Long dirTypeId){
		JSONObject attribData = null;
		try{
			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			JSONObject attributeProps = getAttributeProps(dirTypeId, getAttributeID(dirTypeId, idmApplicationsImpl.getDefaultDirSrcAttributeName(dirTypeId)));
			attribData = new JSONObject();
			attribData.put("ATTRIBUTE_NAME", attributeProps.optString("ATTRIBUTE_NAME", null));
			// DISPLAY_NAME is used as a key into the I18N resource bundle, so a missing key makes
			// the whole method return null.
			attribData.put("DISPLAY_NAME", I18N.getInstance().getBundle().getString(attributeProps.optString("DISPLAY_NAME", null)));
			attribData.put("IS_CUSTOM", attributeProps.getBoolean("IS_CUSTOM"));
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting directory's default source attribute :: "+e.getMessage(), e);
			return null;
		}
		return attribData;
	}
	
	/**
	 * A null handler throws inside the try, so unknown directory types give null properties, which
	 * callers such as getDirMappedAttrForConfig then fail on and handle in their own catch.
	 */
	public static JSONObject getAttributeProps(Long dirTypeId, Long attrId){
		JSONObject attributeProps = null;
		try{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			attributeProps = directoryAttributeHandler.getAttributeProps(attrId);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return attributeProps;
	}
	
	/**
	 * Returns the handler's id for the name, or null when the directory type has no handler or the
	 * lookup throws.
	 */
	public static Long getAttributeID(Long dirTypeId, String attrName){
		Long attrId = null;
		try{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			attrId = directoryAttributeHandler.getAttributeId(attrName);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return attrId;
	}
	
	/**
	 * Looks up a directory type by its TAG_NAME; null when no row matches.
	 */
	public static Long getDirectoryTypeID(String dirName) {
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"), dirName, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes", c);
			if(dataObj.isEmpty()) {
				return null;
			}
			Row row = dataObj.getRow("IDMFDirectoryTypes");
			return (Long) row.get("DIRECTORY_TYPE_ID");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
			return null;
		}
	}
	
	/**
	 * Deletes stored attribute mappings for the configuration and directory type across all
	 * modules, so it must run before writing a fresh set with setDirMappingAttribute to avoid
	 * duplicate rows.
	 */
	public static void flushMappedDirAttribDetails(Long appConfigId, Long dirTypeId) {
		Criteria c = null;
		try {
            c = new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "APP_CONFIG_ID"), appConfigId, 0);
            c = c.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId, 0));
            CommonUtil.getPersistence().delete(c);
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
	}
	
	/**
	 * Deletes every stored claim mapping for the configuration and directory, after which
	 * getOAuthClaimAttributeForDir falls back to default-scope claims until new mappings are
	 * saved.
	 */
	public static void flushMappedClaimAttribDetails(Long appConfigId, Long dirId) {
        try {
            Criteria attrMappingCriteria = new Criteria(Column.getColumn("IDMFOAuthClaimAttributeMapping", "APP_CONFIG_ID"), appConfigId, 0);
            attrMappingCriteria = attrMappingCriteria.and(new Criteria(Column.getColumn("IDMFOAuthClaimAttributeMapping", "DIRECTORY_TYPE_ID"), dirId, 0));
            CommonUtil.getPersistence().delete(attrMappingCriteria);
        }
        catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while flushing mappped claim attributes details :: " + e.getMessage(), e);
        }
    }
	
	/**
	 * An attribute counts as mapped if any configuration uses it as a source attribute of the
	 * directory, or any configuration of the app uses it as the account-linking target; the target
	 * check runs only when the source check fails.
	 */
	public static boolean isAttributeMappedInAccountLinking(String directoryTagName, String appName, String attributeName) {
		boolean isMapped = false;
		try{
			isMapped = isAttributeMappedForSource(directoryTagName, attributeName);
			if(!isMapped) {
				isMapped = isAttributeMappedForTarget(appName, attributeName);
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in isAttributeMapped :: ", e);
		}
		return isMapped;
	}
	
	/**
	 * Unknown tag names give false without querying mappings.
	 */
	public static boolean isAttributeMappedForSource(String dirTagName, String attributeName) {
		boolean isMapped = false;
		try{
			Long dirTypeId = getDirectoryTypeID(dirTagName);
			if(dirTypeId != null) {
				isMapped = isAttributeMappedForSource(dirTypeId, attributeName);
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in isAttributeMappedForSource :: ", e);
		}
		return isMapped;
	}
	
	/**
	 * Checks for any mapping row with this directory type and attribute, across all configurations
	 * and modules; an attribute name the handler cannot resolve gives false.
	 */
	public static boolean isAttributeMappedForSource(Long dirTypeId, String attributeName) {
		boolean isMapped = false;
		try{
			Long attrId = getAttributeID(dirTypeId, attributeName);
			if(attrId != null) {
				Criteria crit = new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId, 0);
				crit = crit.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "ATTRIBUTE_ID"), attrId, 0));
				DataObject obj = CommonUtil.getPersistenceLite().get("IDMFDirectoryAttributeMapping", crit);
				if(!obj.isEmpty()) {
					isMapped = true;
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in isAttributeMappedForSource :: ", e);
		}
		return isMapped;
	}
	
	/**
	 * Looks for a link-settings row, among all configurations of the named app, whose
	 * TARGET_ATTRIBUTE_NAME equals the attribute; no configurations gives false.
	 */
	public static boolean isAttributeMappedForTarget(String appName, String attributeName) {
		boolean isMapped = false;
		try{
			List<Long> appConfigIdList = IDMAppHandler.getAppConfigIds(appName);
			if(appConfigIdList != null && !appConfigIdList.isEmpty()) {
				Long appConfigIds[] = appConfigIdList.toArray(new Long[appConfigIdList.size()]);
				Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), appConfigIds, 8);
				crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "TARGET_ATTRIBUTE_NAME"), attributeName, 0));
				DataObject obj = CommonUtil.getPersistenceLite().get("IDMFAppConfigAccLinkSettings", crit);
				if(!obj.isEmpty()) {
					isMapped = true;
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception in isAttributeMappedForTarget :: ", e);
		}
		return isMapped;
	}
	
	/**
	 * Maps each non-custom attribute of the directory type to its localized display name; a
	 * missing bundle key stops the loop and returns the entries added so far.
	 */
	public static JSONObject getDirAttributeListForSAMLResp(Long dirId){
		JSONObject attribList = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFAttributes", "IS_CUSTOM"), false, 0);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFAttributes", crit.and(new Criteria(Column.getColumn("IDMFAttributes", "DIRECTORY_TYPE_ID"), dirId, 0)));
			if(!attributesDO.isEmpty()) {
				Iterator<Row> rowIterator = attributesDO.getRows("IDMFAttributes");
				while(rowIterator.hasNext()) {
					Row row = rowIterator.next();
					attribList.put((String)row.get("ATTRIBUTE_NAME"), I18N.getInstance().getBundle().getString((String)row.get("DISPLAY_NAME")));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return attribList;
	}
	
	/**
	 * Filters IS_CUSTOM against the negated flag, so true returns only non-custom attributes while
	 * false returns only custom ones, not both kinds; a null flag fails the unboxing and gives an
	 * empty object.
	 */
	public static JSONObject getDirectoryAttributeList(Long dirId, Boolean excludeCustomAttr){
		JSONObject attribList = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFAttributes", "IS_CUSTOM"), !excludeCustomAttr, 0);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFAttributes", crit.and(new Criteria(Column.getColumn("IDMFAttributes", "DIRECTORY_TYPE_ID"), dirId, 0)));
			if(!attributesDO.isEmpty()) {
				Iterator<Row> rowIterator = attributesDO.getRows("IDMFAttributes");
				while(rowIterator.hasNext()) {
					Row row = rowIterator.next();
					attribList.put((String)row.get("ATTRIBUTE_NAME"), I18N.getInstance().getBundle().getString((String)row.get("DISPLAY_NAME")));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return attribList;
	}

}
