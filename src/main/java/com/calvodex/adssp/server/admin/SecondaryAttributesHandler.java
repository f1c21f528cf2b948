/*
 * Keeps the per-domain lists of secondary mail and mobile attributes in the SSPSecondaryAttributes
 * table and serves them to the rest of the server. Readers query rows by domain, type and enabled
 * flag, sorted by ORDER_ID. They either return attribute names, build JSON views, or read a user's
 * values for those attributes into notification addresses. Writers replace a domain's full list,
 * reorder it, toggle, add or delete single rows. Most writers finish with
 * ReportAttributeHandler.updateADSyncObjAttrib for the domain so that report sync picks up the new
 * attribute set.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryAttributesHandler {

    private static Logger logger = Logger.getLogger(SecondaryAttributesHandler.class.getName());

    public static final String SECONDARY_ATTRIB_TABLE = "SSPSecondaryAttributes";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
    public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    public static final String ATTRIBUTE_TYPE = "ATTRIBUTE_TYPE";
    public static final String IS_ENABLED = "IS_ENABLED";
    private static final String ORDER_ID = "ORDER_ID";
    private static final String IS_PREDEFINED = "IS_PREDEFINED";
    /**
     * Attribute names that the writers mark as IS_PREDEFINED. deleteAttribute never removes such
     * rows. The three-argument setMailMobileAttributes requires every one of them to be present in
     * each submitted domain. Matching uses List.contains, so it is case-sensitive.
     */
    public static final ArrayList<String> DEFAULT_ATTRIBUTES = new ArrayList<String>(Arrays.asList("mail", "mobile", "otherMobile"));

    /**
     * Returns the names of enabled attributes in ascending ORDER_ID. The domain filter applies
     * only when domainName is non-null, and the type filter only when both are non-null. A null
     * domain therefore returns enabled names from every domain of any type. On a query error, the
     * list gathered so far is returned, which may be empty.
     */
    public static ArrayList getAttributes(String domainName, String attributeType) {
        ArrayList attributes = new ArrayList();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SECONDARY_ATTRIB_TABLE));
            Column column = Column.getColumn(SECONDARY_ATTRIB_TABLE, ORDER_ID);
            sq.addSelectColumn(Column.getColumn(SECONDARY_ATTRIB_TABLE, "*"));
            Criteria crit = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, IS_ENABLED), true, QueryConstants.EQUAL);
            if (domainName != null) {
                crit = crit.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
                if (attributeType != null) {
                    crit = crit.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_TYPE), attributeType, QueryConstants.EQUAL));
                }
            }
            sq.setCriteria(crit);
            SortColumn sortColumn = new SortColumn(column, true);
            sq.addSortColumn(sortColumn);
            DataObject obj = CommonUtil.getPersistence().get(sq);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows(SECONDARY_ATTRIB_TABLE);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    attributes.add((String) r.get(ATTRIBUTE_NAME));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the getAttributes::" + e.getMessage());
        }

        return attributes;
    }

    /**
     * Delegates with validationFilter set to true, so mail values that fail the email format check
     * are dropped.
     */
    public static Properties getNotificationAttributes(String loginName, String domainName, String attributeType) {
        return getNotificationAttributes(loginName, domainName, attributeType, true);
    }
    /**
     * Reads a user's values for the enabled attributes and adds the merged, de-duplicated address
     * lists under MAIL_IDS and MOBILE_NUMBERS. Each key is added only when its list is non-empty.
     * A null attributeType reads both types, "MAIL" or "MOBILE" reads one, and any other value
     * reads none. Values are looked up only for AD domains, so for any other domain the result is
     * empty. The returned Properties also keeps the per-attribute entries from
     * UserUtil.getObjValList.
     */
    public static Properties getNotificationAttributes(String loginName, String domainName, String attributeType, boolean validationFilter) {
        Properties notifyProps = new Properties();
        try {
            ArrayList attributes = new ArrayList();
            ArrayList mailAttributes = new ArrayList();
            ArrayList mobileAttributes = new ArrayList();
            if (attributeType == null || "MAIL".equals(attributeType)) {
                mailAttributes = getAttributes(domainName, "MAIL");
                attributes.addAll(mailAttributes);
            }
            if (attributeType == null || "MOBILE".equals(attributeType)) {
                mobileAttributes = getAttributes(domainName, "MOBILE");
                // When both types are read, a name configured as both MAIL and MOBILE would
                // otherwise be requested twice. Removing it and then re-adding the mobile names
                // keeps exactly one copy.
                if (attributeType == null) {
                    //to avoid duplication
                    attributes.removeAll(mobileAttributes);
                }
                attributes.addAll(mobileAttributes);
            }
            if (com.calvodex.adssp.server.util.CommonUtil.isADDomain(domainName)) {
                // The attribute name is used as a key in the returned Properties, and each value
                // is read below as an ArrayList of strings.
                notifyProps = UserUtil.getObjValList(loginName, DomainHandler.getConfiguredValues(domainName, 1L), attributes);
            }

            ArrayList mailIds = new ArrayList();
            ArrayList mobileNumbers = new ArrayList();
            for (int i = 0; i < mailAttributes.size(); i++) {
                String attributeKey = (String) mailAttributes.get(i);
                ArrayList attributeValue = (ArrayList) notifyProps.get(attributeKey);
                if (attributeValue != null) {
                    for (int j = 0; j < attributeValue.size(); j++) {
                        String value = (String) attributeValue.get(j);
                        if ((!mailIds.contains(value)) && (!validationFilter || StringUtil.isValidEmailID(value))) {
                            mailIds.add(value);
                        }
                    }
                }
            }
            for (int i = 0; i < mobileAttributes.size(); i++) {
                String attributeKey = (String) mobileAttributes.get(i);
                ArrayList attributeValue = (ArrayList) notifyProps.get(attributeKey);
                if (attributeValue != null) {
                    for (int j = 0; j < attributeValue.size(); j++) {
                        String value = (String) attributeValue.get(j);
                        // Mobile values get no format check; only empty strings and repeats are
                        // skipped.
                        if ((!mobileNumbers.contains(value)) && (!value.equals(""))) {
                            mobileNumbers.add(value);
                        }
                    }
                }
            }
            if (mailIds.size() > 0) {
                notifyProps.put("MAIL_IDS", mailIds);
            }
            if (mobileNumbers.size() > 0) {
                notifyProps.put("MOBILE_NUMBERS", mobileNumbers);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, ":: Exception in the getNotificationAttributes::" + e.getMessage());
        }
        return notifyProps;
    }

    /**
     * Gets the secondary mail / mobile attribute based on domain name
     */
    public static JSONObject getAttributeDetails(String domainName) {
        JSONObject mailMobAttributes = new JSONObject();
        try {
            JSONArray mails = new JSONArray();
            JSONArray mobiles = new JSONArray();
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SECONDARY_ATTRIB_TABLE));
            Column column = Column.getColumn(SECONDARY_ATTRIB_TABLE, ORDER_ID);
            sq.addSelectColumn(Column.getColumn(SECONDARY_ATTRIB_TABLE, "*"));
            // A null domain leaves the query unfiltered, so rows from all domains are merged into
            // one pair of arrays.
            sq.setCriteria((Criteria) null);
            if (domainName != null) {
                Criteria criteria = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
                sq.setCriteria(criteria);
            }
            SortColumn sortColumn = new SortColumn(column, true);
            sq.addSortColumn(sortColumn);
            DataObject obj = CommonUtil.getPersistence().get(sq);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows(SECONDARY_ATTRIB_TABLE);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String mailOrMobile = (String) r.get(ATTRIBUTE_TYPE);
                    if (mailOrMobile.equals("MAIL")) {
                        JSONObject mailAttributes = new JSONObject();
                        for (Object object : r.getColumns()) {
                            String cN = (String) object;
                            Object rowValue = r.get(cN);
                            mailAttributes.put(cN, rowValue);
                        }
                        mails.put(mailAttributes);
                    } else {
                        JSONObject mobAttributes = new JSONObject();
                        for (Object object : r.getColumns()) {
                            String cN = (String) object;
                            Object rowValue = r.get(cN);
                            mobAttributes.put(cN, rowValue);
                        }
                        mobiles.put(mobAttributes);
                    }
                }
                mailMobAttributes.put("mail", mails);
                mailMobAttributes.put("mobile", mobiles);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the getAttributeDetails::" + e.getMessage());
        }
        return mailMobAttributes;
    }

    /**
     * Returns mail / mobile attributes from secondary attribute table
     */
    public static JSONObject getAttributeDetails() {
        return getAttributeDetails(null);
    }

    /**
     * Builds {domainName: {mail: [...], mobile: [...]}} from an array of objects that each carry
     * DOMAIN_NAME. An exception stops the loop and returns the domains gathered so far.
     */
    public static JSONObject getAttributeDetailsFromDomainList(JSONArray domainList) {
        JSONObject mailAttributes = new JSONObject();
        try {
            for (int i = 0; i < domainList.length(); i++) {
                JSONObject domainProps = (JSONObject) domainList.get(i);
                String domainName = domainProps.optString(DOMAIN_NAME, null);
                JSONObject allAttributes = getAttributeDetails(domainName);
                mailAttributes.put(domainName, allAttributes);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the getAttributeDetailsFromDomainList::" + e.getMessage());
        }
        return mailAttributes;
    }

    /**
     * Same result as the JSONArray overload, but the list elements are the domain names themselves
     * and are cast to String.
     */
    public static JSONObject getAttributeDetailsFromDomainList(List domainList) {
        JSONObject mailAttributes = new JSONObject();
        try {
            for (Object domainObject : domainList) {
                String domainName = (String) domainObject;
                JSONObject allAttributes = SecondaryAttributesHandler.getAttributeDetails(domainName);
                mailAttributes.put(domainName, allAttributes);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the getAttributeDetailsFromDomainList::" + e.getMessage());
        }
        return mailAttributes;
    }

    /**
     * Replaces the stored lists of every domain in the input, shaped as {domain: {type:
     * [{ATTRIBUTE_NAME, IS_ENABLED}, ...]}}. Rows are built for all domains first, then the old
     * rows are deleted with one OR criteria over those domains, then the new rows are added. Any
     * failure is only logged.
     */
    public static void setMailMobileAttributes(JSONObject mailMobileJsonObject) {

        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Iterator it = mailMobileJsonObject.keys();
            Criteria crit = null;
            while (it.hasNext()) {
                String domainName = it.next().toString();
                JSONObject allAttribs = (JSONObject) mailMobileJsonObject.get(domainName);
                Iterator attributeTypes = allAttribs.keys();
                while (attributeTypes.hasNext()) {
                    // ORDER_ID restarts at 1 for each type and follows array position. Example:
                    // {"d1": {"mail": [{mail}, {alt}]}} gives mail as 1 and alt as 2, both with
                    // type MAIL, because the type key is uppercased.
                    Long order = 1L;
                    String attrType = attributeTypes.next().toString();
                    JSONArray attributes = (JSONArray) allAttribs.get(attrType);
                    for (int i = 0; i < attributes.length(); i++) {
                        JSONObject attrJson = attributes.getJSONObject(i);
                        String attrName = (String) attrJson.get(ATTRIBUTE_NAME);
                        Row secAttrRow = new Row(SECONDARY_ATTRIB_TABLE);
                        secAttrRow.set(ATTRIBUTE_NAME, attrName);
                        secAttrRow.set(ORDER_ID, order++);
                        secAttrRow.set(DOMAIN_NAME, domainName);
                        secAttrRow.set(IS_ENABLED, (Boolean) attrJson.get(IS_ENABLED));
                        secAttrRow.set(ATTRIBUTE_TYPE, attrType.toUpperCase());
                        if (DEFAULT_ATTRIBUTES.contains(attrName)) {
                            secAttrRow.set(IS_PREDEFINED, true);
                        } else {
                            secAttrRow.set(IS_PREDEFINED, false);
                        }
                        dataObject.addRow(secAttrRow);
                    }
                }

                // This collects a delete criteria covering every domain that is being rewritten.
                // Deleting before adding ensures the new rows replace the old ones rather than
                // sitting beside them.
                crit = crit != null ? crit.or(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL)) : new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            }
            DBUtil.delete(crit);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setMailMobileAttributes : " + e.getMessage(), e);
        }
    }

    /**
     * Validates and saves like the one-argument overload, then refreshes sync attributes for each
     * entry in changedDomains. Errors are thrown only inside the try and are logged there. Callers
     * learn of a failure through the eSTATUS message key written into status. Because the delete
     * and add run after all domains are processed, a failure in any domain leaves the table
     * untouched for all of them.
     */
    public static void setMailMobileAttributes(JSONObject mailMobileJsonObject, JSONArray changedDomains, JSONObject status) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Iterator it = mailMobileJsonObject.keys();
            Criteria crit = null;
            while (it.hasNext()) {
                // Counts DEFAULT_ATTRIBUTES names across all types of this domain. This count is
                // compared with the list size once the domain's types are processed.
                int defaultAttrCount = 0;
                String domainName = it.next().toString();
                // The caller must be allowed to operate on each domain; a single disallowed domain
                // aborts the whole save.
                if (!ADSSPRoleHandler.isOperationAllowed(domainName)) {
                    Credential userCredential = AuthUtil.getUserCredential();
                    status.put("eSTATUS", "adssp.admin.server.save_error");
                    throw new Exception("The Technician with name: " + userCredential.getLoginName() + " from the domain: " + userCredential.getDomainName() + " is trying to modify the values in the domain: " + domainName);
                }
                JSONObject allAttribs = (JSONObject) mailMobileJsonObject.get(domainName);
                Iterator attributeTypes = allAttribs.keys();
                while (attributeTypes.hasNext()) {
                    Long order = 1L;
                    String attrType = attributeTypes.next().toString();
                    JSONArray attributes = (JSONArray) allAttribs.get(attrType);
                    for (int i = 0; i < attributes.length(); i++) {
                        // Requires at least one enabled entry in every non-empty type array. An
                        // empty array skips the loop and so passes this check.
                        if (getEnabledAttributeCount(attributes) < 1) {
                            status.put("eSTATUS", "adssp.admin.server.one_attr_sel");
                            throw new ADSSPException("adssp.admin.server.one_attr_sel");
                        }
                        JSONObject attrJson = attributes.getJSONObject(i);
                        String attrName = (String) attrJson.get(ATTRIBUTE_NAME);
                        Row secAttrRow = new Row(SECONDARY_ATTRIB_TABLE);
                        secAttrRow.set(ATTRIBUTE_NAME, attrName);
                        secAttrRow.set(ORDER_ID, order++);
                        secAttrRow.set(DOMAIN_NAME, domainName);
                        secAttrRow.set(IS_ENABLED, (Boolean) attrJson.get(IS_ENABLED));
                        secAttrRow.set(ATTRIBUTE_TYPE, attrType.toUpperCase());
                        if (DEFAULT_ATTRIBUTES.contains(attrName)) {
                            defaultAttrCount++;
                            secAttrRow.set(IS_PREDEFINED, true);
                        } else {
                            secAttrRow.set(IS_PREDEFINED, false);
                        }
                        dataObject.addRow(secAttrRow);
                    }
                }
                // Example: mail under "mail" plus mobile and otherMobile under "mobile" gives 3
                // and passes. Leaving out one gives 2 and aborts. Listing a default name twice
                // counts it twice.
                if (DEFAULT_ATTRIBUTES.size() != defaultAttrCount) {
                    status.put("eSTATUS", "adssp.common.text.unexpected_error");
                    throw new Exception("Default attributes missing in attribute list");
                }
                crit = crit != null ? crit.or(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL)) : new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            }
            DBUtil.delete(crit);
            CommonUtil.getPersistence().add(dataObject);
             // The refresh runs only after the add succeeds and covers only the domains the caller
             // reports as changed, not every domain in the input.
             for (int i = 0; i < changedDomains.length(); i++) {
                String domainName = changedDomains.get(i).toString();
                logger.log(Level.INFO, "domainName" + domainName);
                ReportAttributeHandler.updateADSyncObjAttrib(domainName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setMailMobileAttributes : " + e.getMessage(), e);
        }
    }

    /**
     * Counts entries whose IS_ENABLED reads as true through JSONObject.getBoolean. That method
     * accepts a Boolean or the strings "true"/"false" in any case.
     */
    private static int getEnabledAttributeCount(JSONArray attributes) {
        int enabledCount = 0;
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attrJson = attributes.getJSONObject(i);
            String attrName = (String) attrJson.get(ATTRIBUTE_NAME);
            enabledCount += (attrJson.get(IS_ENABLED) != null && attrJson.getBoolean(IS_ENABLED)) ? 1 : 0;
        }
        return enabledCount;
    }

    /**
     * Rewrites ORDER_ID so it follows the position of each ATTRIBUTE_ID in json, starting at 1.
     * All changes are sent in one update. Example: [{ATTRIBUTE_ID:7}, {ATTRIBUTE_ID:3}] sets row 7
     * to 1 and row 3 to 2. Ids not found in this domain are skipped, and rows missing from json
     * keep their old ORDER_ID.
     */
    public static void setAttributeOrder(JSONArray json, String domainName) throws Exception {
        try {

            DataObject dataObject = CommonUtil.getPersistence().get(SECONDARY_ATTRIB_TABLE, new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = (JSONObject) json.get(i);
                // optLong yields 0 when ATTRIBUTE_ID is absent or not numeric.
                Long uniqueId = jsonObject.optLong(ATTRIBUTE_ID);
                Criteria criteria = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), uniqueId, QueryConstants.EQUAL);
                Row row = dataObject.getRow(SECONDARY_ATTRIB_TABLE, criteria);
                if (row != null) {
                    row.set(ORDER_ID, Long.valueOf(i + 1));
                    dataObject.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {

            logger.log(Level.SEVERE, ":: Exception in the setAttributeOrder::" + e.getMessage());
            // Only the message is carried into the new Exception; the original stack trace is
            // logged nowhere.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Sets IS_ENABLED on one row selected by both id and domain, then refreshes the domain's sync
     * attributes. A non-numeric attrId fails in parseLong and surfaces as a plain Exception.
     */
    public static void toggleAttributeStatus(String attrId, Boolean isEnabled, String domainName, String type) throws Exception {
        try {
            Long id = Long.parseLong(attrId);
            // Disabling needs at least two enabled rows of this type, so one always stays enabled.
            // If the count query fails it returns 0, and disabling is refused. Enabling is never
            // checked.
            if (!isEnabled && getEnabledAttributeCount(domainName, type) < 2) {
                throw new ADSSPException("adssp.admin.server.one_attr_sel");
            }
            Criteria criteria = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), id, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(SECONDARY_ATTRIB_TABLE, criteria);
            Row r = dataObject.getRow(SECONDARY_ATTRIB_TABLE);
            r.set(IS_ENABLED, isEnabled);
            dataObject.updateRow(r);
            CommonUtil.getPersistence().update(dataObject);
            ReportAttributeHandler.updateADSyncObjAttrib(domainName);            
        } catch (ADSSPException e) {
            logger.log(Level.SEVERE, ":: Exception in the setAttributeOrder::" + e.getMessage());
            // The ADSSPException is rethrown as its own type so callers can still tell it apart
            // and read its message key.
            throw new ADSSPException(e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the setAttributeOrder::" + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Removes the row only when id, domain and IS_PREDEFINED false all match. A predefined row, or
     * an id from another domain, deletes nothing. The sync refresh runs either way.
     */
    public static void deleteAttribute(Long id, String domainName) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), id, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, IS_PREDEFINED), false, QueryConstants.EQUAL));
            DBUtil.delete(criteria);
            ReportAttributeHandler.updateADSyncObjAttrib(domainName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deleteAttribute : " + e.getMessage(), e);
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Appends a new enabled, non-predefined attribute after the highest ORDER_ID of its type in
     * the domain. The name must not already exist in that type, compared case-insensitively and
     * including disabled rows. When the name is a duplicate, nothing is written and no error is
     * reported. Any type other than "MAIL" is checked against the "mobile" list, but it is stored
     * with attrib_type exactly as passed.
     */
    public static void addAttribute(String domainName, String attrib_type, String attrib_name) {
        try {
            JSONObject json = SecondaryAttributesHandler.getAttributeDetails(domainName);
            Boolean unique = true;
            Long Order;
            if ("MAIL".equals(attrib_type)) {
                JSONArray secondaryMailAttribute = (JSONArray) json.get("mail");
                ArrayList Ordered = new ArrayList();
                for (int i = 0; i < secondaryMailAttribute.length(); i++) {
                    JSONObject allMails = (JSONObject) secondaryMailAttribute.get(i);
                    Ordered.add(allMails.get(ORDER_ID));
                    if (attrib_name.equalsIgnoreCase((String) allMails.get(ATTRIBUTE_NAME))) {
                        unique = false;
                    }
                }
                // Sorting and taking the last value gives the maximum. Example: existing orders
                // [4, 1, 2] give 5, and an empty list gives 0 + 1 = 1.
                Collections.sort(Ordered);
                if(Ordered.size()!=0){
                    Order= (Long) Ordered.get(Ordered.size() - 1);
                }
                else{
                    Order =0L;
                }
                Order++;
            } else {
                JSONArray secondaryMobAttribute = (JSONArray) json.get("mobile");
                ArrayList OrderedMob = new ArrayList();
                for (int i = 0; i < secondaryMobAttribute.length(); i++) {
                    JSONObject allMobiles = (JSONObject) secondaryMobAttribute.get(i);
                    OrderedMob.add(allMobiles.get(ORDER_ID));
                    if (attrib_name.equalsIgnoreCase((String) allMobiles.get(ATTRIBUTE_NAME))) {
                        unique = false;
                    }
                }
                Collections.sort(OrderedMob);
                if(OrderedMob.size()!=0){
                    Order= (Long) OrderedMob.get(OrderedMob.size() - 1);
                }
                else
                {
                Order =0L;
                }
                Order++;
            }
            if (unique) {
                DataObject obj = CommonUtil.getPersistence().constructDataObject();
                Row r = new Row(SECONDARY_ATTRIB_TABLE);
                r.set(ATTRIBUTE_NAME, attrib_name);
                r.set(ORDER_ID, Order);
                r.set(DOMAIN_NAME, domainName);
                r.set(IS_ENABLED, true);
                r.set(IS_PREDEFINED, false);
                r.set(ATTRIBUTE_TYPE, attrib_type);
                obj.addRow(r);
                CommonUtil.getPersistence().add(obj);
                ReportAttributeHandler.updateADSyncObjAttrib(domainName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the addAttribute::" + e.getMessage());
        }
    }

    /**
     * Returns true only if some other enabled row of the same domain and type exists, so changing
     * attributeId would still leave one enabled. Returns false when there is none or when the
     * query fails.
     */
    public static boolean isAttributeAllowedToModify(String domainName, String attributeType, Long attributeId) {
        try {
            Criteria c = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), attributeId, QueryConstants.NOT_EQUAL);
            Criteria crit = c.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
            Criteria criteria = crit.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_TYPE), attributeType, QueryConstants.EQUAL));
            c = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, IS_ENABLED), true, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(SECONDARY_ATTRIB_TABLE, c);
            if (dataObject.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the isAttributeAllowedToModify::" + e.getMessage());
        }
        return false;
    }
    
    /**
     * Looks up the DOMAIN_NAME stored on the row with the given ATTRIBUTE_ID, through
     * DBUtil.getColumnValue.
     */
    public static String getDomainName(Long id)
    {
      Criteria cr = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), id, QueryConstants.EQUAL);
      return (String)DBUtil.getColumnValue(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME, cr);
    }

    /**
     * Counts the enabled rows of one type in a domain. Any error makes it return 0, which callers
     * cannot tell apart from a real zero.
     */
    public static int getEnabledAttributeCount(String domainName, String type) {
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(SECONDARY_ATTRIB_TABLE));
            Criteria criteria = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_TYPE), type, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, IS_ENABLED), true, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            return DBUtil.getCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in the getEnabledAttributeCount::" + e.getMessage());
        }
        return 0;
    }
}
