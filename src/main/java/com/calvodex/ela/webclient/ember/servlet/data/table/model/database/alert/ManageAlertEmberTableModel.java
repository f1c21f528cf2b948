/*
 * Builds the database filters, default sort and result post-processing for the alert profile
 * management table. getDefaultCriteria narrows rows either to the profile IDs named in a
 * PROFILE_ID parameter or by a test on three fixed type codes. getFilterCriteria layers the
 * alertType and profileView choices on top of a role-dependent type test. Administrators see all
 * matching profiles, while other users are limited by a USER_ID match on UserToNotificationType.
 * After the query, customizeSearchResults flags disabled rows, localizes criticality labels and
 * re-sorts rows by name. postSearchAction resets paging when specific profile IDs were requested.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;
import com.calvodex.itsf.common.alert.constant.AlertProfileCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAlertEmberTableModel extends BaseClientDBTableModel
{

  /**
   * viewCriteria starts as null and is built in steps, so the profileView step further down relies
   * on one of the two alertType branches having already assigned it.
   */
  @Override
  protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
      throws BaseStatusCode
  {
    Long userId = elarequestHandler.getUserID();
    boolean isAdmin = elarequestHandler.isAdministrator();
    String profileView = requestHandler.getString("profileView");
    String alertProfileType = requestHandler.getString("alertType");

    Criteria viewCriteria = null;
    // For any category other than ALL_PROFILES, TYPE is compared with -1002. CORRELATION_BASED
    // uses comparison code 0 and every other category uses code 1, so these categories get
    // opposite tests on the same type code.
    if (!alertProfileType.equals(AlertProfileCategory.ALL_PROFILES.getValue()))
    {
      viewCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), Long.valueOf(-1002L),
          alertProfileType.equals(AlertProfileCategory.CORRELATION_BASED.getValue()) ? 0 : 1);
    }

    // Unless the category is PROFILE_BASED, NOTIFID is tested with code 9 against the list from
    // CorrelationUtil.getOmitedAlertProfiles. For example, CORRELATION_BASED gets both the TYPE
    // and NOTIFID tests, PROFILE_BASED only the TYPE test, and ALL_PROFILES only the NOTIFID test.
    if (!alertProfileType.equals(AlertProfileCategory.PROFILE_BASED.getValue()))
    {
      if (viewCriteria == null)
      {
        viewCriteria = new Criteria(Column.getColumn("NotificationType", "NOTIFID"),
            CorrelationUtil.getOmitedAlertProfiles(), 9);
      }
      else
      {
        viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"),
            CorrelationUtil.getOmitedAlertProfiles(), 9));
      }
    }

    // Any profileView other than "all" (compared ignoring case) adds a STATUS test against 1. It
    // uses code 0 for "enabled" and code 1 for any other value.
    if (!profileView.equalsIgnoreCase("all"))
    {
      viewCriteria = viewCriteria.and(new Criteria(Column.getColumn("NotificationType", "STATUS"),
          Integer.valueOf(1), profileView.equalsIgnoreCase("enabled") ? 0 : 1));
    }

    // Administrators get the three-code type test with no per-user filter. When
    // NotificationManager.isIntegratedWithIntegratedSolutions is false, a code-1 test against
    // -1004 is added as well.
    if (isAdmin)
    {
      Criteria correlationCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"),
          new long[] { -1001L, -1003L, -1005L }, 9);
      if (!NotificationManager.isIntegratedWithIntegratedSolutions)
      {
        correlationCriteria = correlationCriteria.and(new Criteria(Column.getColumn("NotificationType", "TYPE"),
            Integer.valueOf(-1004), 1));
      }
      return correlationCriteria.and(viewCriteria);
    }
    else
    {
      // Non-administrators only see rows whose UserToNotificationType.USER_ID equals their own ID.
      Criteria cri = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, 0);
      List<Long> corrId = new ArrayList<>();
      corrId.add(Long.valueOf(-1001L));
      corrId.add(Long.valueOf(-1003L));
      // On a server that is not the admin server, a user without CREATE_MANAGE_CORRELATION_RULES
      // also has -1002 added to the code-9 list, giving three type codes instead of two.
      if (!DistributedSystemProperties.getInstance().isAdminServer()
          && !TechnicianUtil.hasAccessforAction(userId, "CREATE_MANAGE_CORRELATION_RULES"))
      {
        corrId.add(Long.valueOf(-1002L));
      }
      Criteria correlationCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), corrId.toArray(),
          9);
      return cri.and(correlationCriteria).and(viewCriteria);
    }
  }

  /**
   * A PROFILE_ID parameter is split on commas, so "5,12" becomes the strings "5" and "12" compared
   * with code 8. Without it, the codes -1001, -1003 and -1005 are applied instead.
   * Non-administrators get their USER_ID match added in both cases.
   */
  @Override
  protected Criteria getDefaultCriteria(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler)
      throws BaseStatusCode
  {
    Long userId = elarequestHandler.getUserID();
    boolean isAdmin = elarequestHandler.isAdministrator();
    if (requestHandler.containsParameter("PROFILE_ID"))
    {
      String profiles = requestHandler.getString("PROFILE_ID");
      Criteria profileCriteria = new Criteria(Column.getColumn("NotificationType", "NOTIFID"), profiles.split(","), 8);
      if (isAdmin)
      {
        return profileCriteria;
      }
      return profileCriteria.and(new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, 0));
    }

    Criteria correlationCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"),
        new long[] { -1001L, -1003L, -1005L }, 9);
    if (isAdmin)
    {
      return correlationCriteria;
    }
    Criteria cri = new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, 0);
    return cri.and(correlationCriteria);
  }

  /**
   * Acts only when PROFILE_ID was sent: it resets the offset to 0 and, when GET_TOTAL_COUNT's
   * string form parses as true, reports the adapter's total count. Exceptions are printed and
   * swallowed so the response is still built.
   */
  @Override
  protected void postSearchAction(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler,
      ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder)
  {
    try
    {
      if (requestHandler.containsParameter("PROFILE_ID"))
      {
        requestHandler.setOffset(0);
        Object opt = requestHandler.getOptObject("GET_TOTAL_COUNT", null);
        if (opt != null && Boolean.valueOf(opt.toString()))
        {
          responseBuilder.setCustomTotalCount(emberTableAdapter.getTotalCount());
        }
      }
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
  }

  /**
   * Key-based searches match against NotificationType.ISRESOLVENEEDED.
   */
  @Override
  protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler elarequestHandler,
      EmberTableRequestHandler requestHandler)
  {
    return Column.getColumn("NotificationType", "ISRESOLVENEEDED");
  }

  /**
   * Orders by NOTIFID with the sort flag false; customizeSearchResults afterwards re-sorts the
   * returned rows by name.
   */
  @Override
  protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler,
      EmberTableRequestHandler requestHandler) throws BaseStatusCode
  {

    return new SortColumn(Column.getColumn("NotificationType", "NOTIFID"), false);
  }

  /**
   * Each row is edited in place: STATUS 0 adds disabledRow=true, and the criticality words High,
   * Medium and Low are replaced by bundle text for the requester's locale. The rows are then
   * collected into a list for sorting.
   */
  @Override
  protected JSONArray customizeSearchResults(ClientRequestHandler elarequestHandler,
      EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode
  {
    ProductBundle bundle = ProductBundle.getInstance();
    JSONArray resultArray = new JSONArray();
    List<JSONObject> tempSortList = new ArrayList<>();
    try
    {
      for (int i = 0; i < resultJsonArray.length(); i++)
      {
        JSONObject tempObject = resultJsonArray.getJSONObject(i);
        if ((tempObject.has("NotificationType_STATUS")) && (tempObject.getInt("NotificationType_STATUS") == 0))
        {
          tempObject.put("disabledRow", true);
        }
        if (tempObject.has("NotificationType_CRITICALITY"))
        {
          // Only these three literal values are translated; any other criticality string is left
          // as stored.
          switch (tempObject.optString("NotificationType_CRITICALITY", null))
          {
            case "High":
              tempObject.put("NotificationType_CRITICALITY",
                  bundle.getString(elarequestHandler.getLocale(), "AddAlert.High"));
              break;
            case "Medium":
              tempObject.put("NotificationType_CRITICALITY",
                  bundle.getString(elarequestHandler.getLocale(), "AddAlert.Medium"));
              break;
            case "Low":
              tempObject.put("NotificationType_CRITICALITY",
                  bundle.getString(elarequestHandler.getLocale(), "AddAlert.Low"));
              break;
          }
        }

        tempSortList.add(tempObject);
      }
      // IS_ASC defaults to true when the parameter is absent.
      boolean isAsc = (requestHandler.containsParameter("IS_ASC")) ? requestHandler.getBoolean("IS_ASC") : true;
      // Names are lower-cased before comparing, so "beta" and "Alpha" sort as "alpha" then "beta"
      // ascending, and the reverse descending. If a comparison throws, that pair counts as equal.
      Collections.sort(tempSortList, (o1, o2) -> {
        try
        {
          String val1 = o1.optString("NotificationType_NOTIFNAME", null).toLowerCase();
          String val2 = o2.optString("NotificationType_NOTIFNAME", null).toLowerCase();
          if (isAsc)
          {
            return val1.compareTo(val2);
          }
          else
          {
            return val2.compareTo(val1);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        return 0;
      });
    }
    catch (Exception e)
    {
      // If the loop or sort throws, the rows collected so far are still returned in the list's
      // current order.
      e.printStackTrace();
    }
    // A new JSONArray is filled from the sorted list; it holds the same row objects taken from the
    // input array.
    for (int i = 0; i < tempSortList.size(); i++)
    {
      resultArray.put(tempSortList.get(i));
    }
    return resultArray;
  }

}
