/*
 * Handles the domain-administration requests: discovering domain controllers, adding or updating a
 * domain, deleting domains, setting the default domain, refreshing directory objects and listing
 * configured domains. Each public method parses a JSON string from a request parameter, hands the
 * work to the source, domain or server managers, and writes one JSON reply through JsonResponse.
 * The paged tables, discoverDCs and getDomainConfiguration, ask FrameworkTableUtil for navigation
 * properties and cut their row list to the requested page. Add, update, delete and set-default
 * outcomes are recorded with InternalAuditing, and the class keeps no per-request state in fields.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.base.ModuleInitializer;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.domain.ServerHandler;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.source.DspDomainManager;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.source.DspSourceType;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.DomainDetailsAPI;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached only through getInstance; its methods are independent request handlers that share
 * nothing but the logger.
 */
public class DomainApiHandler {

  private static Logger logger = Logger.getLogger(DomainApiHandler.class.getName());
  /**
   * Declared volatile so that a thread reading a non-null reference in the unlocked check of
   * getInstance also sees the finished constructor.
   */
  private static volatile DomainApiHandler instance = null;

  /**
   * Double-checked locking: the outer check skips the lock once the instance exists, and the inner
   * check keeps two threads that both saw null from each building one.
   */
  public static DomainApiHandler getInstance() {
    if (instance == null) {
      synchronized (DomainApiHandler.class) {
        if (instance == null) {
          instance = new DomainApiHandler();
        }
      }
    }
    return instance;
  }

  private DomainApiHandler() {
    // private constructor
  }

