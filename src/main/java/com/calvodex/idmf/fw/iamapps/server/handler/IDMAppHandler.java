/*
 * Reads and writes identity-management application data through the persistence API: applications,
 * their modules, form fields, configurations and configuration params. Reads are returned as JSON,
 * mostly JSON:API resource objects with type, id, attributes and relationships. Each module has a
 * bit value in IDMFModules. An application's supported modules and a configuration's MODULES param
 * are sums of these bits, and membership is tested throughout as (mask & bit) == bit. Saving a
 * configuration, assigning entities and reading config props each call every relevant module's
 * implementation at fixed points. Those implementations are created lazily and kept in one shared
 * static cache. Many methods log failures and return null, an empty object or a default instead of
 * throwing, so callers must check results rather than rely on exceptions.
 */
package com.calvodex.idmf.fw.iamapps.server.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppEntityInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppModuleInterface;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLConstants;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMAppHandler extends IDMConstants{
	/**
	 * Declared before the module flags because static fields initialize in text order, so the
	 * logger is already set when getModuleBitValue logs a failure during class loading.
	 */
	private static final Logger LOGGER = Logger.getLogger(IDMAppHandler.class.getName());
	
	/**
	 * Each flag is read from IDMFModules by module name while the class loads, so loading the
	 * class needs a working persistence layer. An unknown name or a failed lookup gives 0 rather
	 * than null, which keeps the flag sums below from throwing.
	 */
	public static final Long SAML_SSO_MODULE_FLAG=getModuleBitValue("SAML_SSO");		//Static Flag for SAML_SSO_MODULE
	public static final Long OAUTH_SSO_MODULE_FLAG=getModuleBitValue("OAUTH_SSO");		//Static Flag for OAuth_SSO_MODULE
	public static final Long SCIM_MODULE_FLAG=getModuleBitValue("SCIM");				//Static Flag for SCIM_MODULE
	public static final Long PWD_SYNC_MODULE_FLAG=getModuleBitValue("PASSWORD_SYNC");	//Static Flag for PWD_SYNC_MODULE
	public static final Long BOOKMARK_MODULE_FLAG=getModuleBitValue("BOOKMARK");		//Static Flag for BOOKMARK_MODULE
	/**
	 * Zero passes every (mask & bit) == bit test. It is the SUPPORTED_FOR default for common
	 * config params, and as the string "0" it keys the common form section.
	 */
	public static final Long ALL_MODULE_FLAG = 0L;										//Corresponding Module flag value for common form fields
	
	/**
	 * Lists all eight combinations of the SAML SSO flag with the OAuth SSO, SCIM and password sync
	 * flags; no combination includes the bookmark flag. Adding flags equals OR-ing them only while
	 * each flag is a distinct bit and none came back as 0.
	 */
	public static final Long[] SAML_SSO_MODULE_SUPPORTED_BIT = {																//holds different combination values of application supporting SAML SSO
		SAML_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG
	};
	
	/**
	 * Uses the same eight-combination scheme as the SAML list, built around the OAuth SSO flag.
	 */
	public static final Long[] OAUTH_SSO_MODULE_SUPPORTED_BIT = {																//holds different combination values of application supporting OAuth SSO
		OAUTH_SSO_MODULE_FLAG,
		OAUTH_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG
	};
	
	/**
	 * Uses the same eight-combination scheme, built around the password sync flag.
	 */
	public static final Long[] PWD_SYNC_MODULE_SUPPORTED_BIT = {																//holds different combination values of application supporting Password Sync
		PWD_SYNC_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		PWD_SYNC_MODULE_FLAG+SCIM_MODULE_FLAG,
		PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		PWD_SYNC_MODULE_FLAG+SCIM_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG
	};
	
	/**
	 * Uses the same eight-combination scheme, built around the SCIM flag.
	 */
	public static final Long[] SCIM_MODULE_SUPPORTED_BIT = {																	//holds different combination values of application supporting SCIM
		SCIM_MODULE_FLAG,
		SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+SCIM_MODULE_FLAG,
		SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG
	};
	
	/**
	 * Holds all sixteen sums that contain the bookmark flag: the flag alone, then with one, two,
	 * three or all four of the other module flags.
	 */
	public static final Long[] BOOKMARK_MODULE_SUPPORTED_BIT = {																//holds different combination values of application supporting Bookmark
		BOOKMARK_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SCIM_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG,
		BOOKMARK_MODULE_FLAG+SAML_SSO_MODULE_FLAG+OAUTH_SSO_MODULE_FLAG+SCIM_MODULE_FLAG+PWD_SYNC_MODULE_FLAG
	};

	public static final JSONObject ALLOW_HOST_LIST = new JSONObject().put("SAML_SSO", false).put("PASSWORD_SYNC", true).put("SCIM", false).put("OAUTH_SSO", false);
	
	/**
	 * Lazily filled map from MODULE_NAME to an instance of that row's IMPL_CLASS. On a miss, get
	 * reloads every IDMFModules row and creates each non-blank class through its no-argument
	 * constructor. It caches each instance, then looks the key up again. A key that is still
	 * absent, or any failure while loading, gives null instead of an exception, and entries cached
	 * before the failure stay. Every caller shares these instances through the static field.
	 */
	private static JSONObject moduleImplCache = new JSONObject() {
		@Override
		public Object get(String key) throws JSONException {
			if(this.has(key)) {
				return super.get(key);
			}
			try {
				DataObject dataObject = CommonUtil.getPersistence().get("IDMFModules", (Criteria) null);
				if(dataObject.containsTable("IDMFModules")) {
					Iterator<Row> it = dataObject.getRows("IDMFModules");
					while(it.hasNext()) {
						Row r = it.next();
						String className = r.get("IMPL_CLASS").toString();
						if(className != null && !"".equals(className.trim())) {
							// Writes through the static field rather than this; both name the same
							// object once initialization is done. Every miss re-creates all
							// implementations, replacing instances already cached under the same
							// names.
							moduleImplCache.put(r.get("MODULE_NAME").toString(), Class.forName(className).newInstance());
						}
					}
				}
				return super.get(key);
			}catch(Exception e) {
				return null;
			}
		}
	};

	/**
	 * Lists the entity types that assign and unassign accept, matched by exact upper-case name.
	 * Each carries an attribute name returned by getDefaultBooleanAttribute, and the one for GROUP
	 * is empty.
	 */
	public enum EntityMapping {
		USER("HAS_USER"),
		GROUP(""),
		POLICY("HAS_POLICY");

		private String modelBooleanAttribute;

		EntityMapping(String modelBooleanAttribute) {
			this.modelBooleanAttribute = modelBooleanAttribute;
		}

		public String getDefaultBooleanAttribute() {
			return modelBooleanAttribute;
		}
	}

	/**
	 * Method to get modules bit value
	 * @return
	 */
	public static JSONObject getModulesBit() {
		// Builds a MODULE_NAME to MODULE_BIT map straight from IDMFModules. Key order follows
		// JSONObject's internal map, not module priority. Any failure gives an empty object, so
		// callers that loop over its keys then do nothing.
		try {
			JSONObject modules = new JSONObject();
			DataObject dataObject = CommonUtil.getPersistence().get("IDMFModules", (Criteria) null);
			if(dataObject.containsTable("IDMFModules")) {
				Iterator<Row> it = dataObject.getRows("IDMFModules");
				while(it.hasNext()) {
					Row r = it.next();
					modules.put(r.get("MODULE_NAME").toString(), r.get("MODULE_BIT"));
				}
			}
			return modules;
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
			return new JSONObject();
		}
	}
	
	/**
	 * Returns the cached implementation for a module name, or null when none is registered or
	 * loading failed. If the cached object does not implement IDMAppModuleInterface, the cast
	 * throws, which is logged and also gives null.
	 */
	public static IDMAppModuleInterface getIDMAppModueImpl(String key) {
		try {
			return (IDMAppModuleInterface) moduleImplCache.get(key);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
			return null;
		}
	}
	
	/**
	 * Method to getApplicationModules
	 * @return JSONArray module list
	 */
	public static JSONArray getApplicationModules() {
		// Builds the module picker list: a synthetic ALL entry with id 0 and bit 0 comes first,
		// then every IDMFModules row in ascending priority.
		String TYPE = IDMResources.ResourceType.IDM_APP_MODULE.getResType();
		JSONArray moduleList = new JSONArray();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject allModuleAttributes = new JSONObject();
			allModuleAttributes.put("MODULE_NAME", "ALL");
			allModuleAttributes.put("MODULE_BIT", 0);
			// The ALL entry's display name and title are both resolved through the resource bundle
			// here.
			allModuleAttributes.put("MODULE_DISPLAY_NAME", rb.getString("idmf.iamapps.module.all"));
			allModuleAttributes.put("MODULE_TITLE", rb.getString("idmf.iamapps.module.all.title"));
			JSONObject allModule = new JSONObject();
			allModule.put("type", TYPE);
			allModule.put("id", 0);
			allModule.put("attributes", allModuleAttributes);
			moduleList.put(allModule);

			JSONArray modulesList = getModulesList();
			for (int i = 0; i < modulesList.length(); i++) {
				JSONObject mod = modulesList.getJSONObject(i);
				JSONObject moduleAttributes = new JSONObject();
				moduleAttributes.put("MODULE_NAME", mod.optString("MODULE_NAME", null));
				// A module row with a null MODULE_BIT has no such key in the JSON, so getLong
				// throws, the loop ends, and the list keeps the entries added so far.
				moduleAttributes.put("MODULE_BIT", mod.getLong("MODULE_BIT"));
				// The display name is localized here, but MODULE_TITLE stays a resource key, built
				// as the display-name key plus ".title".
				moduleAttributes.put("MODULE_DISPLAY_NAME",	rb.getString(mod.optString("MODULE_DISPLAY_NAME", null)));
				moduleAttributes.put("MODULE_TITLE", mod.optString("MODULE_DISPLAY_NAME", null) + ".title");
				JSONObject module = new JSONObject();
				module.put("type", TYPE);
				module.put("id", mod.getLong("MODULE_ID"));
				module.put("attributes", moduleAttributes);
				moduleList.put(module);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting Application modules :: " + e.getMessage(), e);
		}
		return moduleList;
	}

	/**
	 * Method to getApplications
	 * @return JSONArray apps details
	 */
	public static JSONArray getApplications(String appType) {
		// Returns one JSON:API resource for each non-custom application. It returns null when no
		// rows match or when an error occurs before the array is created. An error inside the loop
		// returns the apps built so far.
		String TYPE = IDMResources.ResourceType.IDM_APP.getResType();
		JSONArray data = null;
		ArrayList tablesList = new ArrayList();
		tablesList.add("IDMFApplications");
		tablesList.add("IDMFApplicationProps");
		Criteria appsCrit = null;
		boolean[] isLeftJoins = new boolean[tablesList.size()];
		// Both tables are left-joined; the IS_CUSTOM_APP criteria then keeps only props rows
		// marked as not custom.
		Arrays.fill(isLeftJoins, true);
		
		try {
			appsCrit = new Criteria(Column.getColumn("IDMFApplicationProps", "IS_CUSTOM_APP"),false,QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,appsCrit);
			DataObject appsDo = CommonUtil.getPersistence().get(query);
			// All configuration rows are loaded once, before the loop, and filtered per app in
			// memory below, instead of running one query per application.
			DataObject appConfigDO = DBUtil.getDataObject("IDMFAppConfig", null, null);
			if (!appsDo.isEmpty()) {
				data = new JSONArray();
				Iterator i = appsDo.getRows("IDMFApplications");
				IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
				JSONArray allModuleList = getModulesList();
				while (i.hasNext()) {
					JSONObject appsModelData = new JSONObject();
					appsModelData.put("type", TYPE);
					Row appsRow = (Row) i.next();
					String appName = (String) appsRow.get("APP_NAME");
					Long appId = (Long) appsRow.get("APP_ID");
					appsModelData.put("id", appId);
					JSONObject appDetails = new JSONObject();
					appDetails.put("APP_NAME", appName);
					appDetails.put("ICON_STYLE", appsRow.get("ICON_STYLE"));
					appDetails.put("DISPLAY_NAME", appsRow.get("DISPLAY_NAME"));
					appDetails.put("CATEGORY_ID", appsRow.get("CATEGORY_ID"));
					
					Criteria appPropsCrit = new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"),
														(Long) appsRow.get("APP_ID"), QueryConstants.EQUAL);
					// The props row comes from the same joined result, so no extra query is made.
					// Its supported-module bit sum decides which modules appear in MODULES_LIST.
					Row appPropsRow = appsDo.getRow("IDMFApplicationProps", appPropsCrit);
					Long suppModuleBit = (Long) appPropsRow.get("SUPPORTED_MODULES_BIT");
					appDetails.put("MODULES_LIST", getSuppportedModData(suppModuleBit, allModuleList));

					// The relationships key is added only when at least one configuration exists
					// for the app, so apps with no configurations carry no relationships at all.
					JSONArray appRel = null;
					Criteria configuredAppsCrit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_ID"),appId,QueryConstants.EQUAL);
					Iterator<Row> configuredApps = appConfigDO.getRows("IDMFAppConfig", configuredAppsCrit);
					while (configuredApps.hasNext()) {
						Row configRow = (Row) configuredApps.next();
						if (appRel == null) {
							appRel = new JSONArray();
						}
						// Each configuration appears as a resource identifier whose id is
						// APP_CONFIG_ID in string form.
						appRel.put(JSONAPIUtil.getResourceIdentifierObject(IDMResources.ResourceType.IDM_APP_CONFIGURATION.getResType(),configRow.get("APP_CONFIG_ID").toString()));
					}
					if (appRel != null) {
						JSONObject rel = new JSONObject();
						rel.put("configured-apps", JSONAPIUtil.getResourceObject(appRel));
						appDetails.put("relationships", rel);
					}
					
					// App names are compared ignoring case. The SAP entry gets an error key only
					// when isSAPApiExists cannot load the SAP connector class. The AD entry always
					// gets error_description, which is empty when its domain check passes.
					if(appName.equalsIgnoreCase("sapnetweaver") && !isSAPApiExists()) {
						appDetails.put("error_description", "ads.iamapps.config.sapnetweaver.alert.no_sap_api_found");
					}else if (appName.equalsIgnoreCase("ad")) {
						JSONObject domainDetails = idmApplicationsImpl.getMultiADDomainList();
						JSONObject domains = domainDetails.optJSONObject("OPTIONS");
						String errorMsg = "";
						// A lookup error in the domain list takes precedence over the domain
						// count. Fewer than two domain options, or no OPTIONS object at all, gives
						// the second key. Example: one configured domain gives need_two_domain.
						if(domainDetails.optBoolean("HAS_ERROR")) {
							errorMsg = "ads.nonad.pwdsync.activedirectory.need_super_admin";
						}else if(domains == null || domains.length() < 2) {
							errorMsg = "ads.nonad.pwdsync.activedirectory.need_two_domain";
						}
						appDetails.put("error_description", errorMsg);
					}
					appsModelData.put("attributes", appDetails);
					data.put(appsModelData);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "", e);
		}
		return data;
	}

	/**
	 * Method to get the form fields, sections for the selected application
	 * @param appID
	 * @return
	 */
	public static JSONObject getFormDetails(Long appID) {
		// Returns an object with FORM_SECTIONS for one application. It returns an empty object
		// when the app has no props row or when any step fails.
		JSONObject appDetails = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("IDMFApplications"));
			query.addSelectColumn(Column.getColumn("IDMFApplications", "APP_ID"));
			query.addSelectColumn(Column.getColumn("IDMFApplications", "APP_NAME"));
			query.addSelectColumn(Column.getColumn("IDMFApplicationProps", "APP_ID"));
			query.addSelectColumn(Column.getColumn("IDMFApplicationProps", "SUPPORTED_MODULES_BIT"));
			query.addSelectColumn(Column.getColumn("IDMFApplicationProps", "FORM_FIELDS"));
			query.setCriteria(new Criteria(Column.getColumn("IDMFApplications", "APP_ID"), appID, QueryConstants.EQUAL));
			// Inner join on APP_ID, so an app without a props row yields no props row here, and
			// the empty object is returned.
			query.addJoin(new Join("IDMFApplications", "IDMFApplicationProps", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
			DataObject appsDo = CommonUtil.getPersistence().get(query);
			Row appPropsRow = appsDo.getFirstRow("IDMFApplicationProps");
			Row appRow = appsDo.getFirstRow("IDMFApplications");
			if (appPropsRow != null) {				
				JSONArray allModuleList = getModulesList();
				// FORM_FIELDS is stored as a JSON string keyed "1", "2" and so on. The app's
				// supported modules decide which empty module sections are added after the field
				// sections.
				JSONObject formFields = new JSONObject((String) appPropsRow.get("FORM_FIELDS"));
				appDetails.put("FORM_SECTIONS", getFormFieldList(formFields,appRow.get("APP_NAME").toString(), getSuppportedModData((Long) appPropsRow.get("SUPPORTED_MODULES_BIT"),allModuleList)));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while fetching app form section fields :: ", e );
		}
		return appDetails;
	}

	public static JSONArray getIDMAppCategories() {
		// Returns one JSON:API resource per category with its category-apps relationships, or an
		// empty array when nothing matches. It returns null on error, so callers can tell a
		// failure from no data.
		JSONArray appCategories = new JSONArray();
		ArrayList<String> tablesList = new ArrayList<>();
		tablesList.add("IDMFApplicationsCategory");
		tablesList.add("IDMFApplications");
		try {
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			// Left joins are turned off for both tables here, unlike getApplications.
			Arrays.fill(isLeftJoins, false);
			SelectQuery appCategoryQuery = QueryConstructor.get(tablesList,isLeftJoins,(Criteria) null);
			DataObject appCategoryDO = CommonUtil.getPersistence().get(appCategoryQuery);
			if (!appCategoryDO.isEmpty()) {
				String APP_CATEGORY_TYPE = IDMResources.ResourceType.IDM_APP_CATEGORY.getResType();
				String APP_TYPE = IDMResources.ResourceType.IDM_APP.getResType();
				Iterator<Row> itrCategory = appCategoryDO.getRows("IDMFApplicationsCategory");
				while (itrCategory.hasNext()) {
					JSONObject categoryModelData = new JSONObject();
					categoryModelData.put("type", APP_CATEGORY_TYPE);
					Row catRow = itrCategory.next();
					categoryModelData.put("id", catRow.get("CATEGORY_ID"));
					// The attributes hold every column of the category row, as converted by
					// JSONUtil.rowToJSON.
					categoryModelData.put("attributes", JSONUtil.rowToJSON(catRow));

					JSONArray appRel = null;
					// Applications of this category are picked from the already-joined result in
					// memory by CATEGORY_ID, so no query is made per category.
					Iterator<Row> categoryApps = appCategoryDO.getRows("IDMFApplications",
							new Criteria(Column.getColumn("IDMFApplications", "CATEGORY_ID"), catRow.get("CATEGORY_ID"),QueryConstants.EQUAL));
					while (categoryApps.hasNext()) {
						Row appRow = (Row) categoryApps.next();
						if (appRel == null) {
							appRel = new JSONArray();
						}
						appRel.put(JSONAPIUtil.getResourceIdentifierObject(APP_TYPE, appRow.get("APP_ID").toString()));
					}
					// As in getApplications, the relationships key exists only when the category
					// has at least one application.
					if (appRel != null) {
						JSONObject rel = new JSONObject();
						rel.put("category-apps", JSONAPIUtil.getResourceObject(appRel));
						categoryModelData.put("relationships", rel);
					}
					appCategories.put(categoryModelData);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting application categories :: " + e.getMessage(), e);
			return null;
		}
		return appCategories;
	}

	/**
	 * Returns the APP_NAME values of the applications that match a caller-supplied criteria over
	 * IDMFApplications and IDMFApplicationProps, in result order. It returns null both when
	 * nothing matches and on error.
	 */
	public static String[] getListOfApps(Criteria criteria) {
		List <String>appsList=new ArrayList<String>();
		try {
			List <String>tableList=new ArrayList<String>();
			tableList.add("IDMFApplications");
			tableList.add("IDMFApplicationProps");
			DataObject dO=CommonUtil.getPersistence().get(tableList, criteria);
			if(dO.isEmpty()) {
				return null;
			}
			Iterator<Row> rowIterator=dO.getRows("IDMFApplications");
			while (rowIterator.hasNext()) {
				Row row =  rowIterator.next();
				appsList.add((String) row.get("APP_NAME"));			
				}
			return appsList.toArray(new String[appsList.size()]);
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "", e);
				return null;
			}
	}
	/**
	 * Method to get the form fields of application using fields mapping object of the application
	 * @param fieldMappingObj Application field mapping object
	 * @param appName
	 * @return JSON object which contains all the details of form
	 */
	public static JSONObject getFormFieldList(JSONObject fieldMappingObj, String appName, JSONArray modulesList) {
		// Groups an app's form fields into sections keyed by their FIELD_FOR value as a string. A
		// section gets default metadata when defaultFormFieldSection knows its key, and always
		// gets a FORM_FIELDS array. Keys of fieldMappingObj must run from "1" to n with no gaps; a
		// missing key throws, the loop stops, and the sections built so far are returned. Example:
		// entries "1" and "3" with FIELD_FOR 1 and entry "2" with FIELD_FOR 0 give section "1"
		// holding the first and third fields and section "0" holding the second.
		JSONObject fieldObj = new JSONObject();
		try {			
			int totalFields = fieldMappingObj.length();
			for (int i = 1; i <= totalFields; i++) {
				JSONObject dispFieldObj = fieldMappingObj.getJSONObject(Integer.toString(i)); //key numbering starts from 1.
				JSONObject eachFieldProp = getFieldData(dispFieldObj,appName);
				// FIELD_FOR comes back from getFieldData as a string and is parsed and reprinted,
				// so "01" and "1" land in the same section. A null from getFieldData throws here
				// and ends the loop.
				String fieldFor = String.valueOf(eachFieldProp.getLong("FIELD_FOR"));

				// Only the first field of a section creates it, so the default metadata is filled
				// in once per section.
				if (!fieldObj.has(fieldFor)) {
					JSONObject eachFieldSection = new JSONObject();
					if(defaultFormFieldSection.has(fieldFor))
						fillCommonFormSectionDetails(eachFieldSection, fieldFor);
					eachFieldSection.put("FORM_FIELDS", new JSONArray());
					fieldObj.put(fieldFor, eachFieldSection);
				}

				JSONObject eachFieldSection = fieldObj.getJSONObject(fieldFor);
				JSONArray prevFieldArr = eachFieldSection.getJSONArray("FORM_FIELDS");
				prevFieldArr.put(eachFieldProp);
				// The array is changed in place, so these two puts store the same objects again.
				eachFieldSection.put("FORM_FIELDS", prevFieldArr);
				fieldObj.put(fieldFor, eachFieldSection);
			}
			
			// Adds an empty section for each supported module that has no fields yet, so every
			// supported module has a section. This step is skipped for the AD application. Section
			// keys are module bits as strings, matching the FIELD_FOR keys above.
			if(modulesList != null && !appName.equalsIgnoreCase("ad")) {
				for(int i = 0; i < modulesList.length(); i++) {
					JSONObject module = modulesList.getJSONObject(i);
					String sectionId = module.optString("MODULE_BIT", null);
					if(!fieldObj.has(sectionId)) {
						JSONObject sectionObject = new JSONObject();
						fillCommonFormSectionDetails(sectionObject, sectionId);
						sectionObject.put("FORM_FIELDS", new JSONArray());
						fieldObj.put(sectionId, sectionObject);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting form fields :: " + e.getMessage(), e);
		}
		return fieldObj;
	}

	/**
	 * Fills a section's display metadata from the default section with this id.
	 * SUPPORTED_MODULES_BIT is looked up by the default section's module name and is 0 when that
	 * name is unknown. FREEZE_CONTAINER is "freeze white" for disabled sections and empty
	 * otherwise. An id missing from defaultFormFieldSection throws on the first put, which is
	 * logged and leaves the object unchanged.
	 */
	public static void fillCommonFormSectionDetails(JSONObject formSectionObject, String sectionId) {
		try {
			formSectionObject.put("TITLE", defaultFormFieldSection.getJSONObject(sectionId).optString("TITLE"));
			formSectionObject.put("DESCRIPTION", defaultFormFieldSection.getJSONObject(sectionId).optString("DESCRIPTION"));
			formSectionObject.put("IS_ENABLED", defaultFormFieldSection.getJSONObject(sectionId).optBoolean("IS_ENABLED"));
			formSectionObject.put("ENABLE_DISP_TXT", defaultFormFieldSection.getJSONObject(sectionId).optString("ENABLE_DISP_TXT"));
			formSectionObject.put("MODULE_NAME", defaultFormFieldSection.getJSONObject(sectionId).optString("MODULE_NAME"));
			formSectionObject.put("SUPPORTED_MODULES_BIT", getModuleBitValue(defaultFormFieldSection.getJSONObject(sectionId).optString("MODULE_NAME")));
			formSectionObject.put("FREEZE_CONTAINER", defaultFormFieldSection.getJSONObject(sectionId).optBoolean("IS_ENABLED") ? "" : "freeze white");
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception ", e);
		}
	}
	
	/**
	 * Method to get field data of form field
	 * @param fieldObj
	 * @return
	 */
	public static JSONObject getFieldData(JSONObject fieldObj, String appName) {
		try {
			// Starts from the IDMFApplicationsUIFields row with the same FIELD_NAME and overlays
			// the app-specific settings from the mapping entry. Unset settings default to
			// FIELD_FOR "0", enabled, mandatory and not secured. Any failure returns null.
			Criteria fieldCrit = new Criteria(Column.getColumn("IDMFApplicationsUIFields", "FIELD_NAME"),
							fieldObj.optString("FIELD_NAME", null), QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFApplicationsUIFields", fieldCrit);
			JSONObject fieldData = JSONUtil.getTableFirstRowAsJSON(dataObj, "IDMFApplicationsUIFields");
			
			fieldData.put("FIELD_FOR", fieldObj.optString("FIELD_FOR", "0"));
			fieldData.put("IS_ENABLED", fieldObj.optBoolean("IS_ENABLED", true));
			fieldData.put("IS_MANDATORY", fieldObj.optBoolean("IS_MANDATORY", true));
			fieldData.put("IS_SECURED", fieldObj.optBoolean("IS_SECURED", false));
			// The app's display name wins when it supplies one. Otherwise the row's name is kept.
			// Only when the row also has none is the key written, and putting null leaves it
			// absent.
			if(fieldObj.has("FIELD_DISPLAY_NAME") || (!fieldData.has("FIELD_DISPLAY_NAME"))) {
				fieldData.put("FIELD_DISPLAY_NAME", fieldObj.optString("FIELD_DISPLAY_NAME", null));
			}
			fieldData.put("FIELD_TOOL_TIP", fieldObj.optString("FIELD_TOOL_TIP", ""));
			fieldData.put("FIELD_PLACE_HOLDER", fieldObj.optString("FIELD_PLACE_HOLDER", ""));
			// Any FIELD_VALUE in the mapping is stored in string form, so a nested JSON object
			// becomes JSON text for the parsing below.
			if (fieldObj.has("FIELD_VALUE")) {
				fieldData.put("FIELD_VALUE", fieldObj.get("FIELD_VALUE").toString());
			}
			
			// For the AD app, DOMAIN_NAME is switched to type 2 and its value replaced by the live
			// multi-domain list, so it takes the object-options path below.
			if(appName.equalsIgnoreCase("ad") && fieldData.optString("FIELD_NAME", null).equalsIgnoreCase("DOMAIN_NAME")) {
				fieldData.put("FIELD_TYPE", 2L);
				fieldData.put("FIELD_VALUE", IDMAPIFactory.getIdmApplicationsImpl().getMultiADDomainList().toString());
			}
			
			Long fieldType = fieldData.getLong("FIELD_TYPE");			
			// Types 2, 4 and 8 hold FIELD_VALUE as JSON text containing SELECTED_VALUE and
			// OPTIONS, which is parsed and rebuilt as an object here. A missing or non-JSON value
			// throws, and the method returns null.
			if(fieldType.longValue() == 2L || fieldType.longValue() == 4L || fieldType.longValue() == 8L) {
				JSONObject fieldValue = new JSONObject();
				JSONObject fieldValueFormat = new JSONObject(fieldData.optString("FIELD_VALUE", null));
				// NAMEID_FORMAT prefers the value saved in the app's SAML properties and falls
				// back to the default SELECTED_VALUE only when the saved value is empty.
				if(fieldData.optString("FIELD_NAME", null).equalsIgnoreCase("NAMEID_FORMAT")) {
					JSONObject samlProps = SSOSAMLHandler.getSamlProps(getAppId(appName));
					String nameIdFormat = samlProps.optString("NAMEID_FORMAT");
					fieldValue.put("SELECTED_VALUE", !StrUtil.isEmpty(nameIdFormat) ? nameIdFormat : fieldValueFormat.optString("SELECTED_VALUE", null));
				}
				else
					fieldValue.put("SELECTED_VALUE", fieldValueFormat.optString("SELECTED_VALUE", null));
				// Type 4 stores OPTIONS as JSON array text whose items are themselves JSON object
				// texts, each parsed into an object. Types 2 and 8 store OPTIONS as a single
				// object and pass it on unchanged.
				if(fieldType.longValue() != 2L && fieldType.longValue() != 8L) {					
					JSONArray optArr = new JSONArray();
					JSONArray options = new JSONArray(fieldValueFormat.optString("OPTIONS", null));
					for(int i=0; i < options.length(); i++) {
						optArr.put(new JSONObject(options.optString(i, null)));
					}
					fieldValue.put("OPTIONS", optArr);		
				}else {
					fieldValue.put("OPTIONS", fieldValueFormat.getJSONObject("OPTIONS"));
				}
				
				fieldData.put("FIELD_VALUE",fieldValue);
			}
			// For type 3 the value becomes a real boolean. org.json accepts the strings "true" and
			// "false" in any case, and any other value throws.
			if (fieldType.longValue() == 3L) {
				fieldData.put("FIELD_VALUE", fieldData.getBoolean("FIELD_VALUE"));
			}
			// For type 5, ACCEPT and IS_BINARY come from the app's mapping entry, not from the
			// shared field row.
			if (fieldType.longValue() == 5L) {
				fieldData.put("ACCEPT", fieldObj.optString("ACCEPT"));
				fieldData.put("IS_BINARY", fieldObj.optBoolean("IS_BINARY"));
			}
			// Runs last, after every branch above, so a secured field never carries its stored or
			// default value out of here, only an empty string.
			if(fieldData.getBoolean("IS_SECURED")) {
				fieldData.put("FIELD_VALUE", "");
			}
			return fieldData;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting field data :: " + e.getMessage(), e);
			return null;
		}	
	}
	
	/**
	 * Walks the same "1" to n keys as getFormFieldList and returns the FIELD_NAME of each entry
	 * with IS_SECURED true. A gap in the keys stops the walk and returns the names found so far.
	 */
	public static ArrayList getSecuredFieldNames(JSONObject fieldData) {
		ArrayList <String>secFieldNames = new ArrayList<String>();
		try {
			int totalFields = fieldData.length();
			for(int i = 1; i <= totalFields; i++) {
				JSONObject fieldObj = fieldData.getJSONObject(Integer.toString(i));
				Boolean isSecuredField = fieldObj.optBoolean("IS_SECURED", false);
				if(isSecuredField) {
					secFieldNames.add(fieldObj.optString("FIELD_NAME", null));
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting secured field names :: " + e.getMessage(), e);
		}
		return secFieldNames;
	}
	
	/**
	 * Method to get Password sync property from IDMFPasswordSyncProps table
	 * @param appId
	 * @param propName
	 * @return
	 */
	public static Object getPasswordSyncProperty(Long appId, String propName) {
		try {
			// Reads one column of the first IDMFPasswordSyncProps row for the app, passing the
			// column name straight to Row.get. It returns null when the app has no row or on
			// error.
			Criteria pwdSyncPropsCriteria = new Criteria(Column.getColumn("IDMFPasswordSyncProps","APP_ID"),appId,QueryConstants.EQUAL);
			DataObject pwdSyncPropsDO = CommonUtil.getPersistence().get("IDMFPasswordSyncProps", pwdSyncPropsCriteria);

			if(!pwdSyncPropsDO.containsTable("IDMFPasswordSyncProps")) {
				return null;
			}
			Row row = pwdSyncPropsDO.getFirstRow("IDMFPasswordSyncProps");
			return (Object) row.get(propName);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting password sync property :: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Method to get Supported Modules data
	 * @return List of Supported Modules data
	 */
	public static JSONArray getModulesList() {
		JSONArray modulesList = new JSONArray();
		try {
			SelectQuery modulesQuery = new SelectQueryImpl(Table.getTable("IDMFModules"));
			// Sorted ascending by MODULE_PRIORITY. getSelModIdByPriority returns the first match,
			// so it depends on this order, and the module lists built from this one keep it.
			modulesQuery.addSortColumn(new SortColumn(Column.getColumn("IDMFModules","MODULE_PRIORITY"), true));			
			modulesQuery.addSelectColumn(Column.getColumn("IDMFModules", "*"));
			DataObject modulesDO = CommonUtil.getPersistence().get(modulesQuery);
			if(modulesDO.containsTable("IDMFModules")) {
				Iterator<Row> modulesRowIterator = modulesDO.getRows("IDMFModules");
				while(modulesRowIterator.hasNext()){
					Row moduleRow = modulesRowIterator.next();
					JSONObject module = new JSONObject();
					module.put("MODULE_ID", moduleRow.get("MODULE_ID"));
					module.put("MODULE_NAME", moduleRow.get("MODULE_NAME"));
					module.put("MODULE_DISPLAY_NAME", moduleRow.get("MODULE_DISPLAY_NAME"));
					module.put("MODULE_BIT", moduleRow.get("MODULE_BIT"));
					module.put("MODULE_PRIORITY", moduleRow.get("MODULE_PRIORITY"));
					// JSONObject.put drops a key whose value is null, so a column that is null in
					// the row is absent from the entry, not present as null.
					module.put("PROPS_TABLE_NAME", moduleRow.get("PROPS_TABLE_NAME"));
					module.put("MODULE_COMPONENT_PATH",moduleRow.get("MODULE_COMPONENT_PATH"));
					module.put("ENFORCE_AUTO_LINKING",moduleRow.get("ENFORCE_AUTO_LINKING"));
					modulesList.put(module);
				}
			}			
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting modules :: " + e.getMessage(), e);
		}
		return modulesList;
	}
	
	/**
	 * Method to get Module props table name from IDMFModules
	 * @param moduleId
	 * @return
	 */
	public static String getModulePropsTableName(Long moduleId) {
		// Returns PROPS_TABLE_NAME of the module with this id, or null when no row matches. A null
		// column throws on toString, which is logged and also gives null.
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
			if(!dataObj.containsTable("IDMFModules")) {
				return null;
			}
			return dataObj.getFirstRow("IDMFModules").get("PROPS_TABLE_NAME").toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}
	
	/**
	 * Method to get bit value for a particular module using module name
	 * @param moduleName
	 * @return
	 */
	public static  Long getModuleBitValue(String moduleName) {
		// Returns 0 rather than null when the module is unknown or the lookup fails; the static
		// flags are built from this result while the class loads.
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
			if(dataObj.containsTable("IDMFModules")) {
				Row row = dataObj.getFirstRow("IDMFModules");
				return (Long)row.get("MODULE_BIT");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "",e);			
		}
		return 0L;
	}
	
	/**
	 * Method to get module name from IDMFModules 
	 * @param moduleId
	 * @return
	 */
	public static String getModuleName(Long moduleId) {
		// Returns MODULE_NAME for a module id, or null when no row matches or on error.
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
			if(dataObj == null || dataObj.isEmpty()) {
				return null;
			}
			Row row = dataObj.getFirstRow("IDMFModules");
			return (String)row.get("MODULE_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}
	
	/**
	 * Method to get module id from IDMFModules 
	 * @param moduleName
	 * @return
	 */
	public static Long getModuleId(String moduleName) {
		// Returns MODULE_ID for a module name, or null when no row matches or on error.
		try {
			Criteria crit = new Criteria(Column.getColumn("IDMFModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFModules", crit);
			if(dataObj == null || dataObj.isEmpty()) {
				return null;
			}
			Row row = dataObj.getFirstRow("IDMFModules");
			return (Long)row.get("MODULE_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}

	/**
	 * Method to get module id from IDMFModules by priority
	 * @param selModuleBit
	 * @return
	 */
	public static Long getSelModIdByPriority(Long selModuleBit) {
		// Walks the modules in ascending priority and returns the id of the first one whose whole
		// bit lies within selModuleBit. Example: with module A of bit 1 at priority 1 and module B
		// of bit 8 at priority 2, a selection of 9 returns A's id and 8 returns B's. A module
		// whose bit is 0 matches every selection. With no match, or a null selection, the result
		// is 0.
		try {
			JSONArray moduleList = getModulesList();
			for (int i = 0; i < moduleList.length(); i++) {
				JSONObject moduleData = moduleList.getJSONObject(i);
				Long moduleBitVal = moduleData.getLong("MODULE_BIT");
				if((moduleBitVal & selModuleBit) == moduleBitVal) {
					return moduleData.getLong("MODULE_ID");
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return 0L;
	}
	
	/**
	 * Method to Supported modules data using suppBitModuleForApp,allModules
	 * @param suppBitModuleForApp
	 * @param allModules
	 * @return
	 */
	public static JSONArray getSuppportedModData(Long suppBitModuleForApp, JSONArray allModules) {
		// Keeps, in their given order, only the modules whose bit is fully set in the app's bit
		// sum. A null bit sum throws on the first comparison, which leaves the returned array
		// empty.
		JSONArray moduleList = new JSONArray();
		try {
			for (int i = 0; i < allModules.length(); i++) {
				JSONObject moduleData= allModules.getJSONObject(i);
				Long moduleBit=moduleData.getLong("MODULE_BIT");
				if((suppBitModuleForApp & moduleBit)==moduleBit) {
					JSONObject suppModData = new JSONObject();		
					suppModData.put("MODULE_ID" , moduleData.getLong("MODULE_ID"));
					// MODULE_BIT is stored as a string so it can key form sections directly in
					// getFormFieldList.
					suppModData.put("MODULE_BIT", String.valueOf(moduleData.get("MODULE_BIT")));
					suppModData.put("MODULE_DISPLAY_NAME", moduleData.optString("MODULE_DISPLAY_NAME"));
					suppModData.put("MODULE_NAME", moduleData.optString("MODULE_NAME"));
					suppModData.put("MODULE_PRIORITY", moduleData.optString("MODULE_PRIORITY"));
					suppModData.put("MODULE_COMPONENT_PATH", moduleData.optString("MODULE_COMPONENT_PATH"));
					suppModData.put("ENFORCE_AUTO_LINKING", moduleData.optBoolean("ENFORCE_AUTO_LINKING"));
					moduleList.put(suppModData);
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting supported modules data :: " + e.getMessage(), e);
		}
		return moduleList;
	}
	
	/**
	 * Method to get supported module id based on the app id or config id or config params
	 * @param appId - Application Id
	 * @param configId - Application Config Id
	 * @param configParams - Application Configuration Params
	 * @return
	 */
	public static Long getSupportedForModId(Long appId, Long configId, JSONObject configParams) {
		// Starts from the SAML SSO flag value, which is returned unchanged when no branch applies
		// or an error occurs. The branches are tried in order: office365, then an existing
		// configuration, then an existing application, then a new custom app.
		Long supportedForModId = SAML_SSO_MODULE_FLAG;
		try {
			String appName = getAppName(appId);
			// An empty configParams is filled from configId's stored IS_CUSTOM_APP and MODULES
			// params; putOpt skips any that are not stored. The caller's object is modified.
			if(configParams.length() == 0){
				configParams.putOpt("IS_CUSTOM_APP", getAppConfigParams(configId, "IS_CUSTOM_APP"));
				configParams.putOpt("MODULES", getAppConfigParams(configId, "MODULES"));				
			}			
			if(appName != null && appName.equalsIgnoreCase("office365")) {
				// For office365, a MODULES entry decides: SSO counts as enabled only when the SAML
				// bit is set in it. Without MODULES the IS_SSO_ENABLED flag is used, which is
				// false when absent. Either way the result here is a module id looked up by name.
				boolean isSSoEnabled =  configParams.has("MODULES") ? ((SAML_SSO_MODULE_FLAG & configParams.getLong("MODULES")) == SAML_SSO_MODULE_FLAG) : configParams.optBoolean("IS_SSO_ENABLED");					
				supportedForModId = isSSoEnabled ? getModuleId("SAML_SSO") : getModuleId("PASSWORD_SYNC");
			}else if(configId != -1) {//On update Applications
				// An existing configuration uses its stored MODULES string. A missing param makes
				// Long.valueOf throw, and the default is kept.
				supportedForModId = getSelModIdByPriority(Long.valueOf(getAppConfigParams(configId,"MODULES"))); 
			}else if(appId != -1L) { //On add Applications
				supportedForModId = getSelModIdByPriority((Long)getAppProperty(appId, "SUPPORTED_MODULES_BIT"));
			}else if(configParams.getBoolean("IS_CUSTOM_APP")) { //On add custom application 
				supportedForModId = getSelModIdByPriority(supportedForModId);
			}			
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting supported module id :: " + e.getMessage(), e);
		}
		return supportedForModId;
	}
	
	/**
	 * Method to get Appliation id using application name
	 * @param appName
	 * @return Application id
	 */
	public static Long getAppId(String appName) {
		// Looks an app up by exact APP_NAME. With no match the first row is null, and the
		// resulting exception is logged, so the result is null.
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFApplications","APP_NAME"),appName,QueryConstants.EQUAL);
			DataObject dataObject=CommonUtil.getPersistence().get("IDMFApplications", c);
			Row r =  dataObject.getFirstRow("IDMFApplications");
			return Long.valueOf(r.get("APP_ID").toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}
			
	/**
	 * Method to get Appliation name using application id
	 * @param appId
	 * @return Application name
	 */
	public static String getAppName(Long appId) {
		// Returns APP_NAME for an app id, or null when no row matches or on error.
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFApplications","APP_ID"),appId,QueryConstants.EQUAL);
			DataObject dataObject=CommonUtil.getPersistence().get("IDMFApplications", c);
			if(dataObject.isEmpty()) {
				return null;
			}
			Row r =  dataObject.getFirstRow("IDMFApplications");
			return r.get("APP_NAME").toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}
	
	/**
	 * Method to get Application Id using Application Configuration Id
	 * @param appConfigId
	 * @return
	 */
	public static Long getAppIdFromAppConfigId(Long appConfigId){
		Long appId = null;
		try{
			// Returns null when no configuration has this id, because the failed access is caught
			// and logged.
			Row appConfigRow = (Row) DBUtil.getRowFromTable("IDMFAppConfig", "APP_CONFIG_ID", appConfigId);
			appId = (Long) appConfigRow.get("APP_ID");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error while getting App Id from App Config Id :: " + e.getMessage(),e);
		}
		return appId;
	}
	
	/**
	 * Reads any column of the app's IDMFApplications row by name, or returns null when the app is
	 * unknown or on error.
	 */
	public static Object getAppDetails(Long appId, String columnName) {
		try {
			Row row = null;
			Criteria attribMatchCrit = new Criteria(Column.getColumn("IDMFApplications","APP_ID"),appId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFApplications",attribMatchCrit);
			if(dataObj == null || dataObj.isEmpty()) {
				return null;
			}
			row = dataObj.getFirstRow("IDMFApplications");
			return row.get(columnName);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}
	
	/**
	 * Reads any column of the app's IDMFApplicationProps row by name, or returns null when the app
	 * has no props row or on error.
	 */
	public static Object getAppProperty(Long appId, String propName) {
		try {
			Row row = null;
			Criteria attribMatchCrit = new Criteria(Column.getColumn("IDMFApplicationProps","APP_ID"),appId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFApplicationProps",attribMatchCrit);
			if(dataObj == null || dataObj.isEmpty()) {
				return null;
			}
			row = dataObj.getFirstRow("IDMFApplicationProps");
			return row.get(propName);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}

	/**
	 * Method to get Application Config Property
	 * @param appConfigId
	 * @param propName
	 * @return
	 */
	public static Object getAppConfigProperty(Long appConfigId, String propName) {
		// Reads any column of the IDMFAppConfig row with this id, or returns null when no row
		// matches or on error.
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFAppConfig","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
			DataObject dataobject=CommonUtil.getPersistence().get("IDMFAppConfig", c);
			if(dataobject.isEmpty()) {
				return null;
			}
			Row r =  dataobject.getFirstRow("IDMFAppConfig");
			return r.get(propName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
		}
		return null;
	}
		/**
	 * Method to get Application Config Parameter Value
	 * @param app_config_id
	 * @param paramName
	 * @return
	 */
	public static String getAppConfigParams(Long app_config_id,String paramName) {
		// Matches both APP_CONFIG_ID and PARAM_NAME and returns the first PARAM_VALUE as a string.
		// It returns null when the param is not stored.
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFAppConfigParams","APP_CONFIG_ID"),app_config_id,QueryConstants.EQUAL);
			c = c.and(Column.getColumn("IDMFAppConfigParams","PARAM_NAME"),paramName,QueryConstants.EQUAL);
			DataObject dataobject=CommonUtil.getPersistence().get("IDMFAppConfigParams", c);
			if(dataobject.isEmpty()) {
				return null;
			}
			Row r =  dataobject.getFirstRow("IDMFAppConfigParams");
			return (String) r.get("PARAM_VALUE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ",e );
		}
		return null;
	}
	public static String getAuthMode(Long appId) {
		// Loads the class named by the app's AUTHENTICATION_CLASS password sync property, creates
		// it with its no-argument constructor and reads its declared authMode field. Field.get
		// ignores its argument for static fields, so only a static, accessible String authMode is
		// read. Any failure, such as a missing property or class, or an instance field, keeps
		// "FormVerification".
		String authModeFieldValue = "FormVerification";
		try {
			String authClassLoc = (String) getPasswordSyncProperty(appId, "AUTHENTICATION_CLASS");
			Class<?> authClass = Class.forName(authClassLoc);
			Object authClassObj = authClass.newInstance();
			Field authModeField = authClassObj.getClass().getDeclaredField("authMode");
			authModeFieldValue = (String)authModeField.get(authClassObj.getClass());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MappedApplications::getAuthMode No authMode found for this appId - "+ e.getMessage(), appId);
		}
		return authModeFieldValue;
	}
	/**
	 * Method to get custom application id
	 */
	public static Long getCustomAppId(String tableName,String columnName) {
		// Finds a free id for a custom row in tableName. With at least one custom app, the search
		// starts at the largest value of columnName, taken from the first row of a descending
		// sort; with none, it starts at 10000. It then steps up by one while the id is taken.
		// Example: the largest id 10004 is taken and 10005 is free, so 10005 is returned. If
		// tableName has no rows, the start stays 0.
		try {
			Long id = 0L;
			Persistence persistence= CommonUtil.getPersistence();
			Criteria	appPropsCriteria=new Criteria(Column.getColumn("IDMFApplicationProps", "IS_CUSTOM_APP"),true,QueryConstants.EQUAL);
			DataObject dataObject=persistence.get("IDMFApplicationProps",appPropsCriteria);

			if(dataObject.containsTable("IDMFApplicationProps")) {
				SelectQuery query=QueryConstructor.get(tableName,(Criteria) null);
				query.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName),false));
				dataObject=persistence.get(query);
				if(dataObject.containsTable(tableName)) {
					Row row=dataObject.getFirstRow(tableName);					
					id=(Long) row.get(columnName);					
				}
			}else {
				id=10000L;
			}
			while(!isIDExists(id,tableName,columnName)) {
				id = id + 1;
			}
			return id;
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting custom application id :: " + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Probes the classpath for the SAP connector's exception class. Only ClassNotFoundException
	 * counts as absent, and that case is logged at SEVERE.
	 */
	public static boolean isSAPApiExists(){
		try {
			Class.forName("com.sap.conn.jco.JCoException");
		    return true;
		}catch(ClassNotFoundException e) {
			LOGGER.log(Level.SEVERE, "Exception :: ERROR IN LOADING SAP API FILES");
			return false;
		}
	}
	
	/**
	 * Method to get unique custom application name
	 * @return
	 */
	public static synchronized String getUniqueCustomAppName() {
		// Produces "custom_saml_" followed by an id from ProductUniqueSeqGenerator. The method is
		// synchronized on the class, so concurrent callers are served one at a time.
		return "custom_saml_"+ProductUniqueSeqGenerator.generateUniqueIdentifier();
	}
	
	/**
	 * Method to check whether the id is still free, i.e. no row in the table has it
	 * @param id
	 * @return true if the id is not used yet
	 */
	public static boolean isIDExists(Long id,String tableName,String columnName) {
		// A result of true means the id is free, because the query found no row with it. A failed
		// query returns false, the same answer as for a taken id.
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), id,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableName,crit);
			if(!dO.isEmpty()) {
				return false;
			}else {
	    		return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ",e);
		}
		return false;
	}
	
	/**
	 * Method to get the config params using app config id and also include the enabled module props for supported and unsupported cases
	 * @param appConfigId
	 * @return
	 */
	public static JSONObject getConfigProps(Long appConfigId) {
		JSONObject configProps = new JSONObject();
		try {
			// Collects every stored param of the configuration as name-to-value pairs, with values
			// as stored.
			Criteria configParamsCriteria = new Criteria(Column.getColumn("IDMFAppConfigParams","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
			DataObject configParamsDO = CommonUtil.getPersistence().get("IDMFAppConfigParams", configParamsCriteria);
			if(configParamsDO.containsTable("IDMFAppConfigParams")) {
				Iterator configParamsItr = configParamsDO.getRows("IDMFAppConfigParams");
				while(configParamsItr.hasNext()){
					Row configParamsRow = (Row) configParamsItr.next();
					configProps.put((String)configParamsRow.get("PARAM_NAME"), configParamsRow.get("PARAM_VALUE"));
				}
			}
			
			String appName = getAppName(getAppIdFromAppConfigId(appConfigId));
			// MODULES must be among the stored params. Without it getLong throws, and only the raw
			// params are returned.
			Long enabledModules = configProps.getLong("MODULES");
			JSONObject modules = getModulesBit();
			Iterator<String> moduleKeys = modules.keys();
			// Calls every module's implementation, enabled or not, and passes whether its bit is
			// fully set in MODULES so it can add or adjust its own props in configProps. Example:
			// with MODULES 5, a module of bit 4 gets true (5 & 4 = 4) and one of bit 2 gets false.
			// A module without an implementation throws here and ends the loop.
			while(moduleKeys.hasNext()) {
				String key = moduleKeys.next();
				Boolean isModuleEnabled = (modules.getLong(key) & enabledModules) == modules.getLong(key);
				IDMAppModuleInterface idmAppModuleInterface = getIDMAppModueImpl(key);
				idmAppModuleInterface.getModuleAppConfigProps(appConfigId,appName,configProps,isModuleEnabled,false);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error occurred while getting app configuration properties :: " + e.getMessage(),e);
		}
		return configProps;
	}
	
	
	/**
	 * Method to add or update custom application details
	 * @param customAppDetails
	 * @param updateCustomApp
	 * @return
	 */
	public static Boolean addOrUpdateCustomAppData(JSONObject customAppDetails, Boolean updateCustomApp){

		// Returns true once IDMFApplications has at least one row. For an update it only parses
		// APP_ID from customAppDetails and writes nothing; for an add it inserts an app row and a
		// props row. It returns false when the table is empty or a step fails.
		try {
			Persistence persistence= CommonUtil.getPersistence();
			DataObject iamAppDO=persistence.get("IDMFApplications",(Criteria)null);
			if(iamAppDO.containsTable("IDMFApplications")){
				Long appId=null;
				if (updateCustomApp){
					appId = Long.parseLong(customAppDetails.optString("APP_ID",null));
				}else{
					// The next PRIORITY is one more than the PRIORITY of the row with the highest
					// APP_ID. Example: if that row has PRIORITY 57, the new app gets 58.
					SortColumn sortCol = new SortColumn("IDMFApplications","APP_ID",false);
					iamAppDO.sortRows("IDMFApplications",new SortColumn[]{sortCol});
					Row appRow = iamAppDO.getFirstRow("IDMFApplications");
					Long priorityID = Long.parseLong(String.valueOf(appRow.get("PRIORITY")))+1;
					
					DataObject applicationDO = persistence.constructDataObject();
					Row newAppRow = new Row("IDMFApplications");
					newAppRow.set("APP_NAME",getUniqueCustomAppName());
					newAppRow.set("DISPLAY_NAME","idm.iamapps.config.custom_app");
					newAppRow.set("PRIORITY",priorityID);
					applicationDO.addRow(newAppRow);
					// The app row is written first because its APP_ID is read back from the row.
					// That id keys the props row and is returned to the caller through
					// customAppDetails.
					persistence.update(applicationDO);
					appId = (Long)newAppRow.get("APP_ID");
					customAppDetails.put("APP_ID",appId);
					
					DataObject applicationPropDO = persistence.constructDataObject();
					Row newAppPropRow = new Row("IDMFApplicationProps");
					newAppPropRow.set("APP_ID",appId);
					newAppPropRow.set("IS_CUSTOM_APP",true);
					// New custom apps get fixed defaults: marked custom, SUPPORTED_MODULES_BIT 9
					// and a one-entry default attribute list.
					newAppPropRow.set("SUPPORTED_MODULES_BIT",9L);
					newAppPropRow.set("DEF_APP_ATTRIB_LIST","{'1':'username'}");
					applicationPropDO.addRow(newAppPropRow);
					persistence.update(applicationPropDO);
				}
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while adding/updating custom application data :: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Method to check whether provided application name is exists or not
	 *
	 * @param applicationName {@link String} to check against.
	 * @param currentConfigId {@code null} if this check is while creating new, else an existing config id to exclude from check, if provided app name
	 *                                                 matches that of the same app, while performing update.
	 * @return
	 */
	public static boolean isApplicationNameExists(final String applicationName, final Long currentConfigId) throws DataAccessException {
		boolean result=false;
		try
		{
			// Looks for another configuration with the same APPLICATION_NAME. On update, the
			// configuration being edited is excluded, so keeping its own name is not a clash.
			Criteria criteria = new Criteria(Column.getColumn("IDMFAppConfig", "APPLICATION_NAME"), applicationName, QueryConstants.EQUAL, Boolean.FALSE);
			if(currentConfigId != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"),
						currentConfigId, QueryConstants.NOT_EQUAL));
			}
			result = !CommonUtil.getPersistenceLite().get("IDMFAppConfig", criteria).isEmpty();
		}
		finally {
			// Runs on success and on failure. When the query throws, the exception propagates to
			// the caller and this logs result as false.
			LOGGER.log(Level.SEVERE, "IDM Application Name check for {0}. Exists - {1}", new Object[]{applicationName, result});
		}
		return result;
	}
	
	/**
	 * Method to add/update IDM Application Config details
	 * @param configProps
	 * @param configParams
	 * @param updateConfig
	 * @return
	 * @throws Exception 
	 */
	public static Long addOrUpdateConfigDetails(JSONObject configProps, JSONObject configParams, boolean updateConfig) throws Exception {
		// Stays -1 until an update reads the existing id or an add reads the generated one.
		Long configId = -1L;
		try {			
			Persistence persistence = CommonUtil.getPersistence();
			DataObject configDO;
			Row configRow;
			// On update the stored row is loaded and changed in place, so fields absent from the
			// input keep their stored values. On add a new row gets CREATION_TIME.
			if(updateConfig) {
				configId = configProps.getLong("APP_CONFIG_ID");
				Criteria configCrit = new Criteria(Column.getColumn("IDMFAppConfig","APP_CONFIG_ID"),configId,QueryConstants.EQUAL,false);
				configDO = persistence.get("IDMFAppConfig",configCrit);
				configRow = configDO.getFirstRow("IDMFAppConfig");
			}else {
				configDO = persistence.constructDataObject();
				configRow = new Row("IDMFAppConfig");
				configRow.set("CREATION_TIME", System.currentTimeMillis());		
			}
			// APP_ID is required in configProps; getLong throws without it.
			configRow.set("APP_ID", configProps.getLong("APP_ID"));
			if(configProps.has("APPLICATION_NAME"))
				configRow.set("APPLICATION_NAME",configProps.optString("APPLICATION_NAME",null));
			if(configParams.has("MODULES"))
				configRow.set("MODULES",configParams.getLong("MODULES"));
			if(configProps.has("DESCRIPTION"))
				configRow.set("DESCRIPTION",configProps.optString("DESCRIPTION",null));
			// Icons are stored only when non-empty and valid: each at most 250 KB, with the big
			// icon up to 125x40 and the small one up to 50x50 pixels. An invalid icon throws
			// rather than being skipped, and the outer handler adds the localized icon name to the
			// message.
			if(!configProps.optString("SP_BIG_ICON").isEmpty() && isValidImageURI(configProps.optString("SP_BIG_ICON",null), 250, 125, 40)) {
				configRow.set("SP_BIG_ICON",configProps.optString("SP_BIG_ICON",null));				
			}
			if(!configProps.optString("SP_SMALL_ICON").isEmpty() && isValidImageURI(configProps.optString("SP_SMALL_ICON",null), 250, 50, 50)) {
				configRow.set("SP_SMALL_ICON",configProps.optString("SP_SMALL_ICON",null));				
			}
			
			// Saving always re-enables the configuration and stamps MODIFIED_TIME.
			configRow.set("IS_ENABLED",true);
			configRow.set("MODIFIED_TIME", System.currentTimeMillis());
			try {
				if(updateConfig) {
					configDO.updateRow(configRow);
					persistence.update(configDO);

					// On update, stored params whose names appear in configParams are deleted so
					// they can be written again below; params not sent keep their stored rows.
					Criteria configCrit = new Criteria(Column.getColumn("IDMFAppConfigParams","APP_CONFIG_ID"),configId,QueryConstants.EQUAL,false);
					configCrit = configCrit.and(Column.getColumn("IDMFAppConfigParams","PARAM_NAME"),JSONUtil.getJSONKeys(configParams),QueryConstants.IN);
					persistence.delete(configCrit);
				}else {
					configDO.addRow(configRow);
					persistence.add(configDO);
					// The generated APP_CONFIG_ID is read from the added row and put into
					// configParams so the module hooks below see it.
					configId = (Long) configRow.get("APP_CONFIG_ID");
					configParams.put("APP_CONFIG_ID",configId);
				}
			}catch(DataAccessException e) {
				throw new Exception(e.getMessage());
			}

			DataObject configParamsDO = new WritableDataObject();
			// MODULES in configParams selects the enabled modules for all three module passes. It
			// must be present, and when it is read here the configuration row is already stored.
			Long enabledModules = configParams.getLong("MODULES");
			JSONObject modules = getModulesBit();
			Iterator<String> moduleKeys = modules.keys();
			// First pass: each enabled module's postAdd runs before any param row is built, and it
			// receives configParams, which the later steps read.
			while(moduleKeys.hasNext()) {
				String key = moduleKeys.next();
				if((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = getIDMAppModueImpl(key);
					idmAppModuleInterface.postAdd(configParams,updateConfig,configId);
				}
			}
			
			Iterator<String> itrModule = modules.keys();
			while(itrModule.hasNext()) {
				String key = itrModule.next();
				if((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = getIDMAppModueImpl(key);
					// Second pass: each enabled module's own param names are stored when present.
					// SUPPORTED_FOR is the value of the param's name plus "_FIELD_FOR" when given,
					// otherwise the module's bit.
					for(String param : idmAppModuleInterface.getModuleConfigParams()) {
						if(configParams.has(param)) {
							configRow = new Row("IDMFAppConfigParams");
							configRow.set("APP_CONFIG_ID", configId);
							configRow.set("PARAM_NAME", param);
							configRow.set("PARAM_VALUE", String.valueOf(configParams.get(param)));
							configRow.set("SUPPORTED_FOR", configParams.optLong(param+"_FIELD_FOR", modules.getLong(key)));
							configParamsDO.addRow(configRow);
						}						
					}					
				}
			}
			
			// Common params from APP_CONFIG_PARAMS default SUPPORTED_FOR to ALL_MODULE_FLAG, so
			// they belong to the common section.
			for(String param : APP_CONFIG_PARAMS) {
				if(configParams.has(param)) {
					configRow = new Row("IDMFAppConfigParams");
					configRow.set("APP_CONFIG_ID", configId);
					configRow.set("PARAM_NAME", param);
					configRow.set("PARAM_VALUE", String.valueOf(configParams.get(param)));
					configRow.set("SUPPORTED_FOR", configParams.optLong(param+"_FIELD_FOR", ALL_MODULE_FLAG));
					configParamsDO.addRow(configRow);
				}
			}
			// All param rows from both lists are added in a single call.
			persistence.add(configParamsDO);
			
			// Only a new configuration gets the app's required directory attribute mapping.
			if(!updateConfig) {
				IDMAttributeHandler.setReqDirectoryAttributeMapping(configProps.getLong("APP_ID"), configId);
			}
			
			// Third pass: each enabled module's advanced configuration runs last, after the params
			// are stored.
			Iterator<String> itrModules = modules.keys();
			while(itrModules.hasNext()) {
				String key = itrModules.next();
				if((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = getIDMAppModueImpl(key);
					idmAppModuleInterface.handleAdvConfiguration(configProps.getLong("APP_ID"), configId);
				}
			}			
			return configId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while adding/updating configuration details :: " + e.getMessage(), e);
			// The icon prefix is chosen by searching the message for 50x50 or 125x40, so it
			// depends on the wording of the dimension message. Any other error keeps its message.
			if(e.getMessage().contains("50x50")){
				throw new Exception(I18N.getInstance().getBundle().getString("idm.iamapps.custom.common.small_icon")+": "+e.getMessage());
			}else if(e.getMessage().contains("125x40")){
				throw new Exception(I18N.getInstance().getBundle().getString("idm.iamapps.custom.common.large_icon")+": "+ e.getMessage());
			}else {
				throw new Exception(e.getMessage());
			}
		}		
	}
	
	/**
	 * Validates a data-URI image and throws an exception with a localized message on the first
	 * failed check; true is the only value it returns. The content type sniffed from the leading
	 * bytes must start with "image". The size in KB, computed as bytes divided by 1024, must not
	 * exceed imageSize. Height and width must fit the given limits. Example: 256000 bytes is 250.0
	 * KB and passes a limit of 250, while 256001 bytes fails.
	 */
	public static boolean isValidImageURI(String base64EncodedDataURI, int imageSize, int maxWidth, int maxHeight) throws Exception{
		try {
			byte fileContent[] = getDecodedBytesFromEncodedBinaryURLString(base64EncodedDataURI);
			String contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(fileContent));
			// Both a null guess and a non-image type give the invalid-file message, and the checks
			// after it are skipped.
			if (contentType == null || (!contentType.toLowerCase().startsWith("image"))) {
				throw new Exception(I18N.getInstance().getBundle().getString("idmf.applications.meta_data.status_msg.invalid_file"));
			}
			
			/*********************** File Size Check **************************/
			double fileSize = (double)fileContent.length/(1024);
			if(fileSize > imageSize) {
				throw new Exception(MessageFormat.format(I18N.getInstance().getBundle().getString("idmf.common.file_upload.attach_size_exceed"), imageSize, "KB"));
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(fileContent));
			// Either dimension over its limit fails the check. Example: a 60x40 image fails the
			// 50x50 small-icon limit on width alone.
			if(image.getHeight() > maxHeight || image.getWidth() > maxWidth){
				throw new Exception(MessageFormat.format(I18N.getInstance().getBundle().getString("idmf.common.file_upload.dimensions_exceeded"), maxWidth, maxHeight));
			}
			return true;
		}catch(Exception e) {
			throw e;
		}
	}

	
	/**
	 * Decodes the Base64 text that follows the first "base64," marker. Example: in
	 * "data:image/png;base64,AAAA" the marker starts at 15, so decoding starts at 22 with "AAAA".
	 * Without the marker, indexOf gives -1 and decoding starts at index 6 of the whole string.
	 */
	public static byte[] getDecodedBytesFromEncodedBinaryURLString(String binaryString) {
		String encodingPrefix = "base64,";
		int contentStartIndex = binaryString.indexOf(encodingPrefix) + encodingPrefix.length();
		byte[] imageData = Base64.decodeBase64(binaryString.substring(contentStartIndex));
		return imageData;
	}
	/**
	 * Method to reset configured applications attributes based on enabled modules
	 * @param enabledModules
	 * @param attributes
	 */
	public static void resetConfiguredAppsAttr(Long appId, Long enabledModules, JSONObject attributes){
		// Blanks the attributes of modules that are turned off. Form fields with FIELD_FOR 2 are
		// blanked when password sync is not enabled, and those with FIELD_FOR 1 when SAML SSO is
		// not enabled. Every SAML IdP detail prop is also blanked when SSO is off. Fields are
		// walked by keys "1" to n.
		try {
			Boolean isPasswordSyncNotEnabled = ((enabledModules & PWD_SYNC_MODULE_FLAG) != PWD_SYNC_MODULE_FLAG);
			Boolean isSSONotEnabled = ((enabledModules & SAML_SSO_MODULE_FLAG) != SAML_SSO_MODULE_FLAG);
			Object formFieldsData =  getAppProperty(appId,"FORM_FIELDS");
			// An app without FORM_FIELDS uses an empty object, so only the SSO and auto-linking
			// steps apply.
			JSONObject formFields = formFieldsData != null ?  new JSONObject((String)formFieldsData) : new JSONObject();
			int totalFields = formFields.length();
			for(int i = 1; i <= totalFields; i++) {
				JSONObject fieldData= formFields.getJSONObject(Integer.toString(i));
				Long fieldFor = fieldData.optLong("FIELD_FOR", 0L);
				// Both sides are boxed through Long.valueOf, which returns cached instances for
				// small values, so == compares them as equal here.
				Boolean isPwdSyncProp = isPasswordSyncNotEnabled && fieldFor == Long.valueOf("2");
				Boolean isSSOProp = isSSONotEnabled && fieldFor == Long.valueOf("1");
				if(isPwdSyncProp || isSSOProp) {
					attributes.put(fieldData.optString("FIELD_NAME",null),"");
				}				
			}
			
			if(isSSONotEnabled) {
				String[] idpProps = SSOSAMLConstants.SAML_IDP_DETAILS_PROPS;
				for(String idpProp : idpProps) {
					attributes.put(idpProp,"");
				}
			}	
			// Rewrites IS_AUTO_LINKING_ENABLED as a real boolean, converting the strings "true" or
			// "false". Any other value, including a blank written above, throws and is logged.
			if(attributes.has("IS_AUTO_LINKING_ENABLED")) {
				attributes.put("IS_AUTO_LINKING_ENABLED",attributes.getBoolean("IS_AUTO_LINKING_ENABLED"));
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while resetting configured application attributes :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns FILEID of the ConfFile row for the IDM applications XML, or null when no row is
	 * found or on error.
	 */
	private static Long getFileIdForIAMAppXML() {
		Long fileId = null;
		try {
			Criteria xmlFileCriteria = new Criteria(Column.getColumn("ConfFile", "URL"),"conf/idmf/idmapps/IDMApplications.xml", 11);
			DataObject dataObject = DataAccess.get("ConfFile",xmlFileCriteria);
			if(!dataObject.containsTable("ConfFile")) {
				dataObject = DataAccess.get("ConfFile",xmlFileCriteria);
			}
			Row xmlFileRow = dataObject.getFirstRow("ConfFile");
			fileId = (Long) xmlFileRow.get("FILEID");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while getting field id for IAM application XML :: " + e.getMessage(), e );
		}
		return fileId;
	}
	/**
	 * Upserts one param. An existing row gets only its PARAM_VALUE changed and keeps its stored
	 * SUPPORTED_FOR; a new row also takes supportedFor. Errors are only logged, so the caller
	 * cannot tell whether the write happened.
	 */
	public static void setAppConfigParam(Long appConfigId,String paramName,String paramValue,Long supportedFor) {
		try {
			Row row= null;
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigParams","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigParams","PARAM_NAME"),paramName,QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigParams",crit);
			if(!dO.isEmpty()) {
				row = dO.getFirstRow("IDMFAppConfigParams");
				row.set("PARAM_VALUE", paramValue);
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
			}else {
				row = new Row("IDMFAppConfigParams");
				row.set("APP_CONFIG_ID", appConfigId);
				row.set("PARAM_NAME", paramName);
				row.set("PARAM_VALUE", paramValue);
				row.set("SUPPORTED_FOR", supportedFor);
				dO = CommonUtil.getPersistence().constructDataObject();
				dO.addRow(row);
				CommonUtil.getPersistence().add(dO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception :: ", e);
		}
	}

	/**
	 * Method to get application name using saml issuer partition
	 * @param samlIssuerPartitions
	 * @return Application
	 */
	public static String getProviderNameFromSAMLIssuer(String[] samlIssuerPartitions) {
		try {
			// Matches APP_NAME against all issuer parts in one IN query. When several parts match,
			// whichever row comes first is returned.
			Criteria providerMatchCrit = new Criteria(Column.getColumn("IDMFApplications","APP_NAME"), samlIssuerPartitions, QueryConstants.IN);
			DataObject iamApplnsDO = CommonUtil.getPersistence().get("IDMFApplications", providerMatchCrit);
			if(iamApplnsDO.isEmpty()) {
				return null;
			}
			Row appMatchedRow = iamApplnsDO.getFirstRow("IDMFApplications");
			return (String)appMatchedRow.get("APP_NAME");
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "",e);
			return null;
		}
	}
	
	/**
	 * Method to check whether a module is enabled or not for an application
	 * @param configId
	 * @param moduleFlag
	 * @return
	 */
	public static Boolean isAppEnabledForModule(Long configId, Long moduleFlag) {
		try {
			// Joins enabled configurations with their MODULES param. It returns true when any
			// row's bit sum fully contains moduleFlag. Example: MODULES "5" contains flag 4 (5 & 4
			// = 4) but not flag 2. Disabled or unknown configurations, and errors, give false.
			Criteria paramsCriteria = new Criteria(Column.getColumn("IDMFAppConfig","APP_CONFIG_ID"),configId,QueryConstants.EQUAL);
			paramsCriteria = paramsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfig","IS_ENABLED"),true,QueryConstants.EQUAL));
			paramsCriteria = paramsCriteria.and(new Criteria(Column.getColumn("IDMFAppConfigParams","PARAM_NAME"),"MODULES",QueryConstants.EQUAL));
			List<String> tableList = new ArrayList<String>();
			tableList.add("IDMFAppConfig");
			tableList.add("IDMFAppConfigParams");
			DataObject paramsDO = CommonUtil.getPersistence().get(tableList,paramsCriteria);
			if(paramsDO.containsTable("IDMFAppConfigParams")) {
				
				Iterator<Row> paramsRowIterator = paramsDO.getRows("IDMFAppConfigParams");				
				while(paramsRowIterator.hasNext()) {
					Row paramsRow = paramsRowIterator.next();
					// PARAM_VALUE is stored as text and parsed here. A non-numeric value throws,
					// which is caught, so the result is false.
					Long suppModuleBit=Long.parseLong((String) paramsRow.get("PARAM_VALUE"));
					if((suppModuleBit & moduleFlag)==moduleFlag) {
						return true;
					}			
				}
			}		
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while checking module is enabled or not for an application :: " + e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Method to get List of Directory Types added to the db
	 * @return
	 */
	public static JSONArray getDirectoryTypes(){
		// Lists every directory type along with whether the applications implementation reports it
		// as configured. A null TYPE_DISPLAY_NAME or TAG_NAME throws on toString, and the list
		// keeps the types added so far.
		JSONArray dirList = new JSONArray();
		try{
			DataObject dirTypesDO = CommonUtil.getPersistence().get("IDMFDirectoryTypes",(Criteria)null);
			if(dirTypesDO.containsTable("IDMFDirectoryTypes")){
				Iterator<Row> dirTypesRowIterator = dirTypesDO.getRows("IDMFDirectoryTypes");
				while(dirTypesRowIterator.hasNext()){
					Row dirTypeRow = dirTypesRowIterator.next();
					JSONObject directory = new JSONObject();
					directory.put("DIRECTORY_TYPE_ID",dirTypeRow.get("DIRECTORY_TYPE_ID"));
					directory.put("TYPE_DISPLAY_NAME",dirTypeRow.get("TYPE_DISPLAY_NAME").toString());
					IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
					directory.put("IS_DIRECTORY_CONFIGURED",idmApplicationsImpl.isDirectoriesConfigured((Long) dirTypeRow.get("DIRECTORY_TYPE_ID")));
					directory.put("CREATION_PATH",dirTypeRow.get("CREATION_PATH"));
					directory.put("TAG_NAME",dirTypeRow.get("TAG_NAME").toString());					
					dirList.put(directory);
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occurred while getting directory types :: " + e.getMessage(), e);
		}
		return dirList;
	}
	
	/**
	 * Method to get list of all the app configuration ids for a particular application name
	 * @param appName
	 * @return
	 */
	public static List<Long> getAppConfigIds(String appName){
		// Returns the ids of every configuration of the named app. The list is empty when the name
		// is unknown, nothing is configured, or a step fails.
		List<Long> appConfigIdList = new ArrayList<Long>();
		try {
			Long appId = getAppId(appName);
			if(appId != null) {				
				Criteria c = new Criteria(Column.getColumn("IDMFAppConfig","APP_ID"),appId,QueryConstants.EQUAL);
				DataObject configuredAppsDo=CommonUtil.getPersistenceLite().get("IDMFAppConfig", c);
				if(!configuredAppsDo.isEmpty()) {
					Iterator configuredApps = configuredAppsDo.getRows("IDMFAppConfig");
					while (configuredApps.hasNext()) {
						Row configRow = (Row) configuredApps.next();
						appConfigIdList.add((Long) configRow.get("APP_CONFIG_ID"));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getAppConfigIds:: ",e);
		}
		return appConfigIdList;
	}
	
	/**
	 * Returns the app's props row as JSON, or null when there is none or on error.
	 */
	public static JSONObject getAppProps(long appId) {
		try {
			DataObject dataObject	= CommonUtil.getPersistence().get("IDMFApplicationProps", 
					new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), appId, QueryConstants.EQUAL));
			if(!dataObject.containsTable("IDMFApplicationProps")) {
				return null;
			}
			return JSONUtil.getTableFirstRowAsJSON(dataObject, "IDMFApplicationProps");
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured ::", e);
		}
		return null;
	}
	
	/**
	 * Method to assign applications to entities
	 * @param configID
	 * @param entitySelected
	 * @param selectedEntityIDS
	 * @param errorsArray
	 */
	public static void assignEntitiesToApp(long configID, String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray)
	{
		// Upper-cased because EnumUtils.isValidEnum matches names exactly, and all EntityMapping
		// names are upper case.
		entitySelected = entitySelected.toUpperCase();
		try{
			
			// A disabled configuration gets an unauthorized error entry, and nothing is assigned.
			// isAppDisabled treats -1 as enabled.
			if(IDMAppHandler.isAppDisabled(configID)) {
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("idmf.common.user.unauthorized"));
				return;
			}
			
			// Each enabled module's assignment hook runs first, and the entity type is validated
			// only afterwards, so the hooks also run for an unknown type.
			Long enabledModules = Long.parseLong(getAppConfigParams(configID, "MODULES"));
			JSONObject modules = getModulesBit();
			Iterator<String> moduleKeys = modules.keys();
			while(moduleKeys.hasNext()) {
				String key = moduleKeys.next();
				if((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = getIDMAppModueImpl(key);
					idmAppModuleInterface.handleEntityAssignment(configID,entitySelected,selectedEntityIDS,errorsArray);
				}
			}

			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			if(!EnumUtils.isValidEnum(EntityMapping.class, entitySelected)) {
				LOGGER.log(Level.SEVERE, "Unknown entity type :: {0}", entitySelected);
				throw new Exception("Unknown entity type");
			}
			// The entity-specific instance from the applications implementation then records the
			// assignment itself.
			IDMAppEntityInterface applicationEntityInst = idmApplicationsImpl.getInstanceForEntity(entitySelected);
			applicationEntityInst.assignEntityDetails(configID, selectedEntityIDS);
		}
		catch(Exception e)
		{
			// Only the message TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM becomes an error entry. Every
			// other failure, including an unknown entity type, is only logged and adds nothing to
			// errorsArray here.
			if(e.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")){
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("idmf.common.user.unauthorized"));
			}
			LOGGER.log(Level.SEVERE,"Error occurred while assigning apps to users :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Method to unassign applications from entities
	 * @param configID
	 * @param entitySelected
	 * @param selectedEntityIDS
	 * @param errorsArray
	 */
	public static void unassignEntitiesToApp(long configID, String entitySelected, JSONArray selectedEntityIDS, JSONArray errorsArray)
	{
		// Follows assignEntitiesToApp step for step, calling the unassignment hooks and
		// unassignEntityDetails instead.
		entitySelected = entitySelected.toUpperCase();
		try
		{			
			if(IDMAppHandler.isAppDisabled(configID)) {
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("idmf.common.user.unauthorized"));
				return;
			}
			
			Long enabledModules = Long.parseLong(getAppConfigParams(configID, "MODULES"));
			JSONObject modules = getModulesBit();
			Iterator<String> moduleKeys = modules.keys();
			while(moduleKeys.hasNext()) {
				String key = moduleKeys.next();
				if((modules.getLong(key) & enabledModules) == modules.getLong(key)) {
					IDMAppModuleInterface idmAppModuleInterface = getIDMAppModueImpl(key);
					idmAppModuleInterface.handleEntityUnAssignment(configID,entitySelected,selectedEntityIDS,errorsArray);
				}
			}

			IDMAPIFactory.getInstance();
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
			if(!EnumUtils.isValidEnum(EntityMapping.class, entitySelected)) {
				LOGGER.log(Level.SEVERE, "Unknown entity type :: {0}", entitySelected);
				throw new Exception("Unknown entity type");
			}
			IDMAppEntityInterface applicationEntityInst = idmApplicationsImpl.getInstanceForEntity(entitySelected);
			applicationEntityInst.unassignEntityDetails(configID, selectedEntityIDS);
		}
		catch(Exception e)
		{
			if(e.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")){
				errorsArray.put(JSONAPIUtil.getBaseErrorObject("idmf.common.user.unauthorized"));
			}
			LOGGER.log(Level.SEVERE, "Error occurred while unassigning apps to users :: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Method to get TAG name for Directory service 
	 * @param directoryTypeId
	 * @return
	 */
	public static String getDirectoryTagName(Long directoryTypeId){
		try{
			// Returns TAG_NAME for a directory type id, or null when the id is unknown or on
			// error.
			DataObject directoryDataObject = DBUtil.getDataObject("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID", directoryTypeId);
			if(directoryDataObject.isEmpty()){
				return null;
			}
			Row directoryRow = directoryDataObject.getFirstRow("IDMFDirectoryTypes");
			return (String)directoryRow.get("TAG_NAME");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage(),e);
		}
		return null;
	}
	
	/**
	 * Method to get directory type id from directory type
	 * @param directoryTagName
	 * @return
	 */
	public static Long getDirectoryTypeID(String directoryTagName){
		try{
			// Does the reverse of getDirectoryTagName: an exact TAG_NAME match gives
			// DIRECTORY_TYPE_ID, and no match gives null.
			Criteria criteria = new Criteria(Column.getColumn("IDMFDirectoryTypes","TAG_NAME"), directoryTagName, QueryConstants.EQUAL);
			DataObject dataObject=CommonUtil.getPersistence().get("IDMFDirectoryTypes", criteria);

			if(dataObject.isEmpty()){
				return null;
			}
			Row directoryRow = dataObject.getFirstRow("IDMFDirectoryTypes");
			return (Long)directoryRow.get("DIRECTORY_TYPE_ID");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, " Exception :: ",e);
		}
		return null;
	}

	/**
	 * Method to get custom application attribute name
	 * @param columnName
	 * @param appConfigId
	 * @return
	 */
	public static String getCustomAppAttributeName(String columnName,String appConfigId){
		try{
			// appConfigId arrives as a string and is parsed; a non-numeric value throws, which is
			// logged, and null is returned.
			Criteria appConfigCriteria=new Criteria(Column.getColumn("IDMFAppConfig","APP_CONFIG_ID"),Long.parseLong(appConfigId),QueryConstants.EQUAL);
			DataObject appConfigDO=CommonUtil.getPersistence().get("IDMFAppConfig", appConfigCriteria);
			if(appConfigDO.containsTable("IDMFAppConfig")) {
				JSONObject formFields = new JSONObject(getAppProperty((Long) appConfigDO.getFirstRow("IDMFAppConfig").get("APP_ID"),"FORM_FIELDS").toString());
				JSONObject fieldObj;
				// Fields are searched in the JSONObject's key order, not numeric order. The first
				// field whose FIELD_NAME equals columnName supplies its display name, which may
				// itself be null.
				for (Iterator i = formFields.keys(); i.hasNext();) {
					String key = (String) i.next();
					fieldObj = formFields.getJSONObject(key);
					if (fieldObj.has("FIELD_NAME") && fieldObj.optString("FIELD_NAME", null).equals(columnName)) {
						return fieldObj.optString("FIELD_DISPLAY_NAME", null);
					}
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while getting getCustomAppAttributeName: " +  e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Method to parse the application modules
	 * @param moduleBit
	 * @return modules
	 */
	public static String parseAppModules(String moduleBit){
		// Turns a MODULES bit string into a comma-separated list of localized module names in
		// priority order. Example: with modules of bits 1 and 4, "5" gives both names joined by a
		// comma. Non-numeric input or any error gives null.
		try{
			StringBuilder modules = new StringBuilder();
			JSONArray moduleList = getModulesList();
			Long enabledModules = Long.parseLong(moduleBit);
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			for(int i = 0; i < moduleList.length(); i++){
				JSONObject moduleProps = moduleList.getJSONObject(i);
				if((enabledModules & moduleProps.getLong("MODULE_BIT")) == moduleProps.getLong("MODULE_BIT")){
					// A comma is added before every name except the first, so the result has no
					// leading or trailing separator.
					if(modules.length() > 0){
						modules.append(",");
					}
					modules.append(rb.getString(moduleProps.optString("MODULE_DISPLAY_NAME",null)));
				}
			}
			return modules.toString();
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error while getting parseAppModules: " +  e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Method to check whether the application is disabled using app config id	 
	 * @param appConfigId
	 * @return
	 */
	public static boolean isAppDisabled(Long appConfigId) {
		// -1 is treated as enabled without a lookup. Any other id reads the stored IS_ENABLED and
		// negates it.
		if(appConfigId != -1) {
			boolean isAppDisabled = !((Boolean) IDMAppHandler.getAppConfigProperty(appConfigId,"IS_ENABLED"));
			return isAppDisabled;
		}
		return false;
	}
	
	/**
	 * Method to check whether the technician is authorized to perform the operation for given app
	 * @param configId
	 * @param request
	 * @return
	 */
	public static boolean isTechnicianAuthorizedForApp(Long configId, JSONObject request) {
		// Delegates the check to the applications implementation from IDMAPIFactory.
		IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getIdmApplicationsImpl();
		return idmApplicationsImpl.isTechnicianAuthorizedForApp(configId,request);		
	}
	
	/**
	 * For a non-custom app, checks every mandatory field in the common section of the app's form,
	 * keyed "0". For a custom app, only APPLICATION_NAME and DOMAIN_NAME are checked. The first
	 * empty field throws with the resource key as the message. Fields count as mandatory unless
	 * IS_MANDATORY is set to false.
	 */
	public static void validateCommonFormFields(JSONObject configParams, boolean isUpdateConfig) throws Exception{
		if(!configParams.optBoolean("IS_CUSTOM_APP")) {
			JSONArray moduleFields = getModuleFields(configParams.optLong("APP_ID"), ALL_MODULE_FLAG);
			for(int index = 0; index < moduleFields.length(); index++) {
				JSONObject fieldData = moduleFields.getJSONObject(index);
				String fieldName = fieldData.optString("FIELD_NAME");
				if(fieldData.optBoolean("IS_MANDATORY",true)) {
					if (isMandatoryFieldEmpty(configParams, fieldName, isUpdateConfig)) {
						throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
					}
				}
			}
		}else {
			if(isMandatoryFieldEmpty(configParams,"APPLICATION_NAME",isUpdateConfig) || isMandatoryFieldEmpty(configParams,"DOMAIN_NAME",isUpdateConfig)) {
				throw new Exception("idm.iamapps.app_config.alert.fill_required_data");
			}
		}
		
	}
	
	/**
	 * Builds the app's full form, keeping only the modules whose bits lie within moduleBitValue,
	 * and returns the FORM_FIELDS of the section keyed by that value. It returns an empty array
	 * when that section does not exist. For ALL_MODULE_FLAG this is the common section: fields
	 * with FIELD_FOR 0 or with no FIELD_FOR at all.
	 */
	public static JSONArray getModuleFields(Long appId,Long moduleBitValue) {
		JSONObject formFields = new JSONObject((String)getAppProperty(appId,"FORM_FIELDS"));
		JSONObject formDetails = getFormFieldList(formFields, getAppName(appId), getSuppportedModData(moduleBitValue,getModulesList()));
		JSONArray moduleFields = formDetails.has(moduleBitValue.toString()) ? formDetails.optJSONObject(moduleBitValue.toString()).optJSONArray("FORM_FIELDS") : new JSONArray();
		return moduleFields;
	}

	/**
	 * On add every field is checked, so a missing field counts as empty. On update only fields
	 * present in configParams are checked, so omitted fields pass. Example: an update without
	 * DOMAIN_NAME passes, while an update with DOMAIN_NAME set to "" fails.
	 */
	public static boolean isMandatoryFieldEmpty(JSONObject configParams, String fieldName, boolean isUpdateConfig) throws Exception {
		if((isUpdateConfig && configParams.has(fieldName) || !isUpdateConfig) && StrUtil.isEmpty(configParams.optString(fieldName))) {
			return true;
		}
		return false;
	}
}
