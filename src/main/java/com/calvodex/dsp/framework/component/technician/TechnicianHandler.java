/*
 * Manages technician accounts of two kinds. The first is individual login users, kept in the
 * AaaUser, AaaLogin, AaaAccount, AaaAuthorizedRole and AaaUserStatus tables. The second is
 * top-level group or OU technicians, kept in DspTechnicianTopLevelConfig, whose member login users
 * are linked through DspTechUserMapping. A static in-memory list of both kinds is rebuilt by
 * loadUserLists after creates, updates, status changes and deletes, and it feeds the paging and
 * search in getUsers and getUsersCount; role names and ids are cached once at class load. Write
 * operations go through the persistence layer and several then trigger a database sync unless the
 * request is flagged as coming from the parent product. It also resolves a requester's policies
 * from directory group membership and OU placement, and reads and writes the privacy and
 * export-password settings.
 */
package com.calvodex.dsp.framework.component.technician;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.adobjects.DirectoryObjectAPI;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.mickey.utils.DSPAuthUtil;
import com.calvodex.dsp.framework.objects.source.DomainSource;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.dbsync.FAPDBSyncHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.me.tools.zcutil.METrack;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the role and user caches are shared by all callers in the JVM.
 */
public class TechnicianHandler {

    private static Logger logger = Logger.getLogger(TechnicianHandler.class.getName());
    /**
     * LDAP attributes read for a user by both getUserPropertiesWithGroupDetails overloads; after
     * the read each one is flattened to its first value as a string, or "-" when the directory
     * returned nothing for it.
     */
    private static String[] userLDAPAttributes = new String[]{"sAMAccountName", "givenName", "sn", "initials", "mail", "name", "displayName", "description"};  //NO I18N
    /**
     * Object classes that createTechnician accepts through isValidTechnicianObjectClass, matched
     * exactly and case-sensitively; "user" becomes a login account, while "group" and
     * "organizationalUnit" become top-level technicians in DspTechnicianTopLevelConfig.
     */
    private static String[] technicianObjectClassList = new String[]{"user", "group", "organizationalUnit"};   //NO I18N
    /**
     * Role entries filled once by loadRoleLists at class initialisation and not rebuilt by any
     * method here, so getUserRoleLists keeps returning the roles that existed then. Each map holds
     * ROLE_ID and OBJECT_NAME, which is a resource key for Admin and Operator and the stored role
     * name otherwise.
     */
    private static ArrayList<HashMap<String, Object>> roleListMap = new ArrayList<HashMap<String, Object>>();
    /**
     * Cached technician entries, login users first and top-level groups/OUs after; loadUserLists
     * swaps in a new list each time, so getUsers, getUsersCount and getUserDetails read whatever
     * list was last assigned.
     */
    private static ArrayList<HashMap<String, Object>> userListMap = new ArrayList<HashMap<String, Object>>();
    /**
     * Two-way map from the stored AaaRole NAME (for example "Admin", not its resource key) to
     * ROLE_ID; getRoleId, getRoleName, isValidTechnicianRole and createTechnician all resolve
     * roles through it, so lookups are exact-case.
     */
    private static BidiMap roleNameIdMap = new DualHashBidiMap();
    /**
     * USER_ID that updateUser, deleteUser and changePassword refuse to act on; updateUserStatusCmd
     * guards the same id with a literal 1.
     */
    private static Long defaultAdminUserId = 1l;

    static {
        // Runs when the class is first initialised; each loader catches and prints its own
        // failure, so initialisation still completes with whatever rows were read.
        loadRoleLists();
        loadUserLists();
    }

