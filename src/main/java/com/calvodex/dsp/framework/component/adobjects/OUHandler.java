/*
 * Resolves what sits under organizational units by querying the OU, user and computer detail
 * tables. Computer lookups pair a database filter on the distinguished name with an in-memory
 * check: getOUNamesConcatString joins a DN's OU values, and a computer belongs to an OU only when
 * both joined strings are equal, ignoring case. getOUObject supplies the non-deleted OU rows of a
 * source to three of the methods. Errors are logged at SEVERE and swallowed, so callers get empty
 * or partial results, zero or null.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.fap.common.server.model.ObjectClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class OUHandler {

    private static final Logger LOGGER = Logger.getLogger(OUHandler.class.getName());

    /**
     * Runs one user query per OU row found for the given IDs and collects each matching user's
     * SID_STRING. A user matched by more than one OU is added once per OU, since nothing
     * de-duplicates.
     */
    public static ArrayList<Object> getMemberUserID(ArrayList<Object> ouArrayList) {

        ArrayList<Object> objectsList = new ArrayList<Object>();

        try{
            Criteria ou_ID_criteria = new Criteria(Column.getColumn("DspOUDetails", "OU_ID"), (ouArrayList.toArray()), 8);
            DataObject ouDetailsdataObject = CommonUtil.getPersistence().get("DspOUDetails", ou_ID_criteria);

            if(!ouDetailsdataObject.isEmpty()) {

                Iterator<Row> ouDetailsiterator = ouDetailsdataObject.getRows("DspOUDetails");
                while(ouDetailsiterator.hasNext()) {
                    Row ouDetailsrow = ouDetailsiterator.next();
                    // A null DISTINGUISHED_NAME throws here; the catch then ends the whole loop
                    // and returns what was collected so far.
                    String distinguishedNameString = ouDetailsrow.get("DISTINGUISHED_NAME").toString();

                    String tableName = "DspUserGeneralDetails";
                    Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), distinguishedNameString, 11);
                    DataObject userDetailsdataObj = CommonUtil.getPersistence().get(tableName, criteria);

                    if(!userDetailsdataObj.isEmpty()) {
                        Iterator userDetails_iterator = userDetailsdataObj.getRows(tableName);
                        while(userDetails_iterator.hasNext()) {

                            Row userDetails_row = (Row)userDetails_iterator.next();
                            objectsList.add(userDetails_row.get("SID_STRING"));
                        }
                    }
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getMemberUserID ", e);
        }
        return objectsList;
    }

    /**
     * Maps OBJECT_GUID to the computer row for computers placed directly in any of the given
     * non-deleted OUs of sourceId. The optional criteria is ANDed into every computer query. A
     * GUID met again under another OU overwrites its earlier entry.
     */
    public static HashMap<String, Row> getComputersRowListForOU(HashSet<Long> ouIdList, Long sourceId, Criteria criteria) {
        HashMap<String, Row> guidToCompRowMap = new HashMap<String, Row>();

        try{
            DataObject ouDetailsdataObject = getOUObject(ouIdList, sourceId);
            if(!ouDetailsdataObject.isEmpty()) {
                Criteria sourceIdCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceId , 0);
                Iterator<?> ouDetailsIterator = ouDetailsdataObject.getRows("DspOUDetails");
                while(ouDetailsIterator.hasNext()) {
                    Row ouDetailsrow = (Row)ouDetailsIterator.next();
                    // OUs whose DN has no OU component give null and are skipped.
                    String ouDistinguishedNameString = getOUNamesConcatString(ouDetailsrow.getString("DISTINGUISHED_NAME"));
                    if(ouDistinguishedNameString != null) {
                        // The database filter only narrows the candidates; the joined-string
                        // comparison below decides membership.
                        Criteria disNameCriteria = sourceIdCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDetailsrow.getString("DISTINGUISHED_NAME"), 21));
                        if(criteria != null){
                            disNameCriteria = disNameCriteria.and(criteria);
                        }
                        DataObject computerDetailsDataObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", disNameCriteria);
                        if(!computerDetailsDataObj.isEmpty()) {
                            Iterator<?> computerDetailsIterator = computerDetailsDataObj.getRows("DspComputerGeneralDetails");
                            while(computerDetailsIterator.hasNext()) {
                                Row compRow = (Row)computerDetailsIterator.next();
                                String compDistinguishedNameString = getOUNamesConcatString(compRow.getString("DISTINGUISHED_NAME"));
                                if(compDistinguishedNameString != null) {
                                    // For OU "OU=Sales,OU=East,DC=corp,DC=com" the joined string
                                    // is "EastSales"; computer
                                    // "CN=PC1,OU=Sales,OU=East,DC=corp,DC=com" also gives
                                    // "EastSales" and is kept, while
                                    // "CN=PC2,OU=Sub,OU=Sales,OU=East,..." gives "EastSalesSub"
                                    // and is dropped, so nested OUs are excluded.
                                    if(compDistinguishedNameString.equalsIgnoreCase(ouDistinguishedNameString)) {
                                        guidToCompRowMap.put(compRow.getString("OBJECT_GUID"), compRow);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getComputersRowListForOU ", e);
        }
        return guidToCompRowMap;
    }

    /**
     * Counts computers with the same matching as getComputersRowListForOU but without building
     * rows or keying by GUID, so a computer matched through two OUs with equal joined strings is
     * counted twice.
     */
    public static long getComputersCountForOU(HashSet<Long> ouIdList, Long sourceId, Criteria criteria) {
        long count = 0;
        try{
            DataObject ouDetailsdataObject = getOUObject(ouIdList, sourceId);
            if(!ouDetailsdataObject.isEmpty()) {
                Criteria sourceIdCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceId , 0);
                Iterator<?> ouDetailsIterator = ouDetailsdataObject.getRows("DspOUDetails");
                while(ouDetailsIterator.hasNext()) {
                    Row ouDetailsrow = (Row)ouDetailsIterator.next();
                    String ouDistinguishedNameString = getOUNamesConcatString(ouDetailsrow.getString("DISTINGUISHED_NAME"));
                    if(ouDistinguishedNameString != null) {
                        Criteria disNameCriteria = sourceIdCriteria.and(new Criteria(Column.getColumn("DspComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDetailsrow.getString("DISTINGUISHED_NAME"), 21));
                        if(criteria != null){
                            disNameCriteria = disNameCriteria.and(criteria);
                        }
                        // Only COMPUTER_ID and DISTINGUISHED_NAME are selected, since the count
                        // needs just the DN check.
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspComputerGeneralDetails"));
                        selectQuery.addSelectColumn(Column.getColumn("DspComputerGeneralDetails", "COMPUTER_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("DspComputerGeneralDetails", "DISTINGUISHED_NAME"));
                        selectQuery.setCriteria(disNameCriteria);
                        DataObject computerDetailsDataObj = CommonUtil.getPersistence().get(selectQuery);
                        if(!computerDetailsDataObj.isEmpty()) {
                            Iterator<?> computerDetailsIterator = computerDetailsDataObj.getRows("DspComputerGeneralDetails");
                            while(computerDetailsIterator.hasNext()) {
                                Row compRow = (Row)computerDetailsIterator.next();
                                String compDistinguishedNameString = getOUNamesConcatString(compRow.getString("DISTINGUISHED_NAME"));
                                if(compDistinguishedNameString != null) {
                                    if(compDistinguishedNameString.equalsIgnoreCase(ouDistinguishedNameString)) {
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getComputersCountForOU ", e);
        }
        return count;
    }

    /**
     * Finds the OU that directly holds the computer: the computer's joined OU string is compared
     * with that of every OU row of the source, and the first equal one wins. Returns null when the
     * computer is missing, its DN has no OU part, nothing matches, or an error occurs.
     */
    public static Long getOUIdForCompGUID(String compGuid, Long sourceId) {
        String compDistinguishedNameString = null;
        Criteria criteria = null;
        DataObject computerDetailsDataObj = null;
        try{
            criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), compGuid , 0);
            criteria = criteria.and((new Criteria(Column.getColumn("DspComputerGeneralDetails", "SOURCE_ID"), sourceId, 0)));
            computerDetailsDataObj = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
            String ouDistinguishedNameString = null;
            if(!computerDetailsDataObj.isEmpty()) {
                // Only the first row is used if several match the GUID and source.
                Row compRow = (Row)computerDetailsDataObj.getFirstRow("DspComputerGeneralDetails");
                compDistinguishedNameString = getOUNamesConcatString(compRow.getString("DISTINGUISHED_NAME"));
                if(compDistinguishedNameString != null) {
                    criteria = new Criteria(Column.getColumn("DspOUDetails", "SOURCE_ID"), sourceId , 0);
                    DataObject ouDetailsdataObject = CommonUtil.getPersistence().get("DspOUDetails", criteria);
                    if(!ouDetailsdataObject.isEmpty()) {
                        Iterator<?> ouDetailsIterator = ouDetailsdataObject.getRows("DspOUDetails");
                        while(ouDetailsIterator.hasNext()) {
                            Row ouDetailsrow = (Row)ouDetailsIterator.next();
                            ouDistinguishedNameString = getOUNamesConcatString(ouDetailsrow.getString("DISTINGUISHED_NAME"));
                            if(ouDistinguishedNameString != null) {
                                if(ouDistinguishedNameString.equalsIgnoreCase(compDistinguishedNameString)) {
                                    return ouDetailsrow.getLong("OU_ID");
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getOUIdForCompGUID ", e);
        }
        return null;
    }

    // Concatenates the values of all OU components of the distinguished name; null if there are none
    private static String getOUNamesConcatString(String distinguishedName) {
        StringBuilder ouNames = new StringBuilder();
        try {
            // A malformed DN throws before anything is appended, so the result is then null.
            LdapName ldapName = new LdapName(distinguishedName);
            Rdn rdn = null;
            // getRdns lists the rightmost RDN first, so values join from the root down:
            // "OU=Sales,OU=East,DC=corp" gives "EastSales".
            for (Iterator<?> iterator = ldapName.getRdns().iterator(); iterator.hasNext();) {
                rdn = (Rdn) iterator.next();
                if(rdn.getType().equalsIgnoreCase("OU")) {
                    ouNames.append((String)rdn.getValue());
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getOUNamesConcatString ", e);
        }
        return ouNames.length() > 0 ? ouNames.toString() : null;
    }

    /**
     * Returns those of oldOUIds that still exist for sourceId and are not flagged deleted; an
     * error yields an empty set.
     */
    public static HashSet<Long> getNonDeletedOUs(HashSet<Long> oldOUIds, Long sourceId) {
        HashSet<Long> newOUIds = new HashSet<Long>();
        try{
            DataObject ouDetailsdataObject = getOUObject(oldOUIds, sourceId);
            if(!ouDetailsdataObject.isEmpty()) {
                Iterator<?> ouDetailsIterator = ouDetailsdataObject.getRows("DspOUDetails");
                while(ouDetailsIterator.hasNext()) {
                    Row ouDetailsrow = (Row)ouDetailsIterator.next();
                    newOUIds.add(ouDetailsrow.getLong("OU_ID"));
                }
            }
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checkOUIdsForDelete ", e);
        }
        return newOUIds;
    }

    /**
     * Unlike the public methods, exceptions propagate, so each caller's catch handles failures.
     * The returned rows carry only OU_ID and DISTINGUISHED_NAME, which is all the callers read.
     */
    private static DataObject getOUObject(HashSet<Long> ouIdList, Long sourceId) throws DataAccessException {
        Criteria ouIDCriteria = new Criteria(Column.getColumn("DspOUDetails", "OU_ID"), ouIdList.toArray(), 8);
        ouIDCriteria = ouIDCriteria.and(new Criteria(Column.getColumn("DspOUDetails", "SOURCE_ID"), sourceId , 0));
        ouIDCriteria = ouIDCriteria.and(new Criteria(Column.getColumn("DspOUDetails", "IS_DELETED"), false , 0));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspOUDetails"));
        selectQuery.addSelectColumn(Column.getColumn("DspOUDetails", "OU_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DspOUDetails", "DISTINGUISHED_NAME"));
        selectQuery.setCriteria(ouIDCriteria);
        DataObject ouDetailsdataObject = CommonUtil.getPersistence().get(selectQuery);
        return ouDetailsdataObject;
    }



    /**
     * Lists objects of the given class whose DISTINGUISHED_NAME matches distinguishedName under
     * the query's comparison. Each map has OBJECT_GUID, then NAME for "organizationalUnit",
     * otherwise SID_STRING, with SAM_ACCOUNT_NAME added for "user".
     */
    public static ArrayList getChildObjects(String childObjectClass, String distinguishedName) {

        ArrayList objectsList = new ArrayList();
        try {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(childObjectClass);
            String tableName = objectClass.getBaseTable();
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), distinguishedName, 11);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                HashMap objectMap = new HashMap();
                objectMap.put("OBJECT_GUID", row.get("OBJECT_GUID"));
                if (childObjectClass.equalsIgnoreCase("organizationalUnit")) {
                    objectMap.put("NAME", row.get("NAME"));
                }
                else {
                    objectMap.put("SID_STRING", row.get("SID_STRING"));
                    if (childObjectClass.equalsIgnoreCase("user")) {
                        objectMap.put("SAM_ACCOUNT_NAME", row.get("SAM_ACCOUNT_NAME"));
                    }
                }
                objectsList.add(objectMap);
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getChildObjects ", e);
        }
        return objectsList;
    }
}