  /**
   * Reads DOMAIN_NAME from DATA_OBJECT, asks ADHandler for that domain's controller names, turns
   * each name into a table row and sends back the current page with the column configuration and
   * table methods. A missing DOMAIN_NAME key or a non-string value throws out of the method.
   */
  public void discoverDCs(HttpServletRequest request, HttpServletResponse response) throws Exception {
    ArrayList<HashMap<String, Object>> domainList = new ArrayList<>();
    ArrayList dcList = null;
    JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
    String domainName = (String) jsonData.get("DOMAIN_NAME");

    // A null or empty result leaves count at 0 and domainList empty, so the navigation is computed
    // for zero rows.
    dcList = ADHandler.GetDCName(domainName);
    JSONObject navigationObject = null;
    if (jsonData.has("navigationObject")) {

      navigationObject = jsonData.getJSONObject("navigationObject");
    }
    int count = 0;
    if (dcList != null && dcList.size() > 0) {
      count = dcList.size();
      HashMap<String, Object> tableProps = null;
      for (Object value1 : dcList) {
        String value = (String) value1;
        tableProps = new HashMap<>();
        tableProps.put("DC_NAME", value);
        // The name is stored as both the display value and the checkbox value, so a selected row
        // identifies its controller by name.
        tableProps.put("CHECKBOX", value);
        domainList.add(tableProps);
      }
    }
    // Table 2 describes the controller table; its navigation info is sized by the number of
    // discovered controllers.
    Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:2");
    java.util.Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, count);
    FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
    int startValue = (Integer) navigationProp.get("start_value");
    // The page size is clamped to the row count: with 3 controllers and a range of 25,
    // startRangeValue becomes 3.
    int startRangeValue = (Integer) navigationProp.get("start_range_value") > count ? count : (Integer) navigationProp.get("start_range_value");
    logger.log(Level.INFO, "Sharearray " + startValue + "  " + startRangeValue + "  " + navigationProp);
    ArrayList<HashMap<String, Object>> dcListFinal = domainList;
    if (startValue > 0) {
      // start_value is 1-based, so the slice runs from start-1 for startRangeValue rows: start 1
      // with 3 rows gives subList(0, 3). A start value of 0 keeps the whole list.
      dcListFinal = new ArrayList<>(domainList.subList(startValue == 0 ? 0 : startValue - 1, startRangeValue + startValue - 1));
    }
    logger.log(Level.INFO, "The discovered domain Controller List is ...." + domainList);
    ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
    HashMap<Object, Object> returnListMap = new HashMap<>();
    returnListMap.put("NavigationObject", navigationProp);
    returnListMap.put("dCList", FrameworkTableUtil.getConfiguredDataList(tableConfigList, dcListFinal, "DC_NAME"));
    returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
    // This text is sent with every reply, whether or not dCList is empty.
    returnListMap.put("errormsg", "No Domain Controller Found");
    returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
    JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

  }

  /**
   * Dry run before a delete: for each comma-separated ID in SELECTED_LIST it maps the domain ID to
   * its source ID and tries to remove the source reference, counting successes. The reply echoes
   * the list with TRUE, a localized FALSE or WARNING. A non-numeric ID throws; the error is logged
   * and no reply is written.
   */
  public void confirmDeleteDomain(HttpServletRequest request, HttpServletResponse response) {
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    String message = "FALSE";
    int count = 0;
    try {
      JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
      String domainListString = configurationObject.get("SELECTED_LIST").toString();
      // The IDs are processed in the given order, and a repeated ID is processed again each time
      // it appears.
      List<String> domainListArray = Arrays.asList(domainListString.split(","));
      for (String domainId : domainListArray) {
        Long sourceID = DspSourceManager.getInstance().getSourceIDFromDomainID(Long.parseLong(domainId));
        if (ModuleInitializer.getInstance().deleteSourceReference(sourceID)) {
          count++;
        }
      }
      // Checked in this order, all-success comes first: for 3 IDs with 2 successes the result is
      // WARNING, and with 0 successes it is the bundle's FALSE text.
      if (count == domainListArray.size()) {
        message = "TRUE";
      } else if (count == 0) {
        message = rb.getString("FALSE");
      } else {
        message = "WARNING";
      }
      JSONObject returnObject = new JSONObject();
      returnObject.put("SELECTED_LIST", domainListString);
      returnObject.put("MESSAGE", message);
      JsonResponse.getInstance().sendResponse(response, returnObject.toString());
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Delete DomainRestApi call Error", e);
    }
  }

  /**
   * For each selected domain ID it removes the source reference and only then deletes the domain
   * record, auditing one outcome per domain. Names are collected into deleted and not-deleted
   * lists that decide the localized message and the REMOVED status. An exception from deleteDomain
   * counts as a failure and the loop goes on; any other exception ends the loop, is logged, and no
   * reply is written.
   */
  public void deleteDomain(HttpServletRequest request, HttpServletResponse response) {
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    String message = null;
    ArrayList<String> notDeletedDomains = new ArrayList<>();
    ArrayList<String> deletedDomains = new ArrayList<>();
    try {
      JSONObject configurationObject = new JSONObject(request.getParameter("DATA_OBJECT"));
      String domainListString = configurationObject.get("SELECTED_LIST").toString();
      List<String> domainListArray = Arrays.asList(domainListString.split(","));
      String domainName = "";
      // These starting values are replaced in every iteration before the audit call reads them.
      Long severity = InternalAuditing.SEVERITY_ATTENTION;
      Long actionType = TechnicianActionsConstants.DELETE;
      String auditMessage = "";
      for (String domainId : domainListArray) {
        // The name is looked up before any deletion so it is still available for the audit entry
        // and the reply text.
        domainName = DomainDetailsAPI.getDomainName(Long.parseLong(domainId));
        Long sourceID = DspSourceManager.getInstance().getSourceIDFromDomainID(Long.parseLong(domainId));
        boolean isdeleted = false;
        // The domain record is deleted only after its source reference is gone; if that step
        // fails, the domain is left untouched and audited with the server-not-deleted key.
        if (ModuleInitializer.getInstance().deleteSourceReference(sourceID)) {

          try {
            isdeleted = DspDomainManager.getInstance().deleteDomain(Long.parseLong(domainId));
          } catch (Exception ex) {
            logger.log(Level.SEVERE, "Domain deletion failed", ex);
          }
          if (isdeleted) {
            deletedDomains.add(domainName);
            auditMessage = "fap.auditing.domain.delete_domain";
            actionType = TechnicianActionsConstants.DELETE;
            severity = InternalAuditing.SEVERITY_ATTENTION;
          } else {
            notDeletedDomains.add(domainName);
            auditMessage = "fap.auditing.domain.delete_domain_fail";
            actionType = TechnicianActionsConstants.DELETE_FAIL;
            severity = InternalAuditing.SEVERITY_CRITICAL;
          }
        } else {
          notDeletedDomains.add(domainName);
          auditMessage = "fap.auditing.domain.delete_domain_fail_server_not_deleted";
          actionType = TechnicianActionsConstants.DELETE_FAIL;
          severity = InternalAuditing.SEVERITY_CRITICAL;
        }
        // One audit entry per domain, using the key, action type and severity chosen by whichever
        // of the three branches ran.
        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, severity, actionType, auditMessage, null, null, null, domainName, "DATASECURITY PLUS", request);

      }
      // Split always yields at least one ID, so the all-deleted case means every domain succeeded
      // and the none-deleted case means every domain failed.
      if (notDeletedDomains.size() == 0) {
        message = rb.getString("fap.domain.all_selected_domain_deleted");
      } else if (deletedDomains.size() == 0) {
        message = rb.getString("fap.domain.no_domain_deleted_possible_reason");
      } else {
        // Names are joined with a comma and a space: deleted A and B with C failed gives "A, B"
        // and "C" as the two message arguments.
        StringBuilder deletedDomainSB = new StringBuilder();
        for (String item : deletedDomains) {
          if (deletedDomainSB.length() > 0) {
            deletedDomainSB.append(',');
            deletedDomainSB.append(' ');
          }
          deletedDomainSB.append(item);
        }
        String deletedDomainString = deletedDomainSB.toString();

        StringBuilder notDeletedDomainSB = new StringBuilder();
        for (String item : notDeletedDomains) {
          if (notDeletedDomainSB.length() > 0) {
            notDeletedDomainSB.append(',');
            notDeletedDomainSB.append(' ');
          }
          notDeletedDomainSB.append(item);
        }
        String notdeletedDomainString = notDeletedDomainSB.toString();
        message = rb.handleGetObject("fap.domain.few_deleted_few_not_deleted_because_reason", new String[]{deletedDomainString, notdeletedDomainString});
      }

      JSONObject returnObject = new JSONObject();
      // The status is warning when both lists have entries, success when only domains were
      // deleted, and error when none were.
      returnObject.put("REMOVED", deletedDomains.size() > 0 ? (notDeletedDomains.size() > 0 ? "warning" : "success") : "error");
      returnObject.put("MESSAGE", message);
      JsonResponse.getInstance().sendResponse(response, returnObject.toString());

    } catch (Exception e) {
      logger.log(Level.SEVERE, "Delete DomainRestApi call Error", e);
    }
  }

  /**
   * Makes the domain named by DOMAIN_ID the default and replies with the boolean outcome under
   * MESSAGE. The reply goes out before the audit entry, so an exception while auditing reaches the
   * caller after the client already has its answer.
   */
  public void setDefaultDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
    Long domainID = null;
    if (jsonData.has("DOMAIN_ID")) {
      domainID = jsonData.getLong("DOMAIN_ID");
    }
    HashMap<Object, Object> returnListMap = new HashMap<>();
    Boolean status = DomainHandler.setDefaultDomain(domainID, new boolean[]{true});
    returnListMap.put("MESSAGE", status);
    String domainName = "";

    // The name is read after the change and is used only for the audit entry.
    domainName = DomainDetailsAPI.getDomainName(domainID);

    JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    if (status) {
      InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.auditing.domain.set_default_domain", null, null, null, domainName, "DATASECURITY PLUS", request);
    } else {
      InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "fap.auditing.domain.set_default_domain_fail", null, null, null, domainName, "DATASECURITY PLUS", request);
    }

  }

  /**
   * Refreshes directory objects for one server, one domain, or every workgroup when the domain ID
   * is 0, reading its input from OBJECT_DATA instead of DATA_OBJECT. The reply carries a resource
   * key saying the update is in progress, or the exception message if starting the update threw.
   */
  public void refreshDomainObjects(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject jsonData = new JSONObject(request.getParameter("OBJECT_DATA"));
    Long domainId = null;
    Long serverId = null;
    // jobj holds the arguments for ServerHandler, while jObj is the reply.
    JSONObject jobj = new JSONObject();
    // DOMAIN_ID takes priority; SERVER_ID is read only when no domain ID is present.
    if (jsonData.has("DOMAIN_ID")) {
      domainId = jsonData.getLong("DOMAIN_ID");
    } else if (jsonData.has("SERVER_ID")) {
      serverId = jsonData.getLong("SERVER_ID");
    }
    if (serverId != null) {
      jobj.put("SERVER_ID", serverId);
    }
    //-----Getting user inputs for fetching objects
    JSONArray objectType = new JSONArray();
    JSONObject jObj = new JSONObject();
    // Each true flag adds one type name, always in the order Computers, Group, OU, Users; an
    // absent or false flag adds nothing.
    if (jsonData.has("isComputers") && jsonData.getBoolean("isComputers")) {
      objectType.put("Computers");
    }
    if (jsonData.has("isGroups") && jsonData.getBoolean("isGroups")) {
      objectType.put("Group");
    }
    if (jsonData.has("isOrganizationalUnits") && jsonData.getBoolean("isOrganizationalUnits")) {
      objectType.put("OU");
    }
    if (jsonData.has("isUsers") && jsonData.getBoolean("isUsers")) {
      objectType.put("Users");
    }
    if (serverId != null) {
      jObj.put("status", "fap.server.server_object_updation_in_progress");
      try {
        ServerHandler.updateServer(jobj, objectType);
      } catch (Exception e) {
        jObj.put("status", e.getMessage());
      }
    } else {
      jObj.put("status", "fap.domain.domain_object_updation_in_progress");
      try {
        if (domainId == 0) {
          // A domain ID of 0 stands for the workgroup servers: each workgroup ID is written into
          // the same jobj, marked as not a domain server, and updated in turn. An exception stops
          // the remaining workgroups.
          ArrayList<Long> workgroupIds = DspSourceManager.getInstance().getAllWorkgroupIDs();
          jobj.put("isDomainServer", false);
          for (int i = 0; i < workgroupIds.size(); i++) {
            jobj.put("SERVER_ID", workgroupIds.get(i));

            ServerHandler.updateServer(jobj, objectType);
          }

        } else {
          Long sourceID;
          // From the object popup, the supplied DOMAIN_ID is used directly as the source ID;
          // otherwise the domain ID is mapped to its source.
          if (jsonData.has("isAdObjectPopup") && jsonData.getBoolean("isAdObjectPopup")) {
            sourceID = domainId;
          } else {
            sourceID = DspSourceManager.getInstance().getSourceIDFromDomainID(domainId);
          }
          DomainHandler.updateDomain(sourceID, objectType);
        }
      } catch (Exception e) {
        jObj.put("status", e.getMessage());
      }
    }
    JsonResponse.getInstance().sendResponse(response, jObj.toString());
  }

  /**
   * Adds a domain when the action parameter is "save", in any case, and updates one for any other
   * value, passing the dcDetails JSON to the source manager. The outcome message is then mapped to
   * an audit entry, and the message is returned under MESSAGE.
   */
  public void saveDCs(HttpServletRequest request, HttpServletResponse response) throws Exception {
    HttpSession session = request.getSession();
    HashMap<String, Object> dcPropertiesMap = new HashMap<>();

    dcPropertiesMap.put("LOGIN_ID", (Long) session.getAttribute("FAP_SESSION_LOGIN_ID"));

    JSONObject jObj = new JSONObject(request.getParameter("dcDetails"));
    Iterator it = jObj.keys();
    boolean action = request.getParameter("action").equalsIgnoreCase("save");
    while (it.hasNext()) {
      String key = (String) it.next();
      ArrayList<String> dcList = new ArrayList<>();
      if (key.equalsIgnoreCase("dcList")) {
        JSONArray jsonArray = (JSONArray) jObj.get(key);
        for (int i = 0; i < jsonArray.length(); i++) {
          String s = jsonArray.get(i).toString();
          s = s.replace("\"", "");
          dcList.add(s);
        }
        dcPropertiesMap.put("dcList", dcList);
      } else if (!key.equals("is_AUTHENTICATION_REQUIRED")) {
        dcPropertiesMap.put(key.toUpperCase(), jObj.get(key).toString());
      }
    }
    HashMap<Object, Object> returnListMap = new HashMap<>();
    // The message starts as the success key for the chosen action and is replaced by the exception
    // message if the add or update throws.
    String message = action ? "fap.DomainAction.Domain_added_successfully" : "fap.DomainAction.Successfully_Updated_the_Values";
    try {
      if (action) {
        DspSourceManager.getInstance().addSource(jObj, DspSourceType.DOMAIN);
      } else {
        DspSourceManager.getInstance().updateSource(jObj, DspSourceType.DOMAIN);
      }
    } catch (Exception ex) {
      message = ex.getMessage();
      logger.log(Level.SEVERE, "Error while adding/updating domain ->", ex);
    }
    returnListMap.put("MESSAGE", message);
    Long severity = InternalAuditing.SEVERITY_ATTENTION;
    Long actionType = TechnicianActionsConstants.CREATE;
    String auditMessage = "";
    // DOMAIN_NAME must be present in dcDetails; without it a JSONException is thrown before the
    // audit entry and the reply.
    String domainName = jObj.get("DOMAIN_NAME").toString();
    // A null message, from an exception without text, counts as a failure. Any exception text that
    // matches none of the known keys falls into the last branch: for example, a save whose
    // addSource throws "timeout" is audited with CREATE_FAIL and add_domain_fail.
    if (message == null) {
      severity = InternalAuditing.SEVERITY_CRITICAL;
      actionType = action ? TechnicianActionsConstants.CREATE_FAIL : TechnicianActionsConstants.UPDATE_FAIL;
      auditMessage = action ? "fap.auditing.domain.add_domain_fail" : "fap.auditing.domain.update_domain_fail";
    } else if (message.equals("fap.DomainAction.Domain_added_successfully")) {
      severity = InternalAuditing.SEVERITY_ATTENTION;
      actionType = TechnicianActionsConstants.CREATE;
      auditMessage = "fap.auditing.domain.add_domain";
    } else if (message.equals("fap.DomainAction.Problem_in_Adding_the_Domain")) {
      severity = InternalAuditing.SEVERITY_CRITICAL;
      actionType = TechnicianActionsConstants.CREATE_FAIL;
      auditMessage = "fap.auditing.domain.add_domain_fail";
    } else if (message.equals("fap.DomainAction.Successfully_Updated_the_Values")) {
      severity = InternalAuditing.SEVERITY_ATTENTION;
      actionType = TechnicianActionsConstants.UPDATE;
      auditMessage = "fap.auditing.domain.update_domain";
    } else if (message.equals("fap.DomainAction.Problem_in_Updating_the_Domain")) {
      severity = InternalAuditing.SEVERITY_CRITICAL;
      actionType = TechnicianActionsConstants.UPDATE_FAIL;
      auditMessage = "fap.auditing.domain.update_domain_fail";
    } else {
      severity = InternalAuditing.SEVERITY_CRITICAL;
      actionType = action ? TechnicianActionsConstants.CREATE_FAIL : TechnicianActionsConstants.UPDATE_FAIL;
      auditMessage = action ? "fap.auditing.domain.add_domain_fail" : "fap.auditing.domain.update_domain_fail";
    }

    // The audit entry is written before the reply is sent, so an auditing exception means the
    // client gets no reply.
    InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.CONFIG_MODULE, severity, actionType, auditMessage, null, null, null, domainName, "DATASECURITY PLUS", request);

    JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));

  }

  /**
   * Returns the configured-domains table built from table 1. With a DOMAIN_ID it sends only that
   * domain's data under DOMAIN_VALUE, with no paging. Without one it pages the full list and adds
   * the columns, actions and navigation.
   */
  public void getDomainConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:1");
    Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
    JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
    FrameworkTableUtil.getSortMap(jsonData);

    ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
    Long domainID = null;
    if (jsonData.has("DOMAIN_ID")) {
      domainID = jsonData.getLong("DOMAIN_ID");
    }
    ArrayList<HashMap<String, Object>> domainList = DomainHandler.getConfiguredList(domainID);
    HashMap<Object, Object> returnListMap = new HashMap<>();
    if (domainID != null) {
      returnListMap.put("DOMAIN_VALUE", domainList);
      JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
      return;
    }
    JSONObject navigationObject = null;
    if (jsonData.has("navigationObject")) {
      navigationObject = jsonData.getJSONObject("navigationObject");
    }
    FrameworkTableUtil.getActionsMethodList(tableID);
    Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, navigationObject, domainList.size());
    FrameworkTableUtil.getNavigationActionInfo(tableID, navigationProp);
    int startValue = (Integer) navigationProp.get("start_value");
    // endPageRange is a 1-based exclusive end, capped at size + 1: with 10 domains, start 1 and
    // range 25 gives 11, so subList(0, 10); with range 5 it gives 6, so subList(0, 5).
    int endPageRange = (((Integer) navigationProp.get("start_range_value")) + startValue) > domainList.size() ? domainList.size() + 1 : (Integer) navigationProp.get("start_range_value") + startValue;
    ArrayList<HashMap<String, Object>> ConfiguredListFinal = domainList;
    if (startValue > 0) {
      ConfiguredListFinal = new ArrayList<>(domainList.subList(startValue - 1, endPageRange - 1));
    }
    // SET table name.
    navigationProp.put("TABLE_NAME", "ConfiguredDomain");
    // The auto-discovery flag is sent only when no domain is configured yet.
    if (domainList.size() == 0) {
      returnListMap.put("isAutoDiscovery", DomainHandler.isAutoDiscoveryInProgress());
    }
    // The row key column comes from the table's SELECTCOLUMN setting, not from a fixed name.
    returnListMap.put("DOMAIN_VALUES", FrameworkTableUtil.getConfiguredDataList(tableConfigList, ConfiguredListFinal, tableRow.get("SELECTCOLUMN").toString()));
    returnListMap.put("TABLE_CONFIG_LIST", tableConfigList);
    returnListMap.put("TABLE_ACTIONS", FrameworkTableUtil.getDataActionsList(tableID));
    returnListMap.put("NavigationObject", navigationProp);
    returnListMap.put("TABLE_METHOD", FrameworkTableUtil.getActionsMethodList(tableID));
    JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
  }

  /**
   * Replies with the map of domain IDs from DomainDetailsAPI under domainList. On an exception the
   * stack trace is printed and no reply is written.
   */
  public void getDomainList(HttpServletRequest request, HttpServletResponse response) throws Exception {
    try {
      HashMap<Object, Object> returnListMap = new HashMap<>();
      HashMap<Long, Object> domainList = DomainDetailsAPI.getDomainIdList();
      returnListMap.put("domainList", domainList);
      JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
