/*
 * Stores and reads the VPN provider configuration and the per-domain cache update type bits
 * through the persistence layer. A save request goes first through preValidate, which checks
 * fields and decrypts some of them in place. It then goes through setCCUConfiguration, which
 * writes the settings row via setVpnSettings, the provider parameter rows via
 * setVpnSettingsParams, and finally a bit mask into SSPDomainVsCCUType. Reads go the other way:
 * getVPNProviderSettings joins the settings and provider tables and nests the parameter rows under
 * VPN_PARAMS. The integer VPN type of a provider selects the row of VPN_TYPE_VS_PARAMS that names
 * which parameters are validated and stored. Most methods catch every exception, log it, and fall
 * back to an empty, false or null result instead of throwing.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPNSettingsHandler
{
    private static Logger logger = Logger.getLogger(VPNSettingsHandler.class.getName());
    public static final String VPN_PROVIDERS="VPN_PROVIDERS";
    public static final String VPN_PROVIDER_SETTINGS="VPN_PROVIDER_SETTINGS";
    public static final String VPN_PARAMS="VPN_PARAMS";
    public static final String VPN_TYPE_VS_PARAM="VPN_TYPE_VS_PARAM";
    
    public static final String VPN_PROVIDER_TABLE="ADSVPNProvider";
    public static final String VPN_SETTINGS_TABLE="ADSVPNProviderSettings";
    public static final String VPN_PROVIDER_PARAMS="ADSVPNProviderParams";
    
    public static final String VPN_PROVIDER_ID="VPN_PROVIDER_ID";
    public static final String PRIORITY="PRIORITY";
    public static final String VPN_NAME="VPN_NAME";
    public static final String VPN_DISPLAY_NAME="VPN_DISPLAY_NAME";
    public static final String VPN_TYPE="VPN_TYPE";

    public static final String ADSVPNPROVIDER_ID="ADSVPNProvider_ID";
    public static final String IS_VPN_ENABLED="IS_VPN_ENABLED";
    public static final String IS_SERVICE_ACCOUNT_CONFIGURED="IS_SERVICE_ACCOUNT_CONFIGURED";
    public static final String VPN_SERVER_NAME="VPN_SERVER_NAME";
    public static final String VPN_PORT_NO="VPN_PORT_NO";
    public static final String PROVIDER_CONFIG_ID = "PROVIDER_CONFIG_ID";
    
    // VPN-Provider-Specific Parameters
    public static final String PARAM_NAME="PARAM_NAME";
    public static final String PARAM_VALUE="PARAM_VALUE";
    public static final String VPN_CLIENT_LOCATION="VPN_CLIENT_LOCATION";
    public static final String CONNECT_CMD="CONNECT_CMD";
    public static final String DISCONNECT_CMD="DISCONNECT_CMD";
    public static final String PRE_SHARED_KEY="PRE_SHARED_KEY";
    public static final String VPN_GROUP_NAME = "VPN_GROUP_NAME";
    public static final String VPN_DOMAIN_NAME = "VPN_DOMAIN_NAME";
    public static final String VPN_CONNECT_CMD="VPN_CONNECT_CMD";
    public static final String VPN_DISCONNECT_CMD="VPN_DISCONNECT_CMD";
    public static final String OPEN_VPN_DISCONNECT_CMD = "OPEN_VPN_DISCONNECT_CMD";
    
    
    public static final String IS_TP_VPN_ENABLED="IS_TP_VPN_ENABLED";    
    
    public static final String WINDOWS_NATIVE_VPN = "WINDOWS_NATIVE";
    public static final String CUSTOM_VPN = "CUSTOM_VPN";
    public static final String VPN_REALM_NAME = "VPN_REALM_NAME";
    public static final String SERVICE_ACCOUNT_NAME = "SERVICE_ACCOUNT_NAME";
    public static final String SERVICE_ACCOUNT_PASSWORD = "SERVICE_ACCOUNT_PASSWORD";
    
    public static final String SSP_DOMAIN_VS_CCU_TYPE_TABLE = "SSPDomainVsCCUType";
    public static final String DOMAIN_NAME="DOMAIN_NAME";
    public static final String CACHE_UPDATE_TYPE="CACHE_UPDATE_TYPE";

    /**
     * Bit values OR-ed together into CACHE_UPDATE_TYPE; 1 and 2 use separate bits, so a domain can
     * hold both at once as 3.
     */
    public static final Long WITHOUT_VPN_CLIENT = 1L;
    public static final Long WITH_VPN_CLIENT = 2L;

    public static final String IS_CCU_ENABLED = "IS_CCU_ENABLED";
    public static final String IS_CCU_WITHOUT_VPN_ENABLED = "IS_CCU_WITHOUT_VPN_ENABLED";

    /**
     * Maps provider kinds to the integer VPN_TYPE that indexes VPN_TYPE_VS_PARAMS. Several
     * constants share a value, such as FORTINET and CISCO both 1, and CHECKPOINT and
     * SONIC_WALL_GLOBAL_VPN both 5, so they share a parameter list. The values run from 0 to 6,
     * which stays inside the seven rows.
     */
    enum VPN_TYPES 
    {
        FORTINET(1), WINDOWS_NATIVE(2), CISCO(1), CISCO_ANYCONNECT(3), SONIC_WALL(4), CHECKPOINT(5), CUSTOM_VPN(0), SONIC_WALL_GLOBAL_VPN(5), OPEN_VPN(6) ;
        private final int vpnType;
        VPN_TYPES(int vpnType) {
            this.vpnType = vpnType;
        }

        public int getVpnType() {
            return vpnType;
        }
    }

    /**
     * Row i lists the parameter names for VPN type i. preValidate uses it to check a request, and
     * setVpnSettingsParams uses it to write one ADSVPNProviderParams row per name. For example,
     * type 3 yields VPN_GROUP_NAME and VPN_CLIENT_LOCATION. A type outside 0 to 6 makes the
     * indexing throw, which both callers catch and report as false.
     */
    public static final String VPN_TYPE_VS_PARAMS[][] = 
    		{{VPN_CLIENT_LOCATION,CONNECT_CMD,DISCONNECT_CMD},
    				{VPN_CLIENT_LOCATION}, 	
    				{PRE_SHARED_KEY},
    				{VPN_GROUP_NAME, VPN_CLIENT_LOCATION},
    				{VPN_DOMAIN_NAME, VPN_CLIENT_LOCATION},
    				{VPN_CLIENT_LOCATION},//For sonicWall globalvpn client - same as that of fortinet's config
    				{VPN_CLIENT_LOCATION, CONNECT_CMD, OPEN_VPN_DISCONNECT_CMD}
					};
     
    /**
     * Reads the ADSVPNProvider rows matching crit as a JSON array; the no-argument overload passes
     * null. On any failure it logs and returns the empty array created up front.
     */
    public static JSONArray getVPNProviders(Criteria crit)
    {
        JSONArray providersList = new JSONArray();
        try {
            providersList = DBUtil.getTableData(VPN_PROVIDER_TABLE, crit);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: getVPNProviders : Exception - "+e.getMessage());
        }
        return providersList;
    }
    
    public static JSONArray getVPNProviders()
    {
        return getVPNProviders((Criteria) null);
    }
    
    /**
     * Looks up one column of the provider row whose VPN_PROVIDER_ID equals providerId. A missing
     * provider or a failure yields the empty string rather than null. Callers that cast the result
     * to a number therefore get a ClassCastException, which their own catch blocks turn into a
     * false result.
     */
    public static Object getVPNProviderColumnValue(long providerId, String columnName)
    {
        try {
            Criteria crit = new Criteria(Column.getColumn(VPN_PROVIDER_TABLE, VPN_PROVIDER_ID), providerId, 0);
            DataObject obj = CommonUtil.getPersistence().get(VPN_PROVIDER_TABLE, crit);
            if(obj.isEmpty())
            {
                return "";
            }
            Iterator it = obj.getRows(VPN_PROVIDER_TABLE);if(it.hasNext())
            {
            	Row r = (Row) it.next();
            	return r.get(columnName);
            } else {
            	return "";
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: getVPNProviderColumnValue : Exception - "+e.getMessage());
            return "";
        }
    }

    /**
     * Joins the settings table to the provider table on ADSVPNProvider_ID and copies one row of
     * each into a flat JSON object, with the parameters nested under VPN_PARAMS. With
     * isSensitiveInfoRequired false, the service account password and the pre-shared key are left
     * out. When the query finds nothing, the result holds only IS_VPN_ENABLED as false. On an
     * exception it holds whatever keys were put before the failure.
     */
    public static JSONObject getVPNProviderSettings(boolean isSensitiveInfoRequired)
    {
        JSONObject providerSettings = new JSONObject();
        try {

            SelectQuery selQuery = new SelectQueryImpl(Table.getTable(VPN_SETTINGS_TABLE));
            selQuery.addJoin(new Join(VPN_SETTINGS_TABLE, VPN_PROVIDER_TABLE, new String[]{"ADSVPNProvider_ID"}, new String[]{VPN_PROVIDER_ID}, 2));
            selQuery.addSelectColumn(new Column(null, "*"));

            DataObject obj = DBUtil.getPersistence().get(selQuery);
            if(!obj.isEmpty())
            {
            	Row vpnProviderRow = obj.getRow(VPN_PROVIDER_TABLE);
                providerSettings.put( "VPN_TYPE",vpnProviderRow.get("VPN_TYPE")); 
                providerSettings.put(VPN_NAME,vpnProviderRow.get(VPN_NAME));
            	
            	Row vpnSettingsRow = obj.getRow(VPN_SETTINGS_TABLE);
            	
                // The cast unboxes the column value, so a null provider id throws here and ends
                // the method with a partly filled object.
                long providerId = (long) vpnSettingsRow.get(ADSVPNPROVIDER_ID);
                providerSettings.put(VPN_PROVIDER_ID,providerId);
                
                providerSettings.put(IS_VPN_ENABLED,vpnSettingsRow.get( IS_VPN_ENABLED) ); 
                providerSettings.put(VPN_SERVER_NAME,vpnSettingsRow.get( VPN_SERVER_NAME));
                providerSettings.put(VPN_PORT_NO,vpnSettingsRow.get( VPN_PORT_NO)); 
                providerSettings.put(IS_SERVICE_ACCOUNT_CONFIGURED,vpnSettingsRow.get( IS_SERVICE_ACCOUNT_CONFIGURED));
                providerSettings.put(SERVICE_ACCOUNT_NAME,vpnSettingsRow.get( SERVICE_ACCOUNT_NAME));
                if (isSensitiveInfoRequired) {
    				providerSettings.put(SERVICE_ACCOUNT_PASSWORD,vpnSettingsRow.get( SERVICE_ACCOUNT_PASSWORD));	
    			}
                
                providerSettings.put(VPN_PARAMS, getVPNProviderSettingsParams(providerId, isSensitiveInfoRequired));

            } else {
                providerSettings.put(IS_VPN_ENABLED,false);	
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: getVPNProviderSettings : Exception - "+e.getMessage());
        }
        return providerSettings;
    }
    
    /**
     * Collects every parameter row of the provider into a name-to-value map, storing "" for a null
     * value so the key is still present. It then rewrites CONNECT_CMD with the realm name.
     * Failures are printed, and the map built so far is returned.
     */
    public static JSONObject getVPNProviderSettingsParams(long providerId, boolean isSensitiveInfoRequired){
        
    	JSONObject settingsParams = new JSONObject();
        
        try {
        	
        	Criteria c = new Criteria(Column.getColumn(VPN_PROVIDER_PARAMS, ADSVPNPROVIDER_ID), providerId, 0);

        	
        	DataObject obj = CommonUtil.getPersistence().get(VPN_PROVIDER_PARAMS,c);
        	
            if(!obj.isEmpty()) {    

             	Iterator it = obj.getRows(VPN_PROVIDER_PARAMS);
				while (it.hasNext()) 
				{
					Row r = (Row)it.next();
					// Skip the pre-shared key unless sensitive info is requested
					if(r.get(PARAM_NAME).toString().equalsIgnoreCase(PRE_SHARED_KEY) && !isSensitiveInfoRequired) continue;
					// A later row with the same PARAM_NAME overwrites an earlier one in the map.
					settingsParams.put( r.get(PARAM_NAME).toString(), r.get(PARAM_VALUE) != null ? r.get(PARAM_VALUE) : "" );
				}
            }
        	replaceProviderSpecificValues(settingsParams);
        
        }catch (Exception e) {
            e.printStackTrace();            
        }
        return settingsParams;
    }
   	/**
   	 * When VPN_REALM_NAME is present, replaces each %realmname% in CONNECT_CMD with the realm. For
   	 * example, "connect %realmname%" with realm "corp" becomes "connect corp". If CONNECT_CMD is
   	 * absent, optString yields "", and the key is then written as an empty string.
   	 */
   	private static void replaceProviderSpecificValues(JSONObject settingsParams) {
   		try {
   			if(settingsParams.has(VPN_REALM_NAME)) {
   	   			String vpnRealmName = settingsParams.optString(VPN_REALM_NAME);
   	   			String vpnConnectCmd = settingsParams.optString(CONNECT_CMD);	
   	   			String realmName = "%realmname%";
   	   			vpnConnectCmd = vpnConnectCmd.replaceAll(realmName, vpnRealmName);
   	   			settingsParams.put(CONNECT_CMD, vpnConnectCmd);
   	   		}	
   		}catch(Exception e) {
   			e.printStackTrace();
   		}		
	}
	
    /**
     * Deletes the settings rows selected by the PROVIDER_CONFIG_ID criteria, then inserts a new
     * row only if vpnProps has any keys. The request key VPN_PROVIDER_ID is written to the
     * ADSVPNProvider_ID column. The result is that of setVpnSettingsParams, which runs even for an
     * empty vpnProps; any exception gives false.
     */
    public static boolean setVpnSettings(JSONObject vpnProps, long type)
    {
        try {
            
            Criteria criteria = new Criteria(Column.getColumn(VPN_SETTINGS_TABLE, PROVIDER_CONFIG_ID), null, 1);
            DBUtil.delete(criteria);
            
        	if(vpnProps.length() > 0){
        		DataObject obj = CommonUtil.getPersistenceLite().constructDataObject();
        		Row r = new Row(VPN_SETTINGS_TABLE);
        		r.set(VPN_SERVER_NAME, vpnProps.optString(VPN_SERVER_NAME));
        		r.set(VPN_PORT_NO, vpnProps.optString(VPN_PORT_NO, ""));
        		r.set(IS_VPN_ENABLED, vpnProps.optBoolean(IS_VPN_ENABLED));
        		r.set(IS_SERVICE_ACCOUNT_CONFIGURED, vpnProps.optBoolean(IS_SERVICE_ACCOUNT_CONFIGURED, false));
        		r.set(SERVICE_ACCOUNT_NAME, vpnProps.optString(SERVICE_ACCOUNT_NAME));
        		// The password is stored as received; when the service account is configured,
        		// preValidate has already replaced it with the decrypted text.
        		r.set(SERVICE_ACCOUNT_PASSWORD, vpnProps.optString(SERVICE_ACCOUNT_PASSWORD));
        		r.set(ADSVPNPROVIDER_ID, vpnProps.optLong(VPN_PROVIDER_ID));
        		obj.addRow(r);
        		CommonUtil.getPersistence().add(obj);
        	}
        	return setVpnSettingsParams(vpnProps, type);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: setVpnSettings : Exception - "+e.getMessage());
            return false;
        }
    }
    
    /**
     * Deletes the parameter rows selected by the PARAM_NAME criteria, widened with an OR to every
     * row of this provider when it is the custom provider. It then writes one row per name in
     * VPN_TYPE_VS_PARAMS[vpnType]. A missing VPN_PROVIDER_ID makes getLong throw, so nothing is
     * deleted and false is returned.
     */
    public static boolean setVpnSettingsParams(JSONObject vpnProp, long vpnType){
    	
    	try {    		
    		long providerId = vpnProp.getLong(VPN_PROVIDER_ID);
    		Criteria crit = new Criteria(Column.getColumn("ADSVPNProviderParams", "PARAM_NAME"), "CONNECT_CMD", 3, false);
    		crit = crit.and(new Criteria(Column.getColumn("ADSVPNProviderParams", "PARAM_NAME"), "DISCONNECT_CMD", 3, false));
    		if(isCustomVPNProvider(providerId)) {
    			crit = crit.or(new Criteria(Column.getColumn("ADSVPNProviderParams", ADSVPNPROVIDER_ID), providerId, 0));
    		}        	
        	
        	DBUtil.delete(crit);
        	
        	DataObject obj = CommonUtil.getPersistence().constructDataObject();

			for (String vpnParam : VPN_TYPE_VS_PARAMS[(int)vpnType]) 
			{
				Row row = new Row(VPN_PROVIDER_PARAMS);				
				row.set(ADSVPNPROVIDER_ID, providerId);
				row.set(PARAM_NAME, vpnParam);				
				// opt returns null for an absent key, so a parameter missing from the request is
				// stored with a null value, which getVPNProviderSettingsParams later reads back as
				// "".
				row.set(PARAM_VALUE, vpnProp.opt(vpnParam));
				obj.addRow(row);
			}
			CommonUtil.getPersistence().update(obj);
			return true;
    	}
    	catch(Exception e) {
    		logger.log(Level.SEVERE, "VPNSettingsHandler :: setVpnSettingsParams : Exception - "+e.getMessage());
    	}
    	return false;
    }
    /**
     * Returns true only when a provider row with this id has VPN_NAME exactly equal to
     * "CUSTOM_VPN", compared case-sensitively. A missing row, a null name or a query failure gives
     * false.
     */
    public static boolean isCustomVPNProvider(Long providerId) 
    {
    	try {
            Criteria crit = new Criteria(Column.getColumn(VPN_PROVIDER_TABLE, VPN_PROVIDER_ID), providerId, 0);
            DataObject obj = CommonUtil.getPersistence().get(VPN_PROVIDER_TABLE, crit);
            if(!obj.isEmpty())
            {
            	Iterator it = obj.getRows(VPN_PROVIDER_TABLE);
            	while(it.hasNext()) 
            	{
            		Row r = (Row)it.next();
                	String providerName = (String)r.get(VPN_NAME);
                	if(providerName.equals(CUSTOM_VPN)) {
                		return true;
                	}
            	}
            }  
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "VPNSettingsHandler :: isCustomVPNProvider : Exception - "+e.getMessage());
    	}
    return false;
   }
    
    /**
     * Upserts one domain's cache update bits. When no row has this DOMAIN_NAME, a new row is
     * built; otherwise the first matching row gets the new value. Both paths end in a single
     * update call.
     */
    public static void addCCUConfiguration(Long cacheUpdateTypeBitVal, String domainName)
    {
        try {
            Criteria crit = new Criteria(Column.getColumn(SSP_DOMAIN_VS_CCU_TYPE_TABLE, DOMAIN_NAME), domainName, 0);
            DataObject obj = CommonUtil.getPersistence().get(SSP_DOMAIN_VS_CCU_TYPE_TABLE, crit);
            
            if(obj.isEmpty()) {
                Row row = new Row(SSP_DOMAIN_VS_CCU_TYPE_TABLE);
                row.set(DOMAIN_NAME, domainName);
                row.set(CACHE_UPDATE_TYPE, cacheUpdateTypeBitVal);
                obj = DBUtil.getPersistence().constructDataObject();
                obj.addRow(row);
            }
            else {
                Row row = obj.getFirstRow(SSP_DOMAIN_VS_CCU_TYPE_TABLE);
                row.set(CACHE_UPDATE_TYPE, cacheUpdateTypeBitVal);
                obj.updateRow(row);
                
            }
            DBUtil.getPersistence().update(obj);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: addCCUConfiguration : Exception - "+e.getMessage());
        }
    }
    
    /**
     * Copies the CACHE_UPDATE_TYPE read without a domain filter onto domainNameKey. If nothing is
     * stored, the null result skips the write.
     */
    public static void addCCUConfiguration(String domainNameKey)
    {
        try {
            Long cacheUpdateTypeBitVal = getCacheUpdateTypeBit(null);
            if (cacheUpdateTypeBitVal != null) {
                addCCUConfiguration(cacheUpdateTypeBitVal, domainNameKey);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: addCCUConfiguration : Exception - "+e.getMessage());
        }
    }

    /**
     * Reads IS_VPN_ENABLED from the settings table with no filter. Any failure, such as unboxing a
     * null value, leaves the result false.
     */
    public static boolean isVpnEnabled()
    {
        boolean isVpnEnabled=false;
        try {
            isVpnEnabled = (boolean) DBUtil.getColumnValue(VPN_SETTINGS_TABLE, IS_VPN_ENABLED, (Criteria) null);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: isVpnEnabled : Exception - "+e.getMessage());
        }
        return isVpnEnabled;
    }
    
    /**
     * An empty or null key reads without a domain filter. A missing value makes the unboxing
     * throw, which is caught, so null means both "not configured" and "read failed";
     * isCCUConfigured depends on that null.
     */
    public static Long getCacheUpdateTypeBit(String domainNameKey)
    {
        Long cacheUpdateTypeBitVal = null;
        try {
            Criteria criteria = null;
            if(!StringUtil.isEmpty(domainNameKey))
            {
                criteria = new Criteria(Column.getColumn(SSP_DOMAIN_VS_CCU_TYPE_TABLE, DOMAIN_NAME), domainNameKey, 0);
            }
            cacheUpdateTypeBitVal = ((Long) DBUtil.getColumnValue(SSP_DOMAIN_VS_CCU_TYPE_TABLE, CACHE_UPDATE_TYPE, criteria)).longValue();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: getCacheUpdateTypeBit : Exception - "+e.getMessage());
        }
        return cacheUpdateTypeBitVal;
    }
    
    
    /**
     * Returns true when the two masks share a set bit. For example, value 3 with mask 2 gives 2,
     * so true; value 1 with mask 2 gives 0, so false. A null argument throws NullPointerException
     * on unboxing, which is not caught here.
     */
    public static boolean isCCUTypeEnabled(Long cacheUpdateTypeBitVal, Long cacheUpdateTypeMask)
    {
        return ((cacheUpdateTypeMask & cacheUpdateTypeBitVal) != 0);
    }
    
    /**
     * Only a positive VPN_PROVIDER_ID triggers the delete of settings rows; an absent id defaults
     * to -1. The disabled status key is put into responseObject whenever no exception occurs
     * first, even if nothing was deleted. Parameter rows are not touched.
     */
    public static void removeVPNSettings(JSONObject requestObject, JSONObject responseObject)
    {
        try {
            int providerId = requestObject.optInt(VPN_PROVIDER_ID, -1);
            if(providerId > 0)
            {
                Criteria criteria = new Criteria(Column.getColumn(VPN_SETTINGS_TABLE, PROVIDER_CONFIG_ID), null, 1);
                DBUtil.delete(criteria);
            }
            responseObject.put("sSTATUS", "adssp.configuration.admin_tools.vpn_settings.disabled");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: removeVPNSettings : Exception - "+e.getMessage());
        }
    }
    
    /**
     * A non-null key deletes the rows whose DOMAIN_NAME matches it. A null key instead calls the
     * column-based DBUtil.delete overload with a null DOMAIN_NAME value.
     */
    public static void removeCacheUpdateType(String domainNameKey)
    {
        try {
            if(domainNameKey != null)
            {
                Criteria criteria = new Criteria(Column.getColumn(SSP_DOMAIN_VS_CCU_TYPE_TABLE, DOMAIN_NAME), domainNameKey, 0);
                DBUtil.delete(criteria);
            }
            else {
                DBUtil.delete(SSP_DOMAIN_VS_CCU_TYPE_TABLE, DOMAIN_NAME, null, 1);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: removeCCUConfiguration : Exception - "+e.getMessage());
        }
    }
    
    /**
     * Removes the VPN settings first, subject to the positive provider id check in
     * removeVPNSettings, then removes cache update rows with a null key.
     */
    public static void removeCCUConfiguration(JSONObject requestObject, JSONObject responseObject)
    {
        try {
            removeVPNSettings(requestObject, responseObject);
            removeCacheUpdateType(null);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: removeCCUConfiguration : Exception - "+e.getMessage());
        }
    }

    /**
     * Inserts one row per domain returned by DomainHandler.getDomainList(true), every row carrying
     * the same bit mask, in a single update call.
     */
    public static void createCCUConfiguration(Long cacheUpdateTypeBit){

    	try {
    		DataObject obj = DBUtil.getPersistence().constructDataObject();
    		ArrayList<Properties> domainList = DomainHandler.getDomainList(true);
    		for(Properties p : domainList) {
    			Row row = new Row(SSP_DOMAIN_VS_CCU_TYPE_TABLE);
    			row.set(DOMAIN_NAME,p.getProperty("DOMAIN_NAME"));
    			row.set(CACHE_UPDATE_TYPE, cacheUpdateTypeBit);
    			obj.addRow(row);
    		}
    		DBUtil.getPersistence().update(obj);
    	}catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception in createCCUConfiguration method - "+e.getMessage());
    	}
    }

    /**
     * Relies on getCacheUpdateTypeBit returning null for both a missing value and a failed read.
     */
    public static boolean isCCUConfigured(String domainNameKey){
 
    	return getCacheUpdateTypeBit(domainNameKey)!=null;
    }

    /**
     * With no stored value, a row is created per domain. Otherwise, the mask is written through an
     * UpdateQuery on the table with no criteria added.
     */
    public static void setCCUConfiguration(Long cacheUpdateTypeBit){

    	try {
    		if(!isCCUConfigured(null)) {
    			createCCUConfiguration(cacheUpdateTypeBit);
    		}else {
    			UpdateQuery updateQuery = new UpdateQueryImpl(SSP_DOMAIN_VS_CCU_TYPE_TABLE);
    			updateQuery.setUpdateColumn(CACHE_UPDATE_TYPE, cacheUpdateTypeBit);
    			DBUtil.getPersistence().update(updateQuery);
    		}
    	}catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception in createCCUConfiguration method - "+e.getMessage());
    	}
    }
    

    /**
     * Checks a save request and normalizes it in place before setCCUConfiguration stores it. It
     * returns false when neither flag is set or any check fails, and true without further checks
     * when only the without-VPN flag is set. For an enabled VPN it needs a positive provider id,
     * and a server name unless the type is OPEN_VPN. Every parameter in the type's
     * VPN_TYPE_VS_PARAMS row must be non-empty, except OPEN_VPN_DISCONNECT_CMD and VPN_GROUP_NAME.
     * Failure reasons reach only the log.
     */
    public static boolean preValidate(JSONObject requestObject) {
    	
    	try {
    		if(requestObject.optBoolean(IS_CCU_WITHOUT_VPN_ENABLED) || requestObject.optBoolean(IS_VPN_ENABLED)) {
    			if(requestObject.optBoolean(IS_VPN_ENABLED)) {
    				int providerId = requestObject.optInt(VPN_PROVIDER_ID);
    				if(providerId <= 0) throw new Exception("INVALID VPN_PROVIDER_ID");
    				// A provider id with no row yields "" from getVPNProviderColumnValue, and the
    				// cast then throws into the catch, failing validation.
    				long vpnType = (long) VPNSettingsHandler.getVPNProviderColumnValue(providerId, VPN_TYPE);
    				if (vpnType != VPN_TYPES.OPEN_VPN.getVpnType() && StringUtil.isEmpty(requestObject.optString(VPN_SERVER_NAME))) {
    					throw new Exception("INVALID VPN_SERVER_NAME");
    				}
    				// For example, CISCO_ANYCONNECT has type 3, so VPN_GROUP_NAME may be empty
    				// while VPN_CLIENT_LOCATION must be set.
    				for (String vpnParam : VPN_TYPE_VS_PARAMS[(int)vpnType]) 
    				{
    					String paramValue = requestObject.optString(vpnParam);
    					if(StringUtil.isEmpty(paramValue) && !vpnParam.equals(OPEN_VPN_DISCONNECT_CMD) && !vpnParam.equals(VPN_GROUP_NAME)) throw new Exception("INVALID "+vpnParam);
    				}
    				
    				String vpnClientLocation = requestObject.optString(VPN_CLIENT_LOCATION);
    				// The parameter row for type 2 holds no VPN_CLIENT_LOCATION, so the path
    				// checks are skipped for it. For other types the path must be valid, and only
    				// admin users may point it at a UNC path.
    				if(vpnType != VPN_TYPES.WINDOWS_NATIVE.getVpnType())
    				{
    					if (!FileUtil.isValidFilePath(vpnClientLocation)) {
    						throw new Exception("INVALID "+VPN_CLIENT_LOCATION);
    					} else if (!ADSSPRoleHandler.isAdminUser(AuthUtil.getUserCredential().getLoginId()) && FileUtil.isUNCFilePath(vpnClientLocation)) {
    						throw new Exception("adssp.reports.schedule_reports.storage_path.unc_storage_path");
    					}
    				}
    				
    				// The key is passed through ClientEncryptionHandler.getPlainText and written
    				// back, so setVpnSettingsParams stores the plain text. The plain text must be
    				// 1 to 255 characters.
    				if(requestObject.has(PRE_SHARED_KEY))
    				{
        				String preSharedKey = requestObject.optString(PRE_SHARED_KEY);
        				preSharedKey = ClientEncryptionHandler.getPlainText(preSharedKey);
        				if(StringUtil.isEmpty(preSharedKey) || preSharedKey.length() > 255) throw new Exception("INVALID PRE_SHARED_KEY");
        				requestObject.put(PRE_SHARED_KEY, preSharedKey);    					
    				}
    				
    				// Only a non-empty value is checked, and it must end with ".exe"
    				// (case-sensitive), which matches its exemption from the empty check above.
    				if(requestObject.has(OPEN_VPN_DISCONNECT_CMD)) {
    					String openVPNClientName = requestObject.optString(OPEN_VPN_DISCONNECT_CMD);
    					if(!StringUtil.isEmpty(openVPNClientName) && (!openVPNClientName.endsWith(".exe"))) throw new Exception("INVALID "+OPEN_VPN_DISCONNECT_CMD);
    				}
    				
    				// The name and the decrypted password must both be non-empty. The password is
    				// decrypted with the two-argument getPlainText and replaces the request value,
    				// so setVpnSettings saves the plain text.
    				if (requestObject.optBoolean(IS_SERVICE_ACCOUNT_CONFIGURED, false)) 
    				{
    					String serviceAccountUserName = requestObject.optString(SERVICE_ACCOUNT_NAME, "");
    					String serviceAccountPassword = ClientEncryptionHandler.getPlainText(requestObject.optString(SERVICE_ACCOUNT_PASSWORD, ""), false);
    					if (StringUtil.isEmpty(serviceAccountUserName) || StringUtil.isEmpty(serviceAccountPassword)){
    						throw new Exception("INVALID SERVICE_ACCOUNT_DATA");
    					}
    					requestObject.put(SERVICE_ACCOUNT_PASSWORD, serviceAccountPassword);
    				}
    			}
    		} else {
    			return false;
    		}
    		return true;
    	}catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception in preValidate method - "+e.getMessage());
    	}
     	return false; 	
    }
    
    /**
     * Builds the cache update mask from the request and stores it. Bit 1 (WITHOUT_VPN_CLIENT)
     * follows the without-VPN flag. Bit 2 (WITH_VPN_CLIENT) is added only if the VPN is enabled
     * with a positive provider id and setVpnSettings succeeds. For example, both flags with a
     * successful save give 3, while a failed save with only the VPN flag leaves 0. A zero mask
     * leaves stored cache update rows unchanged. True is returned even when the VPN save failed;
     * false only when an exception escapes, such as from an unknown provider id.
     */
    public static boolean setCCUConfiguration(JSONObject requestObject, JSONObject responseObject)
    {
        try {
            Long cacheUpdateTypeBit = 0l;
            if (requestObject.optBoolean(IS_CCU_WITHOUT_VPN_ENABLED)) {
            	cacheUpdateTypeBit = cacheUpdateTypeBit | WITHOUT_VPN_CLIENT;
            }
            
            if (requestObject.optBoolean(IS_VPN_ENABLED) && requestObject.optInt(VPN_PROVIDER_ID) > 0) {
                int providerId = requestObject.optInt(VPN_PROVIDER_ID);
                Long vpnType = (Long) VPNSettingsHandler.getVPNProviderColumnValue(providerId, VPN_TYPE);
                if(setVpnSettings(requestObject, vpnType)) {
                	cacheUpdateTypeBit = cacheUpdateTypeBit | WITH_VPN_CLIENT;
                }
            } else {
                // This branch runs for any request without an enabled VPN and a positive provider
                // id; removeVPNSettings itself deletes only when a positive id is present.
                removeVPNSettings(requestObject, responseObject);
            }
            if(cacheUpdateTypeBit != 0) {
            	setCCUConfiguration(cacheUpdateTypeBit);
            }
            return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "VPNSettingsHandler :: setCCUConfiguration : Exception - "+e.getMessage());
            return false;
        }
    }
}