    /**
     * Reads every AaaRole row and fills both roleListMap and roleNameIdMap from it. Both are only
     * appended to and never cleared, and this method is called only from the static block.
     */
    private static void loadRoleLists() {
        try {

            Table table = Table.getTable("AaaRole");    //No I18N
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("AaaRole", "*")); //No I18N
            final DataObject dbObj = CommonUtil.getPersistence().get(query);
            Iterator iter = dbObj.getRows("AaaRole");   //NO I18N
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                HashMap<String, Object> roleMap = new HashMap<String, Object>();
                roleMap.put("ROLE_ID", (Long) row.get("ROLE_ID")); //No I18N
                // Admin and Operator get resource keys so the UI can translate them; any other
                // role name is shown as stored. A row with a null NAME throws here, and the catch
                // below then ends loading for the remaining rows.
                if (((String)row.get("NAME")).equals("Admin")) //No I18N
                    roleMap.put("OBJECT_NAME", "fap.admin.technician.role.admin");
                else if (((String)row.get("NAME")).equals("Operator")) //No I18N  
                    roleMap.put("OBJECT_NAME", "fap.admin.technician.role.operator");
                else
                    roleMap.put("OBJECT_NAME", (String) row.get("NAME")); //No I18N
                roleListMap.add(roleMap);
                // Keyed by the raw NAME rather than the display key, so callers pass stored names
                // such as "Operator"; a BidiMap keeps keys and values one-to-one, so a repeated
                // name or id replaces the earlier pair.
                roleNameIdMap.put((String) row.get("NAME"), (Long) row.get("ROLE_ID")); //No I18N
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds userListMap from the database: one entry per login user, then one per top-level
     * group/OU technician through getUserTopLevel. It is synchronized so two rebuilds don't
     * interleave. It runs after creates, updates, status changes and deletes and on every
     * getUserDetails call, and each run costs a full joined query plus a role lookup per user.
     */
    public synchronized static void loadUserLists() {
        // The field is replaced before the query runs, so the new list starts empty and is filled
        // entry by entry; if anything below throws, the cache keeps only the entries added before
        // the failure.
        userListMap = new ArrayList<HashMap<String, Object>>();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            // Null criteria fetches all users. Because getUsersDO uses inner joins, a user lacking
            // a login, account, role assignment or status row is absent from the cache. If
            // getUsersDO returns null, the getRows call throws and the catch leaves the list
            // empty.
            final DataObject dbObj = TechnicianHandler.getUsersDO(null);
            Row r, r1, r2, r3, r4;
            HashMap<String, Object> hash;
            Iterator it = dbObj.getRows("AaaUser"); //NO I18N
            while (it.hasNext()) {
                r = (Row) it.next();
                final Long userId = (Long) r.get("USER_ID");  //NO I18N
                // Walks the key chain USER_ID to LOGIN_ID to ACCOUNT_ID to ROLE_ID inside the
                // already-fetched DataObject, with no further queries. Each getRow yields a single
                // row, so a user with several logins or role assignments is shown with just one of
                // them.
                r1 = dbObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));  //NO I18N
                final Long loginId = (Long) r1.get("LOGIN_ID");  //NO I18N
                r2 = dbObj.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL)); //NO I18N
                final Long accountId = (Long) r2.get("ACCOUNT_ID");  //NO I18N
                r3 = dbObj.getRow("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)); //NO I18N
                final Long roleId = (Long) r3.get("ROLE_ID");  //NO I18N

                // Status is matched by USER_ID directly, not through the account chain.
                r4 = dbObj.getRow("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL)); //NO I18N
                final String userStatus = (String) r4.get("STATUS");  //NO I18N

                hash = new HashMap<String, Object>();
                hash.put("USER_ID", userId);  //NO I18N
                hash.put("ROLE_ID", roleId);  //NO I18N
                // Only the exact status "ACTIVE" counts as enabled; "DISABLED" or any other value
                // gives false.
                hash.put("ENABLED_STATUS", userStatus.equals("ACTIVE") ? true : false);  //NO I18N
                // The role name comes from a separate AuthDBUtil lookup per user rather than from
                // the joined AaaRole rows; a null name here throws and stops the rebuild.
                String technicianRole = (String) AuthDBUtil.getObject("AaaRole", "NAME", "ROLE_ID", roleId);
                if (technicianRole.equals("Admin")) //No I18N
                    hash.put("ROLE", "fap.admin.technician.role.admin");
                else if (technicianRole.equals("Operator")) //No I18N
                    hash.put("ROLE", "fap.admin.technician.role.operator");
                else
                    hash.put("ROLE", AuthDBUtil.getObject("AaaRole", "NAME", "ROLE_ID", roleId));  //NO I18N
                // For login users NAME and CANONICAL_NAME both hold the login name; top-level
                // entries take them from the directory object instead.
                hash.put("NAME", r1.get("NAME"));  //NO I18N
                hash.put("USER_ID", userId);  //NO I18N
                // Composite key that is unique across both kinds of entry: user 5 becomes
                // "5-user", while getUserTopLevel writes keys such as "12-group". A USER_ID and a
                // top-level UNIQUE_ID with the same number therefore stay distinguishable.
                hash.put("USER_ID_PLUS_OBJECT_CLASS", new String(userId + "-user"));
                hash.put("CANONICAL_NAME", r1.get("NAME"));  //NO I18N
                // Stored as a resource key; getUsers and getUsersCount translate it on a copy.
                hash.put("OBJECT_CLASS", "dsp.technician.type.user");  //NO I18N
                String domainName;
                // A login with no DOMAINNAME is shown under the localised name of the built-in
                // authentication domain.
                if (r1.get("DOMAINNAME") == null) {  //NO I18N
                    domainName = rb.getString("fap.TechnicianHandler.DataSecurityPlus_Authentication");  //NO I18N
                } else {
                    domainName = (String) r1.get("DOMAINNAME");  //NO I18N
                }
                hash.put("DOMAINNAME", domainName);  //NO I18N
                userListMap.add(hash);
            }
            // Top-level entries are appended after the login users, so the list holds login users
            // by ascending USER_ID (the sort in getUsersDO) followed by top-level rows.
            getUserTopLevel(userListMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the cache first so the answer reflects the database, then scans every entry
     * comparing USER_ID. The last match wins, so if a login user and a top-level row share the
     * number (say both 3), the top-level entry, appended later, is returned. With no match an
     * empty map comes back. The result is the cached map itself, so changes the caller makes show
     * up in the cache until the next rebuild.
     */
    public static HashMap getUserDetails(Long userId) {
        loadUserLists();
        HashMap userMap = new HashMap<>();
        for (HashMap hash : userListMap) {
            Long id = (Long) hash.get("USER_ID");
            if (id.equals(userId)) {
                userMap = hash;
            }
        }
        return userMap;
    }

    /**
     * Finds the policies that apply to a requester in the named domain. The name is resolved to a
     * source id, and the user is searched by sAMAccountName to get memberOf, distinguishedName and
     * objectGUID. Configured groups and OUs are then matched against those values, and with no
     * match the primary group is looked up and matching is retried. Any failure, including a user
     * not found (list.get(0) on an empty result), is printed, and the entries gathered so far are
     * returned, possibly none.
     */
    public static ArrayList checkAndAddRequesterPrivileges(String loginName, String domainName, AdventNetResourceBundle rb) throws Exception {
        ArrayList<Hashtable> policyList = new ArrayList<>();;
        try {
            domainName = DomainDetailsAPI.getDomainName(domainName);
            Long sourceID = DspSourceManager.getInstance().getSourceIDFromDomainID(DomainDetailsAPI.getDomainID(domainName));
            ArrayList<String> attributeList = new ArrayList<String>();
            attributeList.add("memberOf");
            attributeList.add("distinguishedName");
            attributeList.add("objectGUID");
            // Escaped before being spliced into the filter, so LDAP filter characters in the login
            // name are matched literally instead of changing the filter.
            loginName = StrUtil.ldapEscape(loginName);
            String bindString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + loginName + "))";
            Properties domainDetails = DomainHandler.getConfiguredValues(sourceID, new Long(1));
            ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);
            // Only the first search result is used; each of its attribute values is a list.
            Properties userprop = (Properties) list.get(0);
            ArrayList userDNList = (ArrayList) userprop.get("distinguishedName");
            String userDN = (String) userDNList.get(0);
            ArrayList userGroupList = (ArrayList) userprop.get("memberOf");
            ArrayList groupList = getOUAndGroupList("DspGroupGeneralDetails");
            ArrayList ouList = getOUAndGroupList("DspOUDetails");
            //for each technician password OU and group they have individual roles and policies and hence we are iterating the lists separately
            getListFromGroup(policyList, groupList, userGroupList);
            getListFromOU(policyList, ouList, userDN);
            // Active Directory leaves a user's primary group out of memberOf. So when neither
            // groups nor OUs matched, the primary group is resolved through its RID and group
            // matching runs once more with it appended to the membership list.
            if (policyList.isEmpty()) {
                Properties userdetails = getUserPropertiesWithGroupDetails(domainName, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), userDN);
                userGroupList.add((Properties) userdetails.get("primaryGroupID"));
                getListFromGroup(policyList, groupList, userGroupList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return policyList;
    }

    /**
     * Reads the user's standard attributes plus primaryGroupID from the directory entry at userDN
     * and flattens each standard attribute to a single string. It then replaces primaryGroupID
     * with the matching group's details from DspGroupGeneralDetails. Failures are printed, and
     * whatever properties were built so far are returned.
     */
    public static Properties getUserPropertiesWithGroupDetails(String domainName, String defaultNamingContext, String userDN) {
        Properties properties = new Properties();
        try {
            Long sourceID = DspSourceManager.getInstance().getSourceIDFromDomainID(DomainDetailsAPI.getDomainID(domainName));
            ArrayList attrList = new ArrayList<>();
            for (String string : userLDAPAttributes) {
                attrList.add(string);
            }
            properties = ADHandler.getObjectProperties(sourceID, new Long(1), userDN, attrList);
            attrList.add("primaryGroupID");
            // This second read also requests primaryGroupID, and its result replaces that of the
            // first read.
            properties = ADHandler.getObjectProperties(sourceID, new Long(1), userDN, attrList);
            // Multi-valued results collapse to their first value: a description list ["Ops lead"]
            // becomes "Ops lead", and an attribute the directory didn't return becomes "-".
            for (String string : userLDAPAttributes) {
                if (properties.get(string) != null) {
                    ArrayList userproplist = (ArrayList) properties.get(string);
                    properties.setProperty(string, (String) userproplist.get(0).toString());
                } else {
                    properties.setProperty(string, "-");  //NO I18N
                }
            }
            ArrayList primaryGroupRIDList = (ArrayList) properties.get("primaryGroupID");    //NO I18N
            // The first RID string is swapped for a Properties of group details. Properties is a
            // Hashtable and refuses null values, so when no group matches, this put throws, the
            // catch runs, and primaryGroupID is left as the raw list.
            properties.put("primaryGroupID", getPropertiesfromRID(sourceID, (String) primaryGroupRIDList.get(0)));  //NO I18N
        } catch (Exception e) {

            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Returns the live static list built at class load, not a copy.
     */
    public static ArrayList<HashMap<String, Object>> getUserRoleLists() {
        return roleListMap;
    }

    /**
     * Counts cached entries matching the search with the same rules getUsers applies, so page
     * counts agree. Without a search object the whole cache size is returned. With one, every key
     * must be a case-insensitive substring of the entry's value after ROLE and OBJECT_CLASS are
     * translated; {"ROLE":"adm"} counts entries whose translated role contains "adm". A key absent
     * from an entry makes its value null, and the call throws.
     */
    public static int getUsersCount(JSONObject searchObject) throws Exception {
        int count = 0;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (searchObject != null) {
            for (int i = 0; i < userListMap.size(); i++) {
                // The key iterator is taken afresh for each entry because the inner loop uses it
                // up.
                Iterator<String> keys = searchObject.keys();
                HashMap<String, Object> userMap = userListMap.get(i);
                // Shallow copy, so translating ROLE and OBJECT_CLASS doesn't overwrite the
                // resource keys held in the cache.
                HashMap<String, Object> techMap = (HashMap<String, Object>) userMap.clone();
                String role = techMap.get("ROLE").toString();
                String type = techMap.get("OBJECT_CLASS").toString();
                techMap.put("ROLE", rb.getString(role));
                techMap.put("OBJECT_CLASS", rb.getString(type));
                boolean exist = true;
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!((String) techMap.get(key)).toLowerCase().contains(searchObject.get(key).toString().toLowerCase())) {
                        exist = false;
                        break;
                    }
                }
                if (exist) {
                    count++;
                }
            }
            return count;
        }
        return userListMap.size();
    }

    /**
     * Returns one page of cached entries, translated and filtered like getUsersCount; with no
     * navigation properties it returns an empty list. start_value is 1-based, start_range_value is
     * the page size, and both must be Integer objects for the casts. Entries are collected until
     * the filtered list reaches the end of the requested page, then the page slice is copied out.
     */
    public static ArrayList<HashMap> getUsers(Properties navigationProp, JSONObject searchObject) throws Exception {
        ArrayList<HashMap> list = new ArrayList<>();
        ArrayList<HashMap> returnList = new ArrayList<>();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        int startValue = 0;
        int endValue = userListMap.size();
        int rangeValue = 5;

        if (navigationProp != null) {
            // Converts to a 0-based index: start_value 11 gives startValue 10.
            startValue = (Integer) navigationProp.get("start_value") - 1; //No I18N
            rangeValue = (Integer) navigationProp.get("start_range_value");  //No I18N
            // Caps how many matches are gathered. With 30 cached entries, startValue 10 and
            // rangeValue 10, the remaining 20 exceeds 10, so endValue becomes 20 and collection
            // stops after 20 matches. With startValue 25, only 5 remain, so endValue stays 30.
            if ((endValue - startValue) > rangeValue) {
                endValue = startValue + Integer.valueOf(rangeValue);  //No I18N
            }
            logger.log(Level.INFO, "navigation prop: " + navigationProp.toString());    //NO I18N 
            for (HashMap<String, Object> userMap : userListMap) {
                HashMap<String, Object> techMap = (HashMap<String, Object>) userMap.clone();
                // Once endValue matches are held, remaining entries are still copied but neither
                // translated nor tested.
                if (list.size() < endValue) {

                    String role = techMap.get("ROLE").toString();
                    String type = techMap.get("OBJECT_CLASS").toString();
                    techMap.put("ROLE", rb.getString(role));
                    techMap.put("OBJECT_CLASS", rb.getString(type));
                    if (searchObject != null) {
                        Iterator<String> keys = searchObject.keys();
                        boolean exist = true;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!((String) techMap.get(key)).toLowerCase().contains(searchObject.get(key).toString().toLowerCase())) {
                                exist = false;
                                break;
                            }
                        }
                        if (exist) {
                            list.add(techMap);
                        }
                    } else {
                        list.add(techMap);
                    }

                }
            }
            if (list.size() > 0) {
                // return only the requested page of the filtered list
                for (int i = startValue; (i < (startValue + rangeValue)) && (i < list.size()); i++) {
                    returnList.add(list.get(i));
                }
            }
        }
        return returnList;
    }

    /**
     * Validates the object class and role name, then takes one of three paths. The built-in
     * authentication domain creates a local login directly. A directory group or OU becomes a
     * top-level row keyed by its object GUID. A directory user becomes a login named after its
     * sAMAccountName. Every failure is logged, mapped to a resource key where recognised, passed
     * through PasswordPolicyManager.getErrorMessage, and rethrown as localised text.
     */
    public static Long createTechnician(Long sourceID, String domainName, String loginName, String password, String roleName, String objectClass, boolean isParentProductReq) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            if(!isValidTechnicianObjectClass(objectClass)) {
                throw new Exception("Not a valid technician class for user=" + loginName + "; objectClass=" + objectClass);
            }
            if(!isValidTechnicianRole(roleName)) {
                throw new Exception("Not a valid technician role for user=" + loginName + "; roleName=" + roleName);
            }
            String samAccountName = loginName;
            Long domainId = sourceID;
            // Validation above is exact-case, so at this point anything other than "user" is
            // "group" or "organizationalUnit".
            boolean isTopLevelUser = !objectClass.equalsIgnoreCase("user");
            // For the built-in domain no directory lookup is made and sourceID is passed on as the
            // domain id. createUser keeps the supplied password only when that id is -1 and
            // otherwise stores a generated one.
            if(!domainName.equalsIgnoreCase("DataSecurityPlus Authentication")) {
                // The directory object is looked up by SAM_ACCOUNT_NAME for a parent-product
                // request and by CANONICAL_NAME otherwise, so loginName must be in the matching
                // form.
                Row row = DirectoryObjectAPI.getInstance().getObjectRow(sourceID, loginName, isParentProductReq ? "SAM_ACCOUNT_NAME" : "CANONICAL_NAME", objectClass);
                logger.log(Level.INFO, "row is " + row);
                if(row == null) {
                    throw new Exception("DirectoryObject not found for user=" + loginName + ", objectClass=" + objectClass);
                }
                
                if(isTopLevelUser) {
                    String objectGuid = row.getString("OBJECT_GUID");
                    logger.log(Level.INFO, "The configured Technician's Object Class is " + objectClass);
                    // The top-level row is keyed by the object GUID, which createUserTopLevel
                    // receives in its loginName parameter.
                    return createUserTopLevel(sourceID, objectGuid, password, (Long) roleNameIdMap.get(roleName), objectClass);
                }
                samAccountName = row.getString("SAM_ACCOUNT_NAME");
                logger.log(Level.INFO, "samAccountName is " + samAccountName);
                DomainSource source = (DomainSource) DspSourceManager.getInstance().getSource(sourceID);
                // Domain users are stored under the source's domain id, which createUser turns
                // into the flat domain name for DOMAINNAME.
                domainId = source.getDomainID();
            }
            return createUser(domainId, domainName, samAccountName, password, (Long) roleNameIdMap.get(roleName), isParentProductReq);
        } catch (Exception error) {
            logger.log(Level.SEVERE, error.toString());
            String message = error.getMessage();
            // Known low-level messages become resource keys; for example, a persistence error
            // containing "already exists" becomes
            // fap.TechnicianHandler.User_Account_Already_Exists. Other messages pass through
            // unchanged.
            if (message.contains("already exists")) {
                message = "fap.TechnicianHandler.User_Account_Already_Exists";
            } else if (message.contains("more than the maxLength [100]")) {
                message = "dsp.webgateway.config.max_length_100";
            } else if (message.contains("DirectoryObject not found") || message.contains("Not a valid technician")) {
                message = "fap.Admin.technician.user_creation_fail";
            }
            message = PasswordPolicyManager.getErrorMessage(message);
            throw new Exception(rb.getString(message));
        }
    }

    /**
     * Fetches users with their login, account, role and status rows joined, filtered by the given
     * criteria, or unfiltered when it is null.
     */
    public static DataObject getUsersDO(Criteria criteria) {
        return getUsersDO(criteria, null);
    }

    /**
     * Builds one query from AaaLogin inner-joined to AaaUser, AaaAccount, AaaAuthorizedRole,
     * AaaRole and AaaUserStatus, sorted by USER_ID ascending. Any failure is logged and null is
     * returned, so callers must expect a null result.
     */
    private static DataObject getUsersDO(Criteria criteria, Properties navigationProp) {
        DataObject dbObj = null;
        try {
            Table baseTable = Table.getTable("AaaLogin");    //NO I18N
            Table joinTable = Table.getTable("AaaUser");    //NO I18N
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN); //NO I18N
            query.addJoin(join);
            Table accountTable = Table.getTable("AaaAccount");    //NO I18N
            Table authTable = Table.getTable("AaaAuthorizedRole");    //NO I18N
            Table roleTable = Table.getTable("AaaRole");    //NO I18N
            Table statusTable = Table.getTable("AaaUserStatus");    //NO I18N
            Join join1 = new Join(baseTable, accountTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);    //NO I18N
            Join join2 = new Join(accountTable, authTable, new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);    //NO I18N
            Join join3 = new Join(authTable, roleTable, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN);   //NO I18N
            Join join4 = new Join(baseTable, statusTable, new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);  //NO I18N
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            SortColumn sortColumn = new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true);   //NO I18N
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSortColumn(sortColumn);
            // A null table with "*" selects all columns of every joined table. The returned
            // DataObject therefore carries rows of all six tables, which loadUserLists, updateUser
            // and deleteUser read from.
            query.addSelectColumn(Column.getColumn(null, "*"));    //NO I18N
            dbObj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user details"); //NO I18N
            e.printStackTrace();
        }
        return dbObj;
    }

    /**
     * Creates a login account unless one already exists with this name and domain label. All rows
     * for the account are assembled in one WritableDataObject and written by
     * DSPAuthUtil.createUserAccount. Generated ids are taken from the new rows and copied into
     * child rows so the write links them. The cache is then refreshed and the generated LOGIN_ID
     * returned.
     */
    public static Long createUser(Long domainId, String domainName, String loginName, String password, Long roleId, boolean isParentProductReq) throws Exception {
        UniqueValueHolder loginId = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        boolean userExist = false;
        boolean isDomainUser = !domainName.equalsIgnoreCase("DataSecurityPlus Authentication");
        try {
            // Both branches run the same existence check, against the given domain name or the
            // built-in label. A failing check is printed and treated as "no such user", so
            // creation goes on.
            if (isDomainUser) {
                userExist = getUserId(loginName, domainName);
            } else {
                userExist = getUserId(loginName, "DataSecurityPlus Authentication");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (userExist) {
            throw new Exception(rb.getString("fap.TechnicianHandler.User_Account_Already_Exists"));
        } else {
            WritableDataObject dobj = new WritableDataObject();
            Row userRow = new Row("AaaUser"); //NO I18N
            userRow.set("FIRST_NAME", loginName); //NO I18N
            dobj.addRow(userRow);
            Row loginRow = new Row("AaaLogin"); //NO I18N
            loginRow.set("NAME", loginName);//NO I18N
            // Like LOGIN_ID below, USER_ID is a generated value read off the new row before
            // anything is saved, and it is resolved when the data object is written.
            loginRow.set("USER_ID", userRow.get("USER_ID"));//NO I18N
            if (isDomainUser) {
                loginRow.set("DOMAINNAME", DomainDetailsAPI.getDomainFlatName(domainId));    //NO I18N 
            } else {
                loginRow.set("DOMAINNAME", "DataSecurityPlus Authentication");    //NO I18N 
            }
            dobj.addRow(loginRow);
            loginId = (UniqueValueHolder) loginRow.get("LOGIN_ID");
            Row accRow = new Row("AaaAccount"); //NO I18N
            accRow.set("SERVICE_ID", AuthUtil.getServiceId("System"));    //NO I18N
            accRow.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Lock_Out_Profile"));   //NO I18N
            accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));   //NO I18N
            Row passwordRow = new Row("AaaPassword");    //NO I18N
            passwordRow.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Lock_Out_Profile"));  //NO I18N
            // A domain id of -1 marks a local account that keeps the caller's password. Any other
            // id gets a generated value that fits the current password rule, and the supplied
            // password is not stored.
            if (domainId == -1) {
                passwordRow.set("PASSWORD", password);    //NO I18N
            } else {
                passwordRow.set("PASSWORD", getTempPasswordBasedOnRule());   //NO I18N
            }
            dobj.addRow(passwordRow);
            Row accPassRow = new Row("AaaAccPassword");  //NO I18N
            accPassRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));  //NO I18N
            accPassRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));  //NO I18N
            dobj.addRow(accPassRow);
            Row accAuthRow = new Row("AaaAuthorizedRole");   //NO I18N
            accAuthRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));  //NO I18N
            accAuthRow.set("ROLE_ID", roleId);  //NO I18N
            dobj.addRow(accAuthRow);
            dobj.addRow(accRow);
            int noOfSubAccounts = 0;
            noOfSubAccounts = -1;
            Row accOwnerProfileRow = new Row("AaaAccOwnerProfile");  //NO I18N
            accOwnerProfileRow.set("ACCOUNT_ID", accRow.get("ACCOUNT_ID"));   //NO I18N
            accOwnerProfileRow.set("ALLOWED_SUBACCOUNT", noOfSubAccounts);    //NO I18N
            dobj.addRow(accOwnerProfileRow);
            // isParentProductReq picks which persistence the account is written to.
            DSPAuthUtil.createUserAccount(dobj, CommonUtil.getPersistence(isParentProductReq));
            // Only domain accounts created outside a parent-product request trigger an immediate
            // sync.
            if (isDomainUser && !isParentProductReq) {
                FAPDBSyncHandler.synchronizeNow("Technician Add Sync");
            }
            logger.log(Level.INFO, "Successfully Created Account for HelpDesk user : " + loginName + " of " + domainId + " domain"); //NO I18N
            loadUserLists();
        }
        // The holder taken from the login row now carries the id assigned during the write.
        return (Long) loginId.getValue();
    }

    /**
     * For a login user, changes the role assignment and ends the user's sessions; any other object
     * class is handed to updateUserTopLevel. The default admin and the user of the current session
     * can't be changed, and both cases throw.
     */
    public static boolean updateUser(Long userId, Long roleId, String objectClass, boolean isParentProductReq) throws Exception {
        if(objectClass.equalsIgnoreCase("user")) {
            if (defaultAdminUserId.equals(userId)) {
                throw new Exception("Can't change the role of default admin user");
            } else if (isLoggedOnUser(userId)) {
                throw new Exception("Can't change the role to logged on user");
            } else {
                Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);    //NO I18N
                DataObject dbObj = getUsersDO(crit);
                // The data object is already filtered to this user, so a null criteria picks that
                // user's role row; only one row changes even if more exist.
                Row row = dbObj.getRow("AaaAuthorizedRole", (Criteria) null);     //NO I18N
                Row aaaLoginRow = dbObj.getFirstRow("AaaLogin");    //NO I18N 
                boolean isDomainUser = !aaaLoginRow.get("DOMAINNAME").toString().equals("DataSecurityPlus Authentication");
                row.set("ROLE_ID", roleId);    //NO I18N
                dbObj.updateRow(row);
                // The role change is committed before sessions are closed and before the sync, so
                // a sync failure below leaves the change in place.
                CommonUtil.getPersistence().update(dbObj);

                // Ends every open session of the changed user.
                AuthUtil.closeAllSessions(userId);
                if (!isParentProductReq) {
                    try {
                        // Queues the login row for publication, records the pending events and
                        // syncs; any error in these steps is printed and ignored.
                        Publisher publisher = DBSyncModulesContainer.getPublisher();
                        publisher.addRow(aaaLoginRow);
                        JSONObject toBePublishedEvents = (publisher == null) ? null : publisher.getEventToPublish();
                        DBSyncLogHandler.addEvent(toBePublishedEvents);
                        FAPDBSyncHandler.synchronizeNow("Technician Update Sync");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Refreshes the cache so the new role shows in listings.
                loadUserLists();
                return true;
            }
            
        } else {
            return updateUserTopLevel(userId, roleId, "update");
        }
    }
    
    /**
     * Sets STATUS to "ACTIVE" or "DISABLED" on the user's AaaUserStatus row, keyed by USER_ID, or,
     * for any other object class, on the top-level config row, keyed by UNIQUE_ID. It then syncs
     * unless this is a parent-product request. For a top-level row the same status is then applied
     * to each user mapped to it. Every exception, including the refusals below, is logged and
     * reported as false rather than thrown.
     */
    public static boolean updateUserStatusCmd(Long userId, Boolean isEnabled, String objectClass, boolean isParentProductReq, Boolean skipAdminCheck) throws Exception {
        DataObject dbObj = null;
        try {
            String statusTable = "AaaUserStatus";
            String statusColumn = "STATUS";
            String userIdColumn = "USER_ID";
            if(!objectClass.equalsIgnoreCase("user")) {
                statusTable = "DspTechnicianTopLevelConfig";
                statusColumn = "STATUS";
                userIdColumn = "UNIQUE_ID";
            } else {
                if (isLoggedOnUser(userId)) {
                    throw new Exception("Can't change the status to logged on user");
                }
                // The id-1 guard applies only when skipAdminCheck is true, and updateUserStatus
                // always passes true. userId is unboxed here, so a null id throws.
                if (skipAdminCheck && userId == 1) {    //Not applicable for top level (OU/Group) user
                    throw new Exception("Mandatory account. Can't change the status of it.");
                }
            }
            Criteria crit = new Criteria(Column.getColumn(statusTable, userIdColumn), userId, QueryConstants.EQUAL);
            dbObj = CommonUtil.getPersistenceLite().get(statusTable, crit);
            // With no matching row getFirstRow gives null, the set call throws, and the method
            // returns false.
            Row row = dbObj.getFirstRow(statusTable);
            if (isEnabled) {
                row.set(statusColumn, "ACTIVE");
            } else {
                row.set(statusColumn, "DISABLED");
            }
            dbObj.updateRow(row);
            CommonUtil.getPersistence(isParentProductReq).update(dbObj);
            if (!isParentProductReq) {
                FAPDBSyncHandler.synchronizeNow("Technician Enable/Disable Sync");
            }
            // The cascade runs after the top-level row is saved, so that change stays even if
            // updating a mapped user fails.
            if(!objectClass.equalsIgnoreCase("user")) {
                disableCorrespondingUsers(userId, isEnabled);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user details"); //NO I18N
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Runs the status change with the id-1 guard, ends the user's sessions for login users, and
     * refreshes the cache. Sessions are closed and the cache reloaded even when the change
     * reported false.
     */
    public static boolean updateUserStatus(Long userId, Boolean isEnabled, String objectClass, boolean isParentProductReq) throws Exception {
        boolean status = updateUserStatusCmd(userId, isEnabled, objectClass, isParentProductReq, true);
        if(objectClass.equalsIgnoreCase("user")) {
            AuthUtil.closeAllSessions(userId);
        }
        loadUserLists();
        return status;
    }
    
    /**
     * Applies isEnabled to each login user mapped to the top-level id in DspTechUserMapping. Each
     * user goes through updateUserStatus, so each triggers its own sync, session close and full
     * cache reload. A refused user, such as the one logged in, just yields false and the loop
     * moves on.
     */
    private static void disableCorrespondingUsers(Long uniqueId, Boolean isEnabled) {
        String tableName = "DspTechUserMapping";
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistenceLite().get(tableName, crit);
            Iterator iter = dObj.getRows(tableName);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                TechnicianHandler.updateUserStatus((Long) row.get("USER_ID"), isEnabled, "user", false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes a login user (object class "user" or its translated label) or, for any other class,
     * a top-level group/OU through updateUserTopLevel. A login user is refused if logged on, if it
     * is the default admin, or if no other user holds the Admin role. After the delete it removes
     * two-factor enrolment, syncs unless parent-product, refreshes the cache and clears module
     * references. It returns true whenever nothing throws.
     */
    public static boolean deleteUser(Long userId, String objectClass, boolean isParentProductReq) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (objectClass.equalsIgnoreCase(rb.getString("dsp.technician.type.user")) || objectClass.equalsIgnoreCase("user")) {
            if (TechnicianHandler.isLoggedOnUser(userId)) {
                throw new Exception("Can't delete logged on user");
            } else if (defaultAdminUserId.equals(userId)) {
                throw new Exception("Can't delete default admin user");
            } else {
                // Looks for other Admin users: with admins 1 and 7, deleting 7 finds user 1 and
                // proceeds, while if 7 were the only Admin the result is empty and the delete is
                // refused. The check runs whatever the role of the user being deleted, so deleting
                // an Operator also needs some other Admin to exist.
                Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.NOT_EQUAL);   //NO I18N
                crit = crit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "Admin", QueryConstants.EQUAL));   //No I18N
                DataObject dbObj = TechnicianHandler.getUsersDO(crit);
                if (dbObj.isEmpty()) {
                    throw new Exception("Atleast one admin user should be there");
                }
                // Two-factor enrolment is removed before the account rows are deleted.
                ADSTwoFactorHandler.deleteUserEnrollment(new JSONArray().put(userId));
                Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);  //NO I18N
                // The delete is issued by AaaUser USER_ID through the persistence chosen by
                // isParentProductReq.
                CommonUtil.getPersistence(isParentProductReq).delete(criteria);
                if (!isParentProductReq) {
                    FAPDBSyncHandler.synchronizeNow("Technician Delete Sync");
                }
                loadUserLists();
                // Module references are cleared last, after the cache no longer lists the user.
                ModuleInitializer.getInstance().deleteUserReference(userId);
            }            
        } else {
            updateUserTopLevel(userId, null, "delete");
        }
        return true;
    }
    
    /**
     * Resets a local login's password; the logged-on user and the default admin are refused. The
     * login name is looked up by USER_ID, and the change is made under the "System" service in the
     * built-in authentication domain. All of the user's sessions are closed afterwards.
     */
    public static boolean changePassword(Long userId, String password) throws Exception {
        if (isLoggedOnUser(userId)) {
            throw new Exception("Can't reset password to logged on user");
        } else if (defaultAdminUserId.equals(userId)) {
            throw new Exception("Can't reset password of default admin user");
        } else {
            String loginName = (String) AuthDBUtil.getObject("AaaLogin", "NAME", "USER_ID", userId);
            AuthUtil.changePasswordForUser(loginName, "System", null, password, "DataSecurityPlus Authentication");    //No I18N
            AuthUtil.closeAllSessions(userId);
        }
        return true;
    }

    /**
     * Queries AaaRole afresh instead of using the cache, and returns null if the query fails.
     */
    public static Iterator getRoles() {
        Iterator it = null;
        try {
            DataObject obj = CommonUtil.getPersistence().get("AaaRole", (Criteria) null);     //NO I18N
            it = obj.getRows("AaaRole");    //NO I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
        return it;
    }

    /**
     * Exact-case lookup in the cached role map; null for an unknown name.
     */
    public static Long getRoleId(String roleName) {
        return (Long) roleNameIdMap.get(roleName);
    }

    /**
     * Reverse lookup in the cached role map; null for an unknown id.
     */
    public static String getRoleName(Long roleId) {
        return (String) roleNameIdMap.inverseBidiMap().get(roleId);
    }

    public static boolean isDomainUserExist() {
        boolean status = false;
        return status;
    }

    /**
     * True only when a session credential exists and its user id equals userId; with no credential
     * in the current context it returns false.
     */
    public static boolean isLoggedOnUser(Long userId) {

        Credential cred = AuthUtil.getUserCredential();
        if (cred != null && cred.getUserId().equals(userId)) {
            return true;
        }
        return false;
    }

    /**
     * True only when a login row matches both userName and userId and that row is named "admin"
     * (any case) in the built-in authentication domain. A missing row, any other login, or any
     * error gives false. Example: ("Admin", 1) with row NAME "admin" in that domain returns true.
     */
    public static boolean personalizeCheck(String userName, Long userId) {
        boolean personalizeCheck = true;
        try {
            Table table = Table.getTable("AaaLogin");   //No I18N
            SelectQuery query = new SelectQueryImpl(table);
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);  //No I18N
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));   //No I18N
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));   //No I18N
            query.setCriteria(crit);
            final DataObject dbObj = CommonUtil.getPersistence().get(query);
            if (!dbObj.isEmpty()) {
                // Name plus id pins down one login, so a single row is taken.
                Row row = dbObj.getRow("AaaLogin");     //No I18N
                String loginName = (String) row.get("NAME");    //No I18N
                String domainName = (String) row.get("DOMAINNAME"); //No I18N
                if (loginName.equalsIgnoreCase("admin") && domainName.equals("DataSecurityPlus Authentication")) {
                    personalizeCheck = true;
                } else {
                    personalizeCheck = false;
                }
            } else {
                personalizeCheck = false;
            }
        } catch (Exception e) {
            personalizeCheck = false;
            e.printStackTrace();
        }
        return personalizeCheck;
    }

    /**
     * Adds an ACTIVE top-level technician row for a directory group or OU. loginName carries the
     * object GUID, and with sourceID it forms the duplicate key checked by isConfigured; a repeat
     * throws the localised already-exists message. Otherwise it refreshes the cache and returns
     * the row's UNIQUE_ID.
     */
    private static Long createUserTopLevel(Long sourceID, String loginName, String password, Long roleId, String objectClass) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        boolean isConf = isConfigured(loginName, sourceID);
        if (isConf) {
            throw new Exception(rb.getString("fap.TechnicianHandler.User_Account_Already_Exists"));
        } else {
            DataObject dobj = CommonUtil.getPersistence().constructDataObject();
            Row userRow = new Row("DspTechnicianTopLevelConfig");   //No I18N
            userRow.set("OBJECT_GUID", loginName); //No I18N
            userRow.set("OBJECT_CLASS", objectClass);  //No I18N
            userRow.set("SOURCE_ID", sourceID);   //No I18N
            userRow.set("DESCRIPTION", "User's Top Level Configuration");  //No I18N
            userRow.set("STATUS", "ACTIVE");   //No I18N
            userRow.set("ROLE_ID", roleId);    //No I18N
            dobj.addRow(userRow);
            dobj = CommonUtil.getPersistence().add(dobj);
            loadUserLists();
            return (Long) userRow.get("UNIQUE_ID");     //No I18N
        }
    }

    /**
     * True when a top-level row with this object GUID and source id already exists.
     */
    private static boolean isConfigured(String loginName, Long sourceID) throws Exception {
        boolean isConf = true;
        Criteria crit = new Criteria(Column.getColumn("DspTechnicianTopLevelConfig", "OBJECT_GUID"), loginName, QueryConstants.EQUAL);     //No I18N
        crit = crit.and(new Criteria(Column.getColumn("DspTechnicianTopLevelConfig", "SOURCE_ID"), sourceID, QueryConstants.EQUAL));    //No I18N
        DataObject dObj = CommonUtil.getPersistence().get("DspTechnicianTopLevelConfig", crit);  //No I18N
        if (dObj.isEmpty()) {
            isConf = false;
        }
        return isConf;
    }

    /**
     * Appends one entry per DspTechnicianTopLevelConfig row to the given list, using the same keys
     * as login-user entries. NAME and CANONICAL_NAME come from the current directory object and
     * are left out when that object can't be found. OBJECT_CLASS becomes a resource key for group
     * and organizationalUnit and stays raw otherwise.
     */
    private static void getUserTopLevel(ArrayList<HashMap<String, Object>> list) throws Exception {
        ResourceBundleMgr.getInstance().getBundle();
        DataObject dObj = CommonUtil.getPersistence().get("DspTechnicianTopLevelConfig", (Criteria) null);   //No I18N
        HashMap<String, Object> hash;
        if (!dObj.isEmpty()) {
            Iterator it = dObj.getRows("DspTechnicianTopLevelConfig");    //No I18N
            while (it.hasNext()) {
                Row row = (Row) it.next();
                hash = new HashMap<String, Object>();
                hash.put("USER_ID", (Long) row.get("UNIQUE_ID")); //No I18N
                hash.put("ROLE_ID", (Long) row.get("ROLE_ID")); //No I18N
                String technicianRole = (String) AuthDBUtil.getObject("AaaRole", "NAME", "ROLE_ID", (Long) row.get("ROLE_ID"));
                if (technicianRole.equals("Admin")) //No I18N
                    hash.put("ROLE", "fap.admin.technician.role.admin");
                else if (technicianRole.equals("Operator")) //No I18N
                    hash.put("ROLE", "fap.admin.technician.role.operator");
                else
                    hash.put("ROLE", AuthDBUtil.getObject("AaaRole", "NAME", "ROLE_ID", (Long) row.get("ROLE_ID")));  //NO I18N
                
                // The directory object is found by its GUID within the row's source.
                Row objRow = DirectoryObjectAPI.getInstance().getObjectRow((Long) row.get("SOURCE_ID"), (String) row.get("OBJECT_GUID"), "OBJECT_GUID", (String) row.get("OBJECT_CLASS")); //NO I18N
                if (objRow != null) {
                    hash.put("NAME", (String) objRow.get("NAME"));  //NO I18N
                    hash.put("CANONICAL_NAME", (String) objRow.get("CANONICAL_NAME"));  //NO I18N
                }
                String type = (String) row.get("OBJECT_CLASS");  //NO I18N
                if (type.equalsIgnoreCase("group")) //No I18N
                    type = "dsp.technician.type.group";
                else if (type.equalsIgnoreCase("organizationalUnit")) //No I18N
                    type = "dsp.technician.type.organizationalUnit";
                hash.put("OBJECT_CLASS", type);
                hash.put("DOMAINNAME", DomainDetailsAPI.getDomainNameFromSourceId((Long) row.get("SOURCE_ID")));  //NO I18N
                // As for login users, only "ACTIVE" counts as enabled.
                hash.put("ENABLED_STATUS", ((String) row.get("STATUS")).equals("ACTIVE") ? true : false);  //NO I18N
                // Example: UNIQUE_ID 12 of class "group" gives "12-group"; the key is built from
                // the raw class, not the resource key.
                hash.put("USER_ID_PLUS_OBJECT_CLASS", new String(row.get("UNIQUE_ID") + "-" + (String) row.get("OBJECT_CLASS")));
                list.add(hash);
            }
        }
    }

    /**
     * Deletes every login user whose DOMAINNAME equals the domain's flat name, one deleteUser call
     * each with parent-product off. The first refusal stops the loop. Only the logged-on-user
     * refusal is rethrown, as a domain-level message; other failures are swallowed. The cache is
     * refreshed in every case.
     */
    public static void deleteTechnicianwithDomain(Long domainID) throws Exception {
        try {
            String domainName = DomainDetailsAPI.getDomainFlatName(domainID);
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);    //No I18N
            DataObject dObj = CommonUtil.getPersistence().get("AaaLogin", crit);   //No I18N
            Iterator<Row> iter = dObj.getRows("AaaLogin");    //No I18N
            while (iter.hasNext()) {
                Row row = iter.next();
                TechnicianHandler.deleteUser((Long) row.get("USER_ID"), "user", false);   //No I18N
            }
        } catch (Exception ex) {
            if (ex.getMessage().equals("Can't delete logged on user")) {
                throw new Exception("Technician deletion failed due to currently logged-in user is in under this domain");
            }
        } finally {
            TechnicianHandler.loadUserLists();
        }
    }

    /**
     * Handles a top-level technician. "delete" refuses when the current user is mapped to it,
     * deletes each mapped login user, then deletes the config row. "update" sets the new role on
     * the config row, pushes it to each mapped user, and saves the row only if that succeeded. Any
     * other action changes nothing and returns true.
     */
    private static Boolean updateUserTopLevel(Long userId, Long roleId, String action) throws Exception {
        Boolean status = true;
        Criteria crit = new Criteria(Column.getColumn("DspTechnicianTopLevelConfig", "UNIQUE_ID"), userId, QueryConstants.EQUAL);     //No I18N
        if (action.equalsIgnoreCase("delete")) {

            if (isRelatedWithLoggedOnUser(userId)) {
                throw new Exception("Can't delete this group/OU, Because it is associated with loggedon user");
            }
            logger.log(Level.INFO, "userId is " + userId);
            // Mapped users are deleted before the config row, so if one deletion throws, the row
            // remains.
            deleteAssociateUserAccounts(userId);
            CommonUtil.getPersistenceLite().delete(crit);
            loadUserLists();
        } else if (action.equalsIgnoreCase("update")) {
            // The row is changed only in memory until the mapped users have been updated.
            DataObject dObj = CommonUtil.getPersistence().get("DspTechnicianTopLevelConfig", crit);     //No I18N
            Row row = dObj.getFirstRow("DspTechnicianTopLevelConfig");      //No I18N
            row.set("ROLE_ID", roleId);
            dObj.updateRow(row);
            // Passing "user" as the object class sends each mapped id through updateUser's
            // login-user branch.
            status = updateUserTopLevelUserRoles(userId, roleId, "user");
            if (status) {
                CommonUtil.getPersistence().update(dObj);
            }
            loadUserLists();
        }
        return status;
    }
    
    /**
     * Applies roleId to every login user mapped to the top-level id, and returns false without
     * changing anyone when the current session's user is among them. The action parameter is
     * forwarded as updateUser's object class. Each updateUser call commits on its own, so one that
     * throws (for example for the default admin) stops the loop with the earlier users already
     * changed.
     */
    private static Boolean updateUserTopLevelUserRoles(Long userId, Long roleId, String action) throws Exception {
        logger.log(Level.INFO, "updating roles for user");
        Criteria crit = new Criteria(Column.getColumn("DspTechUserMapping", "UNIQUE_ID"), userId, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspTechUserMapping", crit);

        ArrayList<Long> aaaUserIds = new ArrayList<Long>();
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("DspTechUserMapping");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    if (row != null) {
                        Long aaaUserId = (Long) row.get("USER_ID");
                        aaaUserIds.add(aaaUserId);
                    }
                }
            }

        // Needs a session credential; without one this line throws.
        Long loggedInUserId = AuthUtil.getUserCredential().getUserId();
        if (aaaUserIds.contains(loggedInUserId)) {
            return false;
        } else {
            for (Long id : aaaUserIds) {
                TechnicianHandler.updateUser(id, roleId, action, false);
            }
            return true;
        }
    }

    /**
     * True when the current session's user is mapped to the given top-level id.
     */
    private static boolean isRelatedWithLoggedOnUser(Long id) throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        Long userId = cred.getUserId();
        Criteria crit = new Criteria(Column.getColumn("DSPTECHUSERMAPPING", "UNIQUE_ID"), id, QueryConstants.EQUAL);      //No I18N
        crit = crit.and(new Criteria(Column.getColumn("DSPTECHUSERMAPPING", "USER_ID"), userId, QueryConstants.EQUAL));  //No I18N
        DataObject dObj = CommonUtil.getPersistence().get("DSPTECHUSERMAPPING", crit);   //No I18N
        if (!dObj.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Deletes each login user mapped to the top-level id through deleteUser, so every guard there
     * applies and each deletion syncs and reloads the cache; the first refusal throws and stops
     * the loop.
     */
    private static void deleteAssociateUserAccounts(Long userId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DSPTECHUSERMAPPING", "UNIQUE_ID"), userId, QueryConstants.EQUAL);     //No I18N
        DataObject dObj = CommonUtil.getPersistence().get("DSPTECHUSERMAPPING", crit);    //No I18N
        if (!dObj.isEmpty()) {
            Row row = null;
            Iterator iterator = dObj.getRows("DSPTECHUSERMAPPING");
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                TechnicianHandler.deleteUser((Long) row.get("USER_ID"), "user", false);
            }
        }
    }

    /**
     * Same policy lookup as the domain-name overload, but the source id is given directly and the
     * primary group is read through the source-id overload of getUserPropertiesWithGroupDetails.
     */
    public static ArrayList checkAndAddRequesterPrivileges(String loginName, Long sourceId, AdventNetResourceBundle rb) throws Exception {
        ArrayList<Hashtable> policyList = new ArrayList<>();;
        try {
            ArrayList<String> attributeList = new ArrayList<String>();
            attributeList.add("memberOf");
            attributeList.add("distinguishedName");
            attributeList.add("objectGUID");
            loginName = StrUtil.ldapEscape(loginName);
            String bindString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + loginName + "))";
            Properties domainDetails = DomainHandler.getConfiguredValues(sourceId, new Long(1));
            ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, bindString);
            Properties userprop = (Properties) list.get(0);
            ArrayList userDNList = (ArrayList) userprop.get("distinguishedName");
            String userDN = (String) userDNList.get(0);
            ArrayList userGroupList = (ArrayList) userprop.get("memberOf");
            ArrayList groupList = getOUAndGroupList("DspGroupGeneralDetails");
            ArrayList ouList = getOUAndGroupList("DspOUDetails");
            //for each technician password OU and group they have individual roles and policies and hence we are iterating the lists separately
            getListFromGroup(policyList, groupList, userGroupList);
            getListFromOU(policyList, ouList, userDN);
            if (policyList.isEmpty()) {
                Properties userdetails = getUserPropertiesWithGroupDetails(sourceId, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), userDN);
                userGroupList.add((Properties) userdetails.get("primaryGroupID"));  //NO I18N
                getListFromGroup(policyList, groupList, userGroupList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return policyList;
    }

    /**
     * An OU applies when the user's DN ends with the OU's DN, compared case-insensitively, so
     * users in nested OUs match too: "CN=Ann,OU=East,OU=Sales,DC=ex,DC=com" matches the OU
     * "OU=Sales,DC=ex,DC=com". Each match adds a Hashtable with the policy id, key "OU", the
     * source table and the role id.
     */
    private static void getListFromOU(ArrayList policyList, ArrayList ouList, String userDN) throws Exception {
        for (int i = 0; i < ouList.size(); i++) {
            Properties prop = (Properties) ouList.get(i);
            String ouDN = prop.getProperty("DISTINGUISHED_NAME");
            if (userDN.toLowerCase().endsWith(ouDN.toLowerCase())) {
                // Hashtable refuses null values, so a row without UNIQUE_ID or ROLE_ID throws
                // here.
                Long policyId = (Long) prop.get("UNIQUE_ID");
                Hashtable<String, Object> hash = new Hashtable<>();
                hash.put("policyId", policyId);
                hash.put("key", "OU");
                hash.put("tableName", "DspOUDetails");
                hash.put("roleId", (Long) prop.get("ROLE_ID"));
                policyList.add(hash);
            }
        }
    }

    /**
     * Compares each configured group's OBJECT_GUID with the objectGUID of every group the user
     * belongs to, skipping null entries and entries without a GUID. Each match adds a Hashtable
     * with key "Group". A group that appears twice in userGroupList adds two entries.
     */
    private static void getListFromGroup(ArrayList policyList, ArrayList groupList, ArrayList userGroupList) throws Exception {
        for (int i = 0; i < groupList.size(); i++) {
            Properties prop = (Properties) groupList.get(i);
            String objectGuid = prop.getProperty("OBJECT_GUID");
            for (int j = 0; j < userGroupList.size(); j++) {
                Properties userGroupProp = (Properties) userGroupList.get(j);
                if (userGroupProp != null) {
                    String userGroupGuid = userGroupProp.getProperty("objectGUID");
                    if (userGroupGuid != null && userGroupGuid.equals(objectGuid)) {
                        Long policyId = (Long) prop.get("UNIQUE_ID");
                        Hashtable<String, Object> hash = new Hashtable<>();
                        hash.put("policyId", policyId);
                        hash.put("key", "Group");
                        hash.put("tableName", "DspGroupGeneralDetails");
                        hash.put("roleId", (Long) prop.get("ROLE_ID"));
                        policyList.add(hash);
                    }
                }
            }
        }
    }

    /**
     * Returns the active top-level technicians that also appear, by OBJECT_GUID, in the given
     * table (DspGroupGeneralDetails or DspOUDetails) with IS_DELETED false. Each comes back as a
     * Properties of UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME and ROLE_ID, read row by row from a
     * DataSet on a raw connection. Errors are printed and the rows read so far are returned.
     */
    public static ArrayList getOUAndGroupList(String tableName) throws Exception {
        ArrayList<Properties> list = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria isDeletedCriteria;
            // Only ACTIVE top-level rows qualify, so disabling a group/OU technician drops its
            // policies from requester lookups.
            Criteria criteria = new Criteria(Column.getColumn("DspTechnicianTopLevelConfig", "STATUS"), "ACTIVE", QueryConstants.EQUAL);   //No I18N
            isDeletedCriteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));  //No I18N
            Table baseTable = Table.getTable("DspTechnicianTopLevelConfig");  //No I18N
            Table joinTable = Table.getTable(tableName);      //No I18N
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN); // NO I18N
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("DspTechnicianTopLevelConfig", "*"));    //NO I18N
            query.addSelectColumn(Column.getColumn(tableName, "*"));    //NO I18N
            query.setCriteria(isDeletedCriteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Properties prop = new Properties();
                prop.put("UNIQUE_ID", (Long) dataSet.getValue("UNIQUE_ID"));
                prop.put("OBJECT_GUID", (String) dataSet.getValue("OBJECT_GUID"));
                // Properties refuses null values, so a row with a null column here throws and ends
                // reading.
                prop.setProperty("DISTINGUISHED_NAME", (String) dataSet.getValue("DISTINGUISHED_NAME"));
                prop.put("ROLE_ID", (Long) dataSet.getValue("ROLE_ID"));
                list.add(prop);
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // Closed in finally, data set before connection, so the connection is released even
            // after an error.
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return list;
    }

    /**
     * Same attribute read and flattening as the domain-name overload, with the source id given
     * directly instead of resolved from a domain name.
     */
    public static Properties getUserPropertiesWithGroupDetails(Long sourceID, String defaultNamingContext, String userDN) {
        Properties properties = new Properties();
        try {
            ArrayList attrList = new ArrayList<>();
            for (String string : userLDAPAttributes) {
                attrList.add(string);
            }
            properties = ADHandler.getObjectProperties(sourceID, new Long(1), userDN, attrList);
            attrList.add("primaryGroupID");
            properties = ADHandler.getObjectProperties(sourceID, new Long(1), userDN, attrList);
            for (String string : userLDAPAttributes) {
                if (properties.get(string) != null) {
                    ArrayList userproplist = (ArrayList) properties.get(string);
                    properties.setProperty(string, (String) userproplist.get(0).toString());
                } else {
                    properties.setProperty(string, "-");  //NO I18N
                }
            }
            ArrayList primaryGroupRIDList = (ArrayList) properties.get("primaryGroupID");    //NO I18N
            properties.put("primaryGroupID", getPropertiesfromRID(sourceID, (String) primaryGroupRIDList.get(0)));  //NO I18N
        } catch (Exception e) {

            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Looks up the group in DspGroupGeneralDetails for this source whose SID_STRING matches the
     * RID by the query's comparison. Returns its name, DN, RID, group type and GUID, or null when
     * no row matches. The objectGUID key is the one getListFromGroup compares.
     */
    private static Properties getPropertiesfromRID(Long sourceID, String rid) throws Exception {
        Properties prop;
        Criteria crit = new Criteria(Column.getColumn("DspGroupGeneralDetails", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);  //NO I18N
        crit = crit.and(new Criteria(Column.getColumn("DspGroupGeneralDetails", "SID_STRING"), rid, 11));  //NO I18N
        DataObject dObj = CommonUtil.getPersistence().get("DspGroupGeneralDetails", crit);  //NO I18N
        if (!dObj.isEmpty()) {
            Row row = dObj.getFirstRow("DspGroupGeneralDetails");    //NO I18N
            prop = new Properties();
            prop.setProperty("Display_Name", (String) row.get("NAME"));    //NO I18N
            prop.setProperty("Distinguished_Name", (String) row.get("DISTINGUISHED_NAME"));    //NO I18N
            prop.setProperty("objectRID", rid);    //NO I18N
            prop.setProperty("groupType", (String) row.get("GROUP_TYPE"));    //NO I18N
            prop.setProperty("objectGUID", (String) row.get("OBJECT_GUID"));    //NO I18N
            return prop;
        }
        return null;
    }

    /**
     * True when an AaaLogin row has exactly this name and domain name.
     */
    private static boolean getUserId(String loginName, String domainName) throws Exception {
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);  //No I18N
        c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));   //No I18N
        DataObject aaaLoginDO = CommonUtil.getPersistence().get("AaaLogin", c);
        if (!aaaLoginDO.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Searches a table-style JSON array in which each element is one row, itself an array of
     * {table_column_name, column_value} cells. Returns the NAME of the row whose USER_ID cell
     * equals userId; if several rows match, the last one wins. With no match it returns "", and
     * after an error it returns the name found before the error.
     */
    public static String getUserName(Long userId, JSONArray usersList) {
        String userName = "";
        try {
            for (int i = 0; i < usersList.length(); i++) {
                JSONArray userarray = (JSONArray) usersList.get(i);
                boolean found = false;
                String userNametemp = "";
                for (int j = 0; j < userarray.length(); j++) {
                    JSONObject userObj = userarray.getJSONObject(j);
                    // getLong throws on a non-numeric value, which ends the scan through the
                    // catch.
                    if (userObj.get("table_column_name").toString().equalsIgnoreCase("USER_ID") && Long.valueOf(userObj.getLong("column_value")).equals(userId)) {
                        found = true;
                    }
                    if (userObj.get("table_column_name").toString().equalsIgnoreCase("NAME")) {
                        userNametemp = userObj.get("column_value").toString();
                    }
                }
                if (found) {
                    userName = userNametemp;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userName;
    }

    /**
     * Reads the login name from AaaLogin; null when no row exists or the read fails.
     */
    public static String getUserName(Long userId) {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        try {
            ArrayList<HashMap<String, Object>> userDetail = CommonDBUtils.getTableValues("AaaLogin", criteria);
            if (userDetail != null && userDetail.size() > 0) {
                HashMap<String, Object> detail = userDetail.get(0);
                return (String) detail.get("NAME");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the login USER_IDs mapped to a top-level id: an empty list when none are mapped, and
     * null only when the query fails.
     */
    public static ArrayList<Long> getUserListFromOUOrGroup(Long objectId) {
        ArrayList<Long> aaaUserIds = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspTechUserMapping", "UNIQUE_ID"), objectId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("DspTechUserMapping", crit);

            aaaUserIds = new ArrayList<Long>();
            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("DspTechUserMapping");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    if (row != null) {
                        Long aaaUserId = (Long) row.get("USER_ID");
                        aaaUserIds.add(aaaUserId);
                    }
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return aaaUserIds;
    }
    
    /**
     * Builds the privacy settings map. Stored passwords are reported only as enabled flags, and
     * the four password fields always come back empty. With no settings row every flag is false.
     * The tracker flag is read from the tracking library, not the table. Returns null on any
     * error.
     */
    public static HashMap getPrivacyConfigurations() {
        try {
            HashMap privacySettings = new HashMap();
            DataObject d = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", (Criteria) null);
            Row r = new Row("DspGDPRPrivacySettings");
            if (!d.isEmpty()) {
                r = d.getFirstRow("DspGDPRPrivacySettings");
                privacySettings.put("isGDPREnabled", (Boolean) r.get("IS_GDPR_ENABLED"));
                privacySettings.put("isAnonymizeEnabled", (Boolean) r.get("IS_ANONYMIZE_ENABLED"));
                privacySettings.put("isExportPassTechnicianBased", (Boolean) r.get("IS_TECH_BASED_PASS_ENABLED"));
                // A null or empty stored password counts as not set.
                if (r.get("EXPORT_PASSWORD") == null || r.get("EXPORT_PASSWORD").equals("")) {
                    privacySettings.put("isExportPassEnabled", false);
                } else {
                    privacySettings.put("isExportPassEnabled", true);
                }

                if (r.get("DB_PASSWORD") == null || r.get("DB_PASSWORD").equals("")) {
                    privacySettings.put("isDBPassEnabled", false);
                } else {
                    privacySettings.put("isDBPassEnabled", true);
                }

            } else {
                privacySettings.put("isGDPREnabled", false);
                privacySettings.put("isAnonymizeEnabled", false);
                privacySettings.put("isExportPassTechnicianBased", false);
                privacySettings.put("isExportPassEnabled", false);
                privacySettings.put("isDBPassEnabled", false);
            }
            privacySettings.put("isMETrackEnabled", METrack.isEnable());
            privacySettings.put("exportPassword", "");
            privacySettings.put("exportConfirmPassword", "");
            privacySettings.put("dbPassword", "");
            privacySettings.put("dbConfirmPassword", "");
            return privacySettings;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns only the GDPR flag: false when no settings row exists, or null on error.
     */
    public static HashMap<String, Object> getGDPRConfiguration() {
        try {
            HashMap<String, Object> privacySettings = new HashMap<String, Object>();
            DataObject dataObject = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DspGDPRPrivacySettings");
                privacySettings.put("isGDPREnabled", row.getBoolean("IS_GDPR_ENABLED"));    //No I18N
            } else {
                privacySettings.put("isGDPREnabled", false);    //No I18N
            }
            return privacySettings;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getGDPRConfiguration for index.jsp ", e);   //NO I18N
            return null;
        }
    }

    /**
     * Saves privacy settings from the request into the single DspGDPRPrivacySettings row, creating
     * it if missing; boolean fields default to false when absent. Passwords change only when their
     * matching changed flag is set. The tracker is then toggled, and per-technician export
     * passwords are cleared when export or technician-based passwords end up disabled. All errors
     * are printed, and nothing is reported to the caller.
     */
    public static void updatePrivacySettings(JSONObject prop) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {

            DataObject d = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", (Criteria) null);
            Row r = new Row("DspGDPRPrivacySettings");
            if (!d.isEmpty()) {
                r = d.getFirstRow("DspGDPRPrivacySettings");
            }
            r.set("IS_GDPR_ENABLED", prop.optBoolean("isGDPREnabled", false)); //No I18N
            r.set("IS_ANONYMIZE_ENABLED", prop.optBoolean("isAnonymizeEnabled", false)); //No I18N
            Boolean isTechBased = prop.optBoolean("isExportPassTechnicianBased", false); //No I18N
            r.set("IS_TECH_BASED_PASS_ENABLED", isTechBased); //No I18N
            Boolean isExportPassEnabled = prop.optBoolean("isExportPassEnabled", false); //No I18N
            Boolean isDBPassEnabled = prop.optBoolean("isDBPassEnabled", false); //No I18N
            Boolean isExportPassChanged = prop.optBoolean("isExportPassChanged", false); //No I18N
            // Enabling stores the new password globally and as a personal export password, passing
            // the session's user id as setTechExportPassword's loginId; disabling clears both and
            // also turns technician-based passwords off.
            if (isExportPassChanged) {
                Long userId = AuthUtil.getUserCredential().getUserId();
                if (isExportPassEnabled) {
                    r.set("EXPORT_PASSWORD", prop.get("exportPassword").toString());
                    TechnicianHandler.setTechExportPassword(userId, prop.get("exportPassword").toString());
                } else {
                    r.set("EXPORT_PASSWORD", null); //No I18N
                    r.set("IS_TECH_BASED_PASS_ENABLED", false); //No I18N
                    TechnicianHandler.setTechExportPassword(userId, "");
                }
            }
            Boolean isDBPassChanged = prop.optBoolean("isDBPassChanged", false); //No I18N
            if (isDBPassChanged) {

                if (isDBPassEnabled) {
                    r.set("DB_PASSWORD", prop.get("dbPassword").toString()); //No I18N
                } else {
                    r.set("DB_PASSWORD", null); //No I18N
                }
            }
            // A row is added only when the table was empty, so the table keeps a single row.
            if (!d.isEmpty()) {
                d.updateRow(r);
            } else {
                d.addRow(r);
            }
            CommonUtil.getPersistence().update(d);
            try {
                logger.log(Level.INFO, "Going to enabling or disabling me tracker");
                // getBoolean throws when the tracking flag is missing; that is caught below, and
                // the other settings are already saved by then.
                Boolean isEnable = prop.getBoolean("isMETrackEnabled");
                if (isEnable) {
                    METrack.enable(null);
                } else {
                    METrack.disable(null);
                }
            } catch (Exception ex) {
                HashMap configureSetting = new HashMap();
                configureSetting.put("ERROR", true);
                configureSetting.put("MESSAGE", rb.getString("fap.admin.connection.me_track.error"));
                logger.log(Level.SEVERE, "Exception while enabling or disabling me tracker ", ex);
            }

            // Uses the request values, not the saved ones: a request without isExportPassEnabled
            // counts as disabled, so every per-technician password row is deleted even when
            // isExportPassChanged was false.
            if (!isExportPassEnabled || !isTechBased) {
                DataObject d1 = CommonUtil.getPersistence().get("DspExportFileAuthentication", (Criteria) null);
                d1.deleteRows("DspExportFileAuthentication", (Criteria) null);
                CommonUtil.getPersistence().update(d1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "User" when the id belongs to a login, otherwise the stored class of the top-level
     * row with that UNIQUE_ID, or "" when neither exists. Logins are checked first, so a login
     * wins when the numbers coincide.
     */
    public static String getObjectClass(Long userId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);  //No I18N
        DataObject aaaLoginDO = CommonUtil.getPersistence().get("AaaLogin", c);
        if (!aaaLoginDO.isEmpty()) {
            return "User";
        } else {
            c = new Criteria(Column.getColumn("DspTechnicianTopLevelConfig", "UNIQUE_ID"), userId, QueryConstants.EQUAL); //No I18N
            DataObject topLevelConfigDO = CommonUtil.getPersistence().get("DspTechnicianTopLevelConfig", c);
                if (!topLevelConfigDO.isEmpty()) {
                    Row r = topLevelConfigDO.getFirstRow("DspTechnicianTopLevelConfig");
                    return (String)r.get("OBJECT_CLASS");
                }
            return "";
        }
    }

    /**
     * Returns the global export password, or null when there is no settings row or the column is
     * null or empty.
     */
    public static String getExportPassword() {
        try {
            HashMap privacySettings = new HashMap();
            DataObject d;
            Row r;
            d = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", (Criteria) null);
            r = new Row("DspGDPRPrivacySettings");
            if (d.isEmpty()) {
                return null;
            } else {
                r = d.getFirstRow("DspGDPRPrivacySettings");
                String exportPwd = (String) r.get("EXPORT_PASSWORD");
                if (exportPwd == null || exportPwd.equals("")) {
                    return null;
                } else {
                    return exportPwd;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the stored DB_PASSWORD, or "" when it is null or empty; null is returned only when
     * there is no settings row or the read fails.
     */
    public static String getArchivePassword() {
        try {
            HashMap privacySettings = new HashMap();
            DataObject d;
            Row r;
            d = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", (Criteria) null);
            r = new Row("DspGDPRPrivacySettings");
            if (d.isEmpty()) {
                return null;
            } else {
                r = d.getFirstRow("DspGDPRPrivacySettings");
                String password = (String) r.get("DB_PASSWORD");
                if (password == null || password.equals("")) {
                    return "";
                } else {
                    return password;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With technician-based passwords on, the login's own export password is preferred, and the
     * global one is used when it is missing or blank; otherwise the global one is used directly.
     * On an error the initial "" is returned.
     */
    public static String getExportFilePassword(Long loginId) {
        String password = "";
        try {
            HashMap privacySettings = new HashMap();
            DataObject d;
            Row r;
            Boolean isTechEnabled = false;
            d = CommonUtil.getPersistence().get("DspGDPRPrivacySettings", (Criteria) null);
            r = new Row("DspGDPRPrivacySettings");
            if (!d.isEmpty()) {
                r = d.getFirstRow("DspGDPRPrivacySettings");
                isTechEnabled = (Boolean) r.get("IS_TECH_BASED_PASS_ENABLED");
            }
            if (isTechEnabled) {
                Criteria crit = new Criteria(Column.getColumn("DspExportFileAuthentication", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                DataObject dObj = CommonUtil.getPersistence().get("DspExportFileAuthentication", crit);
                if (!dObj.isEmpty()) {
                    Row r1 = dObj.getFirstRow("DspExportFileAuthentication");
                    password = (String) r1.get("PASSWORD");
                }
                if ((password == null || password.trim().equals(""))) {
                    password = (String) r.get("EXPORT_PASSWORD");
                }
            } else {
                password = (String) r.get("EXPORT_PASSWORD");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    /**
     * Replaces the login's personal export password: existing rows are removed and, for a
     * non-empty password, a new row is added, and one update writes both steps. A null or empty
     * password just removes it.
     */
    public static void setTechExportPassword(Long loginId, String password) {
        try {
            Criteria crit = new Criteria(Column.getColumn("DspExportFileAuthentication", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("DspExportFileAuthentication", crit);
            if (!dObj.isEmpty()) {
                dObj.deleteRows("DspExportFileAuthentication", crit);
            }
            if (!(password == null || password.equalsIgnoreCase(""))) {//No I18N
                Row r = new Row("DspExportFileAuthentication");
                r.set("LOGIN_ID", loginId);
                r.set("PASSWORD", password);
                dObj.addRow(r);
            }
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Updates the login's default tab row if one exists, otherwise adds one.
     */
    public static void setUserDefaultTab(Long loginId, Long selectedTabModuleId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("DspDefaultModuleDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("DspDefaultModuleDetails", crit);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("DspDefaultModuleDetails");
                r.set("TAB_ID", selectedTabModuleId);
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            } else {
                WritableDataObject tabDO = new WritableDataObject();
                Row row = new Row("DspDefaultModuleDetails");
                row.set("LOGIN_ID", loginId);
                row.set("TAB_ID", selectedTabModuleId);
                tabDO.addRow(row);
                CommonUtil.getPersistence().add(tabDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while setting default tab ", e);   //NO I18N
        }

    }
    
    /**
     * Builds a password that fits the current rule by padding a fixed five-character base that
     * already holds one special character; without a rule the base is returned. Otherwise
     * numSplChar - 1 "$" are added, then "Z" until maxPassLength is reached, and the result is
     * never shortened. Example: maxPassLength 8 and numSplChar 2 give the base plus "$" (6
     * characters) plus "ZZ". Missing keys default to 5 and 1, and values must be Integer for the
     * casts.
     */
    private static String getTempPasswordBasedOnRule() {
        String password = "@Dmin";//No I18N
        JSONObject passPolicyObj = PasswordPolicyManager.getInstance().getPassRuleObj();
        if (passPolicyObj != null) {
            int maxLength = (passPolicyObj.has("maxPassLength")) ? (int) passPolicyObj.get("maxPassLength") : 5;//No I18N
            int specialChar = (passPolicyObj.has("numSplChar")) ? (int) passPolicyObj.get("numSplChar") : 1;//No I18N
            for (int index = 1; index < specialChar; index++) {
                password += "$";
            }
            if (password.length() < maxLength) {
                for (int index = password.length(); index < maxLength; index++) {
                    password += "Z";
                }
            }
        }
        return password;
    }
    
    /**
     * Exact, case-sensitive match against technicianObjectClassList; null returns false.
     */
    public static boolean isValidTechnicianObjectClass(String technicianObjectClass) {
        for(String objectClass: technicianObjectClassList) {
            if(objectClass.equals(technicianObjectClass)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Exact match against the role names cached at class load, so roles added later are rejected.
     */
    public static boolean isValidTechnicianRole(String technicianRole) {
        for(Object role: roleNameIdMap.keySet()) {
            if(((String) role).equals(technicianRole)) {
                return true;
            }
        }
        return false;
    }
}
