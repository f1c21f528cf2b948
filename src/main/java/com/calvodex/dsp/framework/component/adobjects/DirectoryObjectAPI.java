/*
 * Looks up directory objects such as users, groups, computers and shares in the database, and
 * lists and counts them for reports. The single shared instance loads the object class definitions
 * once, and every lookup starts by mapping a class name to its base table. Single-row lookups
 * query that table first. If nothing is found, several of them ask ObjectUpdateUtil or
 * UserObjectUtil to fetch the object from the directory and then query again. The listing and
 * count methods build SQL from custom view templates, filling placeholders through
 * replaceSearchPattern and DirectoryObjectProperties, and may first run a report task chosen by
 * reflection. Most methods catch their own exceptions, print them, and return null, an empty
 * collection or zero.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.reports.FAPCustomViewAPI;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fap.common.server.model.ObjectClass;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryObjectAPI {

  /**
   * The one shared instance, built on the first call to getInstance and kept for the life of the
   * class.
   */
  private static DirectoryObjectAPI api = null;
  /**
   * Object class definitions keyed by lowercased class name, so lookups ignore case. Only the
   * constructor fills this table.
   */
  private Hashtable<String, ObjectClass> objectClasses = null;
  private static Logger reportLogger = Logger.getLogger("ReportLogger"); //No I18n
  /**
   * Fetched once when the class loads and shared by every query in this class.
   */
  private static Persistence persistence = CommonUtil.getPersistence();

  /**
   * The outer null check skips locking once the instance exists. The inner check, made under the
   * class lock, stops two threads that both saw null from each building an instance.
   */
  public static DirectoryObjectAPI getInstance() {
    if (api == null) {
      synchronized (DirectoryObjectAPI.class) {
        if (api == null) {
          api = new DirectoryObjectAPI();
        }
      }
    }
    return api;
  }

  /**
   * If loading fails, the exception is printed and the table keeps whatever rows were added before
   * the failure. getObjectClass then returns null for any class that was not loaded.
   */
  private DirectoryObjectAPI() {
    try {
      objectClasses = new Hashtable<String, ObjectClass>();
      ArrayList<String> tablesList = new ArrayList<String>();
      tablesList.add("DspObjects"); //No I18n
      // Every ObjectClass built below receives this same DataObject, so each class reads its own
      // details from one shared fetch.
      DataObject obj = persistence.get(tablesList, new Criteria(Column.getColumn("DspObjects", "OBJECT_CLASS"), "", 1)); //No I18n
      Iterator iterator = obj.getRows("DspObjects"); //No I18n
      while (iterator.hasNext()) {
        Row row = (Row) iterator.next();
        String objectClass = (String) row.get("OBJECT_CLASS"); //No I18n
        // For example, a row with OBJECT_CLASS "organizationalUnit" is stored under
        // "organizationalunit". When two rows share a name in any case, the later row replaces the
        // earlier one.
        objectClasses.put(objectClass.toLowerCase(), new ObjectClass(objectClass, obj));
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null for an unknown class, which is why callers check the result. A null name throws
   * NullPointerException from toLowerCase.
   */
  public ObjectClass getObjectClass(String objClass) {
    return objectClasses.get(objClass.toLowerCase());
  }

  /**
   * Shares are matched on their LOCATION column and every other class on OBJECT_GUID. Returns null
   * when the class is unknown, no row exists, or any step throws.
   */
  public Row getObjectRow(Long sourceID, String guid, String objClassName) {
    Row r = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit;
        if (objClassName.equalsIgnoreCase("share")) {
          crit = new Criteria(Column.getColumn(tableName, "LOCATION"), guid, 0, false); //No I18n
        }
        else {
          crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 0, false); //No I18n
        }

        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        // The directory is fetched only when a source is given. The query is then run again
        // because the update writes to the table and the first DataObject would not see the new
        // row.
        if (dataObj.isEmpty() && sourceID != null) {
          ObjectUpdateUtil.updateObjectFromGUID(sourceID, guid, object, null, false);
          dataObj = persistence.get(tableName, crit);
        }
        if (!dataObj.isEmpty()) {
          r = dataObj.getRow(tableName);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Reads the VERSION column of the row found by getComputerObjectRow, which may itself refresh
   * the object. The result is logged even when it is null.
   */
  public String getObjectOsVersion(Long domainId, String guid, String name, String objClassName) {

    Row row = null;
    String osVersion = null;
    try {
      row = getComputerObjectRow(objClassName, guid, name, domainId);
      if (row != null) {
        osVersion = (String) row.get("VERSION");
      }
      reportLogger.log(Level.INFO, "Os Version for [{0}]:[{1}]", new Object[]{name, osVersion});

    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return osVersion;
  }

  /**
   * A non-empty guid matches on OBJECT_GUID alone. Otherwise the name is tried against both NAME
   * and DNS_NAME. For example, guid "" with name "pc1" and domainId 3 gives (NAME matches pc1 OR
   * DNS_NAME matches pc1) AND DOMAIN_ID matches 3. Without domainId, the domain condition is
   * dropped.
   */
  public Row getComputerObjectRow(String objClassName, String guid, String name, Long domainId) {

    Row row = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit;
        if ((guid != null) && (!guid.equals(""))) {
          crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 0, false); //No I18n
        }
        else {
          crit = new Criteria(Column.getColumn(tableName, "NAME"), name, 0, false);
          Criteria crit2 = new Criteria(Column.getColumn(tableName, "DNS_NAME"), name, 0, false);
          crit = crit.or(crit2);
          if (domainId != null) {
            Criteria domainCrit = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0, false);
            crit = crit.and(domainCrit);
          }
        }

        DataObject dataObj = persistence.get(tableName, crit); //No I18n

        String osVersion = null;
        if (!dataObj.isEmpty()) {
          row = dataObj.getRow(tableName);
          if (row.get("VERSION") != null) {
            osVersion = row.get("VERSION").toString();
          }
        }
        //Object is not present in DSP DB or osVersion is not present in DSP DB
        if ((dataObj.isEmpty() || osVersion == null || osVersion.equals("")) && (domainId != null)) {
          if ((guid != null) && (!guid.equals(""))) {
            ObjectUpdateUtil.updateObjectFromGUID(domainId, guid, object, null, true);
          }
          else {
            ObjectUpdateUtil.updateComputerFromName(domainId, name, true);
          }
          dataObj = persistence.get(tableName, crit); //No I18n
        }
        // Assigned from whichever DataObject is current, so a row that still lacks VERSION is
        // returned as it is.
        row = dataObj.getRow(tableName);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return row;
  }

  /**
   * Matches guid against the column the caller names, plus the DOMAIN_NAME column compared with
   * domainId. When nothing is found, the directory fetch is chosen by that column: GUID, SID,
   * account or logon name for users only, and name for computers only. Any other column skips the
   * fetch.
   */
  public Row getObjectRow(Long domainId, String guid, String queryColumnName, String objClassName, String dcName) {
    Row r = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit = new Criteria(Column.getColumn(tableName, queryColumnName), guid, 0);
        String domainNameColumn = "DOMAIN_NAME";
        crit = crit.and(new Criteria(Column.getColumn(tableName, domainNameColumn), domainId, 0));

        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        if (dataObj.isEmpty()) {
          if (queryColumnName.equalsIgnoreCase("OBJECT_GUID")) {
            ObjectUpdateUtil.updateObjectFromGUID(domainId, guid, object, dcName, false);
          }
          else if (queryColumnName.equalsIgnoreCase("SID_STRING")) {

            reportLogger.log(Level.INFO, "For domainName [{0}], getting [{1}] with sid [{2}].", new Object[]{domainId, objClassName, guid});
            ObjectUpdateUtil.updateObjectFromSID(domainId, guid, objClassName);
          }
          else if ((queryColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") || queryColumnName.equalsIgnoreCase("LOGON_NAME")) && objClassName.equalsIgnoreCase("user")) {
            String ldapStr = "sAMAccountName";
            boolean checkForObject = true;
            if (queryColumnName.equalsIgnoreCase("LOGON_NAME")) {
              ldapStr = "userPrincipalName";
              if (!guid.split("@")[1].equalsIgnoreCase(DomainDetailsAPI.getDomainDNSName(domainId))) {
                checkForObject = false;
              }
            }
            if (checkForObject) {
              reportLogger.log(Level.INFO, "For domainName [{0}], getting [{1}] with samaccoutname [{2}] ", new Object[]{domainId, objClassName, guid});
              UserObjectUtil.updateUserFromAccountName(domainId, guid, dcName, ldapStr);
            }
            else {
              reportLogger.log(Level.INFO, "For domainName [{0}], [{1}] [{2}] may be from another trusted domain, skipping LDAP Query ", new Object[]{domainId, objClassName, guid});
            }
          }
          else if (queryColumnName.equalsIgnoreCase("NAME") && objClassName.equalsIgnoreCase("computer")) {
            ObjectUpdateUtil.updateComputerFromName(domainId, guid, false);
          }
        }
        // Runs whether or not a fetch happened, so the result reflects any row the fetch wrote.
        dataObj = persistence.get(tableName, crit); //No I18n
        if (!dataObj.isEmpty()) {
          r = dataObj.getRow(tableName);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Like the overload above, but scoped by SOURCE_ID and without the GUID or logon-name cases.
   * Unlike the other overloads, it takes the row without checking for emptiness first.
   */
  public Row getObjectRow(Long sourceID, String guid, String queryColumnName, String objClassName) {
    Row r = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit = new Criteria(Column.getColumn(tableName, queryColumnName), guid, 0);
        crit = crit.and(new Criteria(Column.getColumn(tableName, "SOURCE_ID"), sourceID, 0));

        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        if (dataObj.isEmpty()) {
          if (queryColumnName.equalsIgnoreCase("SID_STRING")) {
            reportLogger.log(Level.INFO, "For Source [{0}], getting [{1}] with sid [{2}].", new Object[]{sourceID, objClassName, guid});
            ObjectUpdateUtil.updateObjectFromSID(sourceID, guid, objClassName);
          }
          else if (queryColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") && objClassName.equalsIgnoreCase("user")) {
            reportLogger.log(Level.INFO, "For Source [{0}], getting [{1}] with samaccoutname [{2}] ", new Object[]{sourceID, objClassName, guid});
            UserObjectUtil.updateUserFromAccountName(sourceID, guid, null, "sAMAccountName");
          }
          else if (queryColumnName.equalsIgnoreCase("NAME") && objClassName.equalsIgnoreCase("computer")) {
            ObjectUpdateUtil.updateComputerFromName(sourceID, guid, false);
          }
        }
        dataObj = persistence.get(tableName, crit); //No I18n
        r = dataObj.getRow(tableName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Reads only the database and never fetches from the directory. domainId plays no part in the
   * criteria. A SID lookup for foreignSecurityPrincipal goes to DspWellKnownSIDDetails instead of
   * the class's base table.
   */
  public Row getObjectRowFromDB(Long domainId, String guid, String queryColumnName, String objClassName) throws Exception {
    Row r = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object == null) {
        return r;
      }
      String tableName = object.getBaseTable();
      if (objClassName.equalsIgnoreCase("foreignSecurityPrincipal") && queryColumnName.equalsIgnoreCase("SID_STRING")) {  //No I18N
        tableName = "DspWellKnownSIDDetails"; //No I18N
      }
      Criteria crit = new Criteria(Column.getColumn(tableName, queryColumnName), guid, 0);
      DataObject dataObj = persistence.get(tableName, crit); //No I18n
      if (!dataObj.isEmpty()) {
        r = dataObj.getRow(tableName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Unlike getObjectRow, this runs the directory fetch for the SID, user account name or computer
   * name before querying, whether or not the row already exists. Other column and class pairs just
   * query.
   */
  public Row getObjectRowFromAD(Long sourceID, String guid, String queryColumnName, String objClassName) throws Exception {
    Row r = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();

        Criteria crit = new Criteria(Column.getColumn(tableName, queryColumnName), guid, 0);

        crit = crit.and(new Criteria(Column.getColumn(tableName, "SOURCE_ID"), sourceID, 0));

        if (queryColumnName.equalsIgnoreCase("SID_STRING")) {
          reportLogger.log(Level.INFO, "-->For domainNameAD [{0}], getting [{1}] with sid [{2}].", new Object[]{sourceID, objClassName, guid});
          ObjectUpdateUtil.updateObjectFromSID(sourceID, guid, objClassName);
        }
        else if (queryColumnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") && objClassName.equalsIgnoreCase("user")) {
          reportLogger.log(Level.INFO, "-->For domainNameAD [{0}], getting [{1}] with samaccoutname [{2}] ", new Object[]{sourceID, objClassName, guid});
          UserObjectUtil.updateUserFromAccountName(sourceID, guid, null, "SAM_ACCOUNT_NAME");
        }
        else if (queryColumnName.equalsIgnoreCase("NAME") && objClassName.equalsIgnoreCase("computer")) {
          ObjectUpdateUtil.updateComputerFromName(sourceID, guid, false);
        }
        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        r = dataObj.getRow(tableName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  //Get column name from ldap attribute
  public String getColumnName(String objClassName, String ldapName) {
    String columnName = null;
    try {
      ObjectClass objClass = getObjectClass(objClassName);
      if (objClass != null) {
        Criteria crit = new Criteria(Column.getColumn("DspAttributeDetails", "ATTRIB_LDAP_NAME"), ldapName, 0);
        crit = crit.and(new Criteria(Column.getColumn("DspAttributeDetails", "ATTRIB_ID"), objClass.getStartRange(), 4));
        crit = crit.and(new Criteria(Column.getColumn("DspAttributeDetails", "ATTRIB_ID"), objClass.getEndRange(), 6));
        DataObject dataObj = persistence.get("DspAttributeDetails", crit); //No I18n
        if (!dataObj.isEmpty()) {
          Row r = dataObj.getRow("DspAttributeDetails"); //No I18n
          columnName = (String) r.get("ATTRIB_COLUMN_NAME"); //No I18n
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return columnName;
  }

  //Get child objects for any report
  public ArrayList<?> getChildObjects(Long domainId, String objectClass, String childObjectClass, String guid) {
    ArrayList<?> objectsList = new ArrayList();
    try {
      if (objectClass.equalsIgnoreCase("organizationalUnit")) {
        Row objectRow = getObjectRow(domainId, guid, "organizationalUnit");
        if (objectRow != null) {
          String distinguishedName = (String) objectRow.get("DISTINGUISHED_NAME"); //No I18n
          objectsList = OUHandler.getChildObjects(childObjectClass, distinguishedName);
        }
      }
      else if (objectClass.equalsIgnoreCase("group")) {
        objectsList = GroupHandler.getChildObjects(domainId, childObjectClass, guid);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return objectsList;
  }

  //Get objects count for all reports
  public int getDomainObjectsCount(Long domainId, String objectClass, String searchPattern, Long cvId) {
    int count;
    count = getObjectsCount(domainId, null, objectClass, searchPattern, cvId);
    return count;
  }

  //Get objects count for all reports
  public int getObjectsCount(Long domainId, Long serverId, String objectClass, String searchPattern, Long loginId, ArrayList<?> ouList) {
    RelationalAPI relationalAPI = null;
    Connection connection = null;
    DataSet dataSet = null;
    Integer ret = 0;
    try {
      ObjectClass objClass = getObjectClass(objectClass);
      Integer reportId = objClass.getReportId();
      loginId = 1L;
      ObjectUpdateHandler.getRecentlyGeneratedReports(reportId, loginId);

      String tableName = objClass.getBaseTable();
      Column column = Column.getColumn(tableName, "NAME");
      Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 2);
      if (searchPattern != null) {
        criteria = criteria.and(new Criteria(column, searchPattern, 2, false));
      }
      Criteria ouCrit = null;
      if ((ouList != null) && !(ouList.isEmpty())) {
        // Conditions for the OU entries are ORed together, then ANDed with the domain condition.
        // For example, DNs A and B give domain AND (DN condition A OR DN condition B). Each entry
        // must be a String or the cast throws.
        for (int i = 0; i < ouList.size(); i++) {
          String ouDN = (String) ouList.get(i);
          Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
          if (ouCrit == null) {
            ouCrit = crite;
          }
          else {
            ouCrit = ouCrit.or(crite);
          }
        }
        criteria = criteria.and(ouCrit);
      }
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      if (criteria != null) {
        sq.setCriteria(criteria);
      }
      sq.addSortColumn(new SortColumn(tableName, "NAME", true));
      Column countColumn = Column.getColumn(null, "*");
      sq.addSelectColumn(countColumn.count());
      relationalAPI = RelationalAPI.getInstance();
      connection = relationalAPI.getConnection();
      dataSet = relationalAPI.executeQuery(sq, connection);
      while (dataSet.next()) {
        // Keeps the first column of the last row read, which is the count produced by the query.
        ret = (Integer) dataSet.getValue(1);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (dataSet != null) {
          dataSet.close();
        }
      }
      catch (Exception se) {
        se.printStackTrace();
      }
      try {
        if (connection != null) {
          connection.close();
        }
      }
      catch (SQLException se) {
        se.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * To run object update for sourceIds for the given report id
   */
  public static void runObjectUpdate(ArrayList<Object> sourceIds, Integer reportId) {
    try {
      DataObject obj = ObjectUpdateHandler.getReportDetails(reportId);
      Row r = obj.getFirstRow("DspObjectReports");
      String className = (String) r.get("CLASS_NAME"); //No I18n
      Class<?> classToInvoke = Class.forName(className.trim());
      ObjectUpdateTask listener = (ObjectUpdateTask) classToInvoke.newInstance();
      listener.init(r);
      listener.executeTask(sourceIds, null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Not wrapped in a try, so an unknown class throws NullPointerException to the caller. Reads all
   * rows starting from startIndex through getObjectProps, with no OU filter.
   */
  public DataObject getObjects(Long domainId, String objectClass, String searchPattern, int startIndex, int numOfObjects, Criteria c) {
    ObjectClass objClass = getObjectClass(objectClass);
    Integer reportId = objClass.getReportId();
    Long loginId = 1L;
    ObjectUpdateHandler.getRecentlyGeneratedReports(reportId, loginId);

    return getObjectProps(domainId, objectClass, searchPattern, startIndex, numOfObjects, c, loginId, null);
  }

  /**
   * Builds the query: DOMAIN_ID match, optional NAME pattern, optional caller criteria, and
   * optional OU distinguished-name conditions ORed together. Results are sorted by NAME. Returns
   * null if anything throws.
   */
  public DataObject getObjectProps(Long domainId, String objectClass, String searchPattern, int startIndex, int numOfObjects, Criteria c, Long loginId, ArrayList<?> ouList) {
    DataObject dataObj = null;
    try {
      ObjectClass objClass = getObjectClass(objectClass);
      String tableName = objClass.getBaseTable();

      Column column = Column.getColumn(tableName, "NAME");
      Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0);
      if (searchPattern != null) {
        criteria = criteria.and(new Criteria(column, searchPattern, 2, false));
      }
      if (c != null) {
        criteria = criteria.and(c);
      }
      Criteria ouCrit = null;
      if ((ouList != null) && !(ouList.isEmpty())) {
        for (int i = 0; i < ouList.size(); i++) {
          String ouDN = (String) ouList.get(i);
          Criteria crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN, 11);
          if (ouCrit == null) {
            ouCrit = crite;
          }
          else {
            ouCrit = ouCrit.or(crite);
          }
        }
        criteria = criteria.and(ouCrit);
      }
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      if (criteria != null) {
        sq.setCriteria(criteria);
      }
      sq.addSortColumn(new SortColumn(tableName, "NAME", true));
      // A startIndex of -1 means no range, so every matching row is returned.
      if (startIndex != -1) {
        sq.setRange(new Range(startIndex, numOfObjects));
      }
      sq.addSelectColumn(Column.getColumn(tableName, "*"));
      sq.addSelectColumn(column);
      dataObj = persistence.get(sq);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return dataObj;
  }

  //Get objects for display page of all reports
  public ArrayList<HashMap<String, Object>> getObjects(Object sourceId, Long serverId, String objectClass, String searchPattern, int startIndex, int numOfObjects, Long cvId, Long count) {
    // A null count throws NullPointerException at longValue, since this call is outside any try.
    return getObjects(sourceId, serverId, objectClass, searchPattern, startIndex, numOfObjects, cvId, count.longValue(), false);

  }

  //Get objects for display page of all reports by pagenos
  public ArrayList<HashMap<String, Object>> getObjects(Object sourceId, Long serverId, String objectClass, String searchPattern, int startIndex, int numOfObjects, Long cvId, Long count, Boolean showDeleted) {
    DirectoryObjectProperties objProps = new DirectoryObjectProperties();
    objProps.setSourceID(sourceId);
    objProps.setServerID(serverId);
    objProps.setObjectClass(objectClass);
    objProps.setSearchPattern(searchPattern);
    objProps.setStartIndex(startIndex);
    objProps.setNumOfObjects(numOfObjects);
    objProps.setCvId(cvId);
    objProps.setCount(count);
    objProps.setShowDeleted(showDeleted);
    return getObjects(objProps);

  }

  /**
   * Main listing path: normalises the source ids, may refresh objects, builds SQL from the custom
   * view, and turns each result row into a map. If the query fails midway, the rows read so far
   * are still returned, because the list is returned after the catch.
   */
  public ArrayList<HashMap<String, Object>> getObjects(DirectoryObjectProperties objProps) {
    RelationalAPI relationalAPI = null;
    Long cvId = objProps.getCvId();
    String objectClass = objProps.getObjectClass();
    Connection connection = null;
    ResultSet resultSet = null;
    Statement statement = null;
    ArrayList<HashMap<String, Object>> rowsList = new ArrayList<HashMap<String, Object>>();
    String columnName = "NAME";
    String canonicalName = "CANONICAL_NAME";
    String samAccountName = "SAM_ACCOUNT_NAME";
    String objectGuid = "OBJECT_GUID";
    // For example, "user" gives USER_ID. The check below is case-sensitive, so only the exact
    // spelling "organizationalunit" maps to OU_ID.
    String uniqueID = objectClass.toUpperCase() + "_ID";
    if (objectClass.equals("organizationalunit")) {
      uniqueID = "OU_ID";
    }

    try {
      // View 897 reads its name from LOCATION, its canonical name from LOCAL_PATH, and its GUID
      // from LOCATION as well. A null cvId throws here, and the method then returns an empty list.
      if (cvId.equals(897l)) {
        columnName = "LOCATION"; //No I18n
        canonicalName = "LOCAL_PATH"; //No I18n
        objectGuid = columnName;
      }

      ArrayList<Object> sourceIds = new ArrayList<Object>();
      // A Long source becomes a one-element list and an ArrayList is used as is. Any other type
      // leaves the list empty. The result is stored back on objProps for the query builders.
      if (objProps.getSourceID() instanceof Long) {
        sourceIds.add(objProps.getSourceID());
      }
      else if (objProps.getSourceID() instanceof ArrayList) {
        sourceIds = (ArrayList<Object>) objProps.getSourceID();
      }
      objProps.setSourceIds(sourceIds);

      CommonUtil.getDBServerName();

      ObjectClass objClass = getObjectClass(objectClass);
      Integer reportId = objClass.getReportId();
      Long loginId = 1L;

      Long ret = ObjectUpdateHandler.getRecentlyGeneratedReports(reportId, loginId);
      // The update task runs only when no recent report is found and the view is neither 897 nor
      // 5.
      if ((ret == null) && !cvId.equals(897l) && (!cvId.equals(5l))) {
        runObjectUpdate(sourceIds, reportId);
      }

      String sqlQuery = getSQLQuery(objProps);
      reportLogger.log(Level.INFO, "  the outcome is    Queryt ----> " + sqlQuery);

      relationalAPI = RelationalAPI.getInstance();
      connection = relationalAPI.getConnection();
      statement = connection.createStatement();
      resultSet = QueryUtil.executeQuery("AD object- Select query", statement, sqlQuery); //No I18N

      int index = 0;

      while (resultSet.next()) {
        HashMap<String, Object> valueMap = new HashMap<String, Object>();
        // View 5 rows carry only name, SID and UNIQUE_ID. Other views also carry canonical name,
        // deletion flag and GUID, plus the operating system when a machine type is set and the
        // account name for users.
        if (cvId.equals(5l)) {
          valueMap.put("NAME", resultSet.getString(columnName)); //No I18N
          valueMap.put("SID_STRING", resultSet.getString("SID_STRING")); //No I18N
          valueMap.put("UNIQUE_ID", resultSet.getInt("UNIQUE_ID")); //No I18N
        }
        else {
          valueMap.put("NAME", resultSet.getString(columnName)); //No I18N
          valueMap.put("CANONICAL_NAME", resultSet.getString(canonicalName));//No I18N
          valueMap.put("IS_DELETED", resultSet.getBoolean("IS_DELETED"));    //No I18N
          if (objProps.getMachineType() != null) {
            valueMap.put("OPERATING_SYSTEM", resultSet.getString("OPERATING_SYSTEM"));    //No I18N
          }

          if (objectClass.equalsIgnoreCase("user")) {
            valueMap.put("SAM_ACCOUNT_NAME", resultSet.getString(samAccountName));    //No I18N
          }

          valueMap.put("OBJECT_GUID", resultSet.getString(objectGuid));
          valueMap.put(uniqueID, resultSet.getInt(uniqueID));

        }
        // Numbers rows from 0 in result order.
        valueMap.put("index", index++);    //No I18N
        rowsList.add(valueMap);

      }

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }

      try {
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
    }

    return rowsList;
  }

  // To get the query to be executed for the specific custom view ID

  public static String getSQLQuery(DirectoryObjectProperties objProps) {
    DataObject cvDO = null;
    String sqlQuery = "";

    try {
      Long cvId = objProps.getCvId();
      String searchPattern = objProps.getSearchPattern();
      cvDO = FAPCustomViewAPI.getInstance().getCustomViewDO(cvId);
      if ((cvDO != null) && (cvDO.size("DSPSQLQuery") > 0)) {
        Row row = cvDO.getRow("DSPSQLQuery");  //No I18N
        sqlQuery = row.get("SQL_STRING").toString(); //No I18N

        if (cvDO.size("DSPUnionQuery") > 0) {
          row = cvDO.getRow("DSPUnionQuery"); //No I18N
          String unionQuery = row.get("UNION_QUERY").toString(); //No I18N

          unionQuery = DirectoryObjectAPI.replaceSearchPattern(unionQuery, searchPattern, cvId);
          unionQuery = objProps.replaceServerDomainCriteria(unionQuery);

          // The deletion and OS placeholders are replaced only when present in the template.
          if ((unionQuery != null) && unionQuery.contains("${isdeleted}")) {
            unionQuery = objProps.replaceIsDeleted(unionQuery);
          }

          if ((unionQuery != null) && unionQuery.contains("${OS_CRITERIA}")) {
            unionQuery = objProps.replaceOSCriteria(unionQuery);
          }

          sqlQuery = objProps.replaceUnionQuery(sqlQuery, unionQuery);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return sqlQuery;
  }

  public int getObjectsCount(Object sourceID, Long serverID, String objectClass, String searchPattern, Long cvId) {
    // No server id is passed on, and deleted objects are not requested.
    return (getObjectsCount(sourceID, null, objectClass, searchPattern, cvId, false));
  }

  public int getObjectsCount(Object sourceID, Long serverID, String objectClass, String searchPattern, Long cvId, boolean showDeleted) {
    DirectoryObjectProperties objProps = new DirectoryObjectProperties();
    objProps.setSourceID(sourceID);
    objProps.setServerID(serverID);
    objProps.setObjectClass(objectClass);
    objProps.setSearchPattern(searchPattern);
    objProps.setCvId(cvId);
    objProps.setShowDeleted(showDeleted);
    return (getObjectsCount(objProps));
  }

  /**
   * Follows the same steps as the listing method, with the same source normalisation and the same
   * refresh condition, but runs the view's count query. The count is the first column of the last
   * row read, and stays 0 on failure.
   */
  public int getObjectsCount(DirectoryObjectProperties objProps) {
    int count = 0;
    RelationalAPI relationalAPI = null;
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String countQuery = null;
    // Called outside the try, so an exception here reaches the caller.
    CommonUtil.getDBServerName();
    try {

      ArrayList<Object> sourceIds = new ArrayList<Object>();
      if (objProps.getSourceID() instanceof Long) {
        sourceIds.add(objProps.getSourceID());
      }
      else if (objProps.getSourceID() instanceof ArrayList) {
        sourceIds = (ArrayList<Object>) objProps.getSourceID();
      }
      objProps.setSourceIds(sourceIds);
      ObjectClass objClass = getObjectClass(objProps.getObjectClass());
      Integer reportId = objClass.getReportId();
      Long loginId = 1L;
      Long ret = ObjectUpdateHandler.getRecentlyGeneratedReports(reportId, loginId);

      Long cvId = objProps.getCvId();
      if ((ret == null) && !cvId.equals(897l) && (!cvId.equals(5l))) {
        runObjectUpdate(sourceIds, reportId);
      }

      countQuery = DirectoryObjectAPI.getCountSqlQuery(objProps);

      relationalAPI = RelationalAPI.getInstance();
      connection = relationalAPI.getConnection();
      statement = connection.createStatement();
      resultSet = QueryUtil.executeQuery("AD object - Count query", statement, countQuery);
      while (resultSet.next()) {
        count = resultSet.getInt(1);
      }
    } catch (Exception ex) {
      // countQuery is still null if the failure happened before the query was built.
      reportLogger.log(Level.SEVERE, "Psql exception " + countQuery);
      ex.printStackTrace();
    } finally {
      try {
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException se) {
        se.printStackTrace();
      }
    }

    return count;
  }

  /**
   * Works like getSQLQuery but uses the COUNT_SQL_STRING and UNION_COUNT_QUERY columns. Here the
   * server and domain criteria are filled last, after the deletion and OS placeholders.
   */
  public static String getCountSqlQuery(DirectoryObjectProperties objProps) {
    DataObject cvDO = null;
    String countQuery = "";

    try {

      Long cvId = objProps.getCvId();
      cvDO = FAPCustomViewAPI.getInstance().getCustomViewDO(cvId);
      if ((cvDO != null) && (cvDO.size("DSPSQLQuery") > 0)) {
        Row row = cvDO.getRow("DSPSQLQuery"); //No I18n
        countQuery = row.get("COUNT_SQL_STRING").toString(); // No I18N
        if (cvDO.size("DSPUnionQuery") > 0) {
          row = cvDO.getRow("DSPUnionQuery"); //No I18n
          String unionCountQuery = row.get("UNION_COUNT_QUERY").toString(); //No I18n
          unionCountQuery = DirectoryObjectAPI.replaceSearchPattern(unionCountQuery, objProps.getSearchPattern(), cvId);
          if ((unionCountQuery != null) && unionCountQuery.contains("${isdeleted}")) {
            unionCountQuery = objProps.replaceIsDeleted(unionCountQuery);
          }

          if ((unionCountQuery != null) && unionCountQuery.contains("${OS_CRITERIA}")) {
            unionCountQuery = objProps.replaceOSCriteria(unionCountQuery);
          }

          unionCountQuery = objProps.replaceServerDomainCriteria(unionCountQuery);

          // String.replace substitutes every occurrence of the placeholder.
          countQuery = countQuery.replace("${UNION_COUNT_QUERY}", unionCountQuery);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return countQuery;
  }

  /**
   * Each selected entry must be a String GUID; any other element throws ClassCastException, which
   * is caught and makes the method return null. Rows of the share table are matched on LOCATION
   * instead. Returns null when no row matches.
   */
  public Iterator<Row> getObjectRows(String domainName, ArrayList<?> selectedObjectsList, String objClassName) throws Exception {
    Iterator<Row> iterator = null;
    try {
      String[] guid = new String[selectedObjectsList.size()];
      for (int k = 0; k < selectedObjectsList.size(); k++) {
        guid[k] = (String) selectedObjectsList.get(k);
      }
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit = null;
        if (tableName.equalsIgnoreCase("ADSMShareGeneralDetails")) {
          crit = new Criteria(Column.getColumn(tableName, "LOCATION"), guid, 8);
        }
        else {
          crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 8);
        }
        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        if (!dataObj.isEmpty()) {
          iterator = dataObj.getRows(tableName);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return iterator;
  }

  public int getObjectRowsCount(ArrayList<?> containerList, Hashtable<?,?> dnDomainNameMap, String objClassName) {
    int doSize = 0;
    try {
      // The domain is taken from the map entry for the first container only. An empty container
      // list throws, which is caught, and the count stays 0.
      String domainName = (String) dnDomainNameMap.get(containerList.get(0));
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        if (!dataObj.isEmpty()) {
          doSize = dataObj.size(tableName);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return doSize;
  }

  /**
   * Maps the chosen column's value to NAME for each fetched row. Hashtable rejects null keys and
   * values, so a null in either throws NullPointerException, and the map built so far is returned.
   */
  public Hashtable<String,String> getMapFromDB(String queryColumnName, String objClassName) throws Exception {
    Hashtable<String,String> uniqueKeyMap = new Hashtable<String,String>();
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit = new Criteria(Column.getColumn(tableName, queryColumnName), null, 1);
        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        Iterator iterator = dataObj.getRows(tableName);
        while (iterator.hasNext()) {
          Row r = (Row) iterator.next();
          String key = (String) r.get(queryColumnName);
          String value = (String) r.get("NAME");
          uniqueKeyMap.put(key, value);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return uniqueKeyMap;
  }

  /**
   * At most one GUID is added, taken from the first row whose NAME and DOMAIN_NAME match.
   */
  public ArrayList<Object> getObjectGuid(String domainName, String objClassName, String objectName) {
    ArrayList<Object> guidList = new ArrayList<Object>();
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        Criteria crit = new Criteria(Column.getColumn(tableName, "NAME"), objectName, 0);  //No I18N
        crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0)); //No I18N
        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        Row row = dataObj.getFirstRow(tableName);
        guidList.add(row.get("OBJECT_GUID")); //No I18N
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return guidList;
  }

  /**
   * cvId plays no part in the substitution.
   */
  private static String replaceSearchPattern(String query, String searchPattern, Long cvId) throws Exception {
    if ((searchPattern != null) && (searchPattern.length() > 0)) {
      // The quoted placeholder is replaced first, with the pattern escaped as a SQL literal. For
      // example, pattern O'Brien% turns NAME LIKE '${SCRITERIA}' into NAME LIKE 'O''Brien%'. If
      // the bare replacement below ran first, the quoted form would receive the raw, unescaped
      // text.
      query = query.replace("'${SCRITERIA}'", "'" + escapeSqlLiteral(searchPattern) + "'"); //No I18N
      query = query.replace("${SCRITERIA}", searchPattern); //No I18N
    } else {

      // Without a pattern, each clause that would compare against the placeholder is removed, for
      // example " AND NAME LIKE '${SCRITERIA}'". The WHERE NAME form matches only when exactly one
      // space follows WHERE.
      query = query.replaceAll("AND[ ]{1,}NAME[ ]{1,}LIKE[ ]{1,}'\\$\\{SCRITERIA}'", ""); //No I18N
      query = query.replaceAll("AND[ ]{1,}SERVER_NAME[ ]{1,}LIKE[ ]{1,}'\\$\\{SCRITERIA}'", "");  //No I18N
      query = query.replaceAll("AND[ ]{1,}LOCATION[ ]{1,}LIKE[ ]{1,}'\\$\\{SCRITERIA}'", "");  //No I18N
      query = query.replaceAll("AND[ ]{1,}CANONICAL_NAME[ ]{1,}LIKE[ ]{1,}'\\$\\{SCRITERIA}'", "");  //No I18N
      query = query.replaceAll("AND[ ]{1,}PRINTER_NAME[ ]{1,}LIKE[ ]{1,}'\\$\\{SCRITERIA}'", "");  //No I18N

      query = query.replaceAll("WHERE[ ]NAME[ ]{1,}LIKE[ ]{1,}'\\$\\{SCRITERIA}'", "");  //No I18N
      query = query.replaceAll("AND[ ]{1,}\\$\\{SCRITERIA}", "");   //No I18N
      query = query.replaceAll("WHERE[ ]{1,}\\$\\{SCRITERIA}", "");  //No I18N
    }

    return query;
  }

  private static String escapeSqlLiteral(String value) {
    // Doubles backslashes and then single quotes. For example, a\b'c becomes a\\b''c.
    return value.replace("\\", "\\\\").replace("'", "''"); //No I18N
  }

  /**
   * Only if the server check succeeds are the user and group report runs started for this source.
   * The row is then read from the database with no further fetch. A null status throws on
   * unboxing, which is caught and logged, and null is returned.
   */
  public Row getObjectRowFromADForWorkgroup(Long sourceID, String guid, String queryColumnName, String objClassName) throws Exception {
    Row r = null;
    try {

      Boolean serverStatus = ADHandler.checkServerStatus(sourceID, 1l);
      if (serverStatus) {
        reportLogger.log(Level.INFO, "Adding objectRow from AD for Workgroup  ");
        ArrayList updates = new ArrayList();
        updates.add("Users");
        updates.add("Group");

        Hashtable props = new Hashtable();
        props.put("actionList", updates);

        ArrayList reportIds = new ArrayList();
        Hashtable reportTable = new Hashtable();
        //reports for users and groups of workgroup servers
        reportTable.put("report_id", 15);
        reportIds.add(reportTable);
        reportTable = new Hashtable();
        reportTable.put("report_id", 109);
        reportIds.add(reportTable);

        ObjectUpdateHandler.runDailyReport(sourceID, 1L, reportIds, props);
        r = getObjectRowFromDB(sourceID, guid, queryColumnName, objClassName);
      }
      else {

        reportLogger.log(Level.SEVERE, "Workgroup server status  " + serverStatus.toString());
      }
    }
    catch (Exception e) {
      reportLogger.log(Level.SEVERE, "Exception while adding objectRow from AD for Workgroup  ");
      e.printStackTrace();
    }
    return r;
  }
  
  /**
   * Looks the row up by the first column of the base table's primary key, taken from table
   * metadata. For a composite key, only that first column is compared.
   */
  public Row getObjectRowUsingPrimaryID(Long uniqueID, String objClassName) {
    Row r = null;
    try {
      ObjectClass object = getObjectClass(objClassName);
      if (object != null) {
        String tableName = object.getBaseTable();
        
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
        List<String> primaryColumns = primaryKeyDef.getColumnList();
        String primaryKey = primaryColumns.get(0).toString();
        
        Criteria crit = new Criteria(Column.getColumn(tableName, primaryKey), uniqueID, 0); //No I18n
        
        DataObject dataObj = persistence.get(tableName, crit); //No I18n
        if (!dataObj.isEmpty()) {
          r = dataObj.getRow(tableName);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }
}
