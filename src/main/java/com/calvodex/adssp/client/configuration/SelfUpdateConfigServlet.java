/*
 * Serves the admin screens that manage self-update layouts: listing layouts and policies, reading
 * and saving a layout's fields, groups and rules, its advanced flags and photo-upload settings,
 * deleting layouts, and mapping policies to layouts. Each public handler parses the request into a
 * JSON object with CommonUtil.parseRequest, calls the layout, policy, domain and rule handlers,
 * and writes one JSON response at the end, even after a failure. Success is reported under sSTATUS
 * and failure under eSTATUS, both as resource-bundle keys. The only shared state is the lazily
 * created singleton and the fixed list of allowed photo extensions.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.layout.ModificationRuleHandler;
import com.calvodex.adssp.server.configuration.layout.SULayoutHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfUpdateConfigServlet {

  private static final Logger LOGGER = Logger.getLogger(SelfUpdateConfigServlet.class.getName());
  /**
   * Marked volatile so the double-checked locking in getInstance never hands another thread a
   * partly built instance.
   */
  private static volatile SelfUpdateConfigServlet instance = null;
  /**
   * Matching is exact and case-sensitive, so "JPG" or " png" with a leading space is rejected.
   */
  private static ArrayList<String> allowedExtensions = new ArrayList<String>(Arrays.asList("jpg", "jpeg", "bmp", "png", "gif", "tiff"));

  public static SelfUpdateConfigServlet getInstance() {
    // The first check skips locking once the instance exists, and the second, made under the class
    // lock, stops two threads that both saw null from each creating one.
    if (instance == null) {
      synchronized (SelfUpdateConfigServlet.class) {
        if (instance == null) {
          instance = new SelfUpdateConfigServlet();
        }
      }
    }
    return instance;
  }

  /**
   * Sends every layout with readable timestamps, the policy-to-layout map, and a reduced list of
   * self-update policies for the layout list screen.
   */
  public void getAllLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      JSONObject layoutsGeneralDetails = SULayoutHandler.getLayoutsGeneralDetails();
      JSONArray layoutDetails = layoutsGeneralDetails.optJSONArray("ALL_LAYOUTS");
      // The request object is passed to the time formatter, presumably so times follow the
      // caller's settings; a missing ALL_LAYOUTS array fails here and yields the generic error
      // status.
      for (int i = 0; i < layoutDetails.length(); i++) {
        JSONObject layoutDetail = layoutDetails.getJSONObject(i);
        long createdTime = layoutDetail.optLong("CREATED_TIME");
        long modifiedTime = layoutDetail.optLong("MODIFIED_TIME");
        // A stored time of 0, which optLong also returns when the key is absent, is shown as "-"
        // and never formatted.
        layoutDetail.put("CREATED_TIME", createdTime == 0 ? "-" : TimeZoneUtil.getTimeInCustomFormat(createdTime, requestObject));
        layoutDetail.put("MODIFIED_TIME", modifiedTime == 0 ? "-" : TimeZoneUtil.getTimeInCustomFormat(modifiedTime, requestObject));
      }
      responseObject.put("ALL_LAYOUTS", layoutDetails);
      responseObject.put("POLICY_VS_LAYOUT", layoutsGeneralDetails.getJSONObject("POLICY_VS_LAYOUT"));
      JSONArray suPolicies = PolicyHandler.getSUPolicies();
      JSONArray generalizedSUPolicies = new JSONArray();
      // Only the id, name and domain of each policy are copied, so other policy properties never
      // reach the client.
      for (int i = 0; i < suPolicies.length(); i++) {
        JSONObject suPolicy = suPolicies.getJSONObject(i);
        JSONObject policyDetail = new JSONObject();
        policyDetail.put("POLICY_ID", suPolicy.getLong("POLICY_ID"));
        policyDetail.put("POLICY_NAME", suPolicy.optString("POLICY_NAME", null));
        policyDetail.put("DOMAIN_NAME", suPolicy.optString("DOMAIN_NAME", null));
        generalizedSUPolicies.put(policyDetail);
      }
      responseObject.put("SU_POLICIES", generalizedSUPolicies);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in getAllLayoutDetails ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", "adssp.request.invalid.param.error");
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
  }

  /**
   * Deletes only when the layout handler allows it; if it refuses, neither status is set and an
   * empty JSON object is sent back.
   */
  public void deleteLayout(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      // optLong yields 0 when LAYOUT_ID is missing or not numeric, so the delete check sees id 0.
      Long layoutId = requestObject.optLong("LAYOUT_ID");
      if (SULayoutHandler.isAbleToDelete(layoutId)) {
        LOGGER.log(Level.INFO, "Deleting Layout ::: " + layoutId);
        SULayoutHandler.deleteLayout(layoutId);
        responseObject.put("sSTATUS", "adssp.common.text.success_deleted");
      }
    } catch (ADSSPException e) {
      LOGGER.log(Level.SEVERE, ":: Exception in deleteLayout ::" + e.getMessage(), e);
      // Handler errors carry a resource key as their message, which is passed straight to the
      // client as eSTATUS.
      responseObject.put("eSTATUS", e.getMessage());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in deleteLayout ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", "adssp.request.invalid.param.error");
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
  }

  /**
   * Turns the stored non-custom field flags into the LHS and RHS switches shown on the advanced
   * settings screen.
   */
  public void getAdvancedLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      Long layoutId = requestObject.optLong("LAYOUT_ID");
      JSONObject advancedDetails = SULayoutHandler.getAdvanceLayoutDetails(layoutId);
      JSONObject nonCustomFields = advancedDetails.getJSONObject("NON_CUSTOM_FIELDS");
      JSONObject lhsSettings = new JSONObject();
      // A flag counts as on only when its value is exactly 1; a missing key reads as 0 and
      // therefore as off.
      lhsSettings.put("FORCE_UPDATE", nonCustomFields.optInt(String.valueOf(1958)) == 1);
      lhsSettings.put("READ_ONLY_LAYOUT", nonCustomFields.optInt(String.valueOf(1959)) == 1);
      JSONObject rhsSettings = new JSONObject();
      rhsSettings.put("SHOW_REPORTING_TO", nonCustomFields.optInt(String.valueOf(1960)) == 1);
      rhsSettings.put("SHOW_DIRECT_REPORTS", nonCustomFields.optInt(String.valueOf(1961)) == 1);
      rhsSettings.put("ENABLE_PHOTO_UPLOAD", nonCustomFields.optInt(String.valueOf(1956)) == 1);
      // Field 1957 takes precedence: if it is set the attribute is reported as 1957, otherwise
      // 1956 is reported even when photo upload is off.
      rhsSettings.put("PHOTO_UPLOAD_ATTRIB", nonCustomFields.optInt(String.valueOf(1957)) == 1 ? 1957 : 1956);
      // HEIGHT is dropped before sending because the save path always recomputes it from WIDTH, so
      // the client never edits it.
      advancedDetails.getJSONObject("PHOTO_UPLOAD_CONFIG").remove("HEIGHT");
      rhsSettings.put("PHOTO_UPLOAD_CONFIG", advancedDetails.getJSONObject("PHOTO_UPLOAD_CONFIG"));
      responseObject.put("LHS_SETTINGS", lhsSettings);
      responseObject.put("RHS_SETTINGS", rhsSettings);
      responseObject.put("LAYOUT_ID", layoutId);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in getAdvancedLayoutDetails ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", "adssp.request.invalid.param.error");
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
  }

  /**
   * Validates the photo settings, then saves the list of enabled non-custom field ids together
   * with the photo configuration.
   */
  public void setAdvancedLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      Long layoutID = requestObject.optLong("LAYOUT_ID");
      String[] booleanNonCustomFields = {
        "FORCE_UPDATE", "READ_ONLY_LAYOUT", "SHOW_REPORTING_TO", "SHOW_DIRECT_REPORTS", "ENABLE_PHOTO_UPLOAD"
      };
      // Non-custom field ids matching the flags above, by position
      long[] equivalentFieldActions = {
        1958L, 1959L, 1960L, 1961L, 1956L
      };
      JSONArray enabledNCFields = new JSONArray();
      // A missing PHOTO_UPLOAD_CONFIG becomes an empty string, which JSONObject cannot parse, so
      // the request ends with the generic error status.
      JSONObject photoUploadConfig = new JSONObject(requestObject.optString("PHOTO_UPLOAD_CONFIG"));
      // This check runs before any size check, so an invalid or missing extension list is reported
      // first.
      if (!isAllowedPhotoExtensions(photoUploadConfig.optString("EXTENSIONS"))) {
        throw new ADSSPException("adssp_domain_user_my_info_photo_upload_invalid_extension");
      }
      // The size limit depends on the chosen attribute, and a missing SIZE counts as 100: for 1957
      // a size of 10240 passes and 10241 fails, while for 1956 only sizes up to 100 pass.
      if (requestObject.optInt("PHOTO_UPLOAD_ATTRIB") == 1957 && photoUploadConfig.optLong("SIZE", 100) > 10240) {
        throw new ADSSPException("adssp_admin_selfupdate_layout_advanced_jpeg_size_restriction");
      }
      if (requestObject.optInt("PHOTO_UPLOAD_ATTRIB") == 1956 && photoUploadConfig.optLong("SIZE", 100) > 100) {
        throw new ADSSPException("adssp_admin_selfupdate_layout_advanced_thumbnail_size_restriction");
      }
      // Both bounds are checked so that a mismatch in the two parallel arrays cannot index past
      // the shorter one; for example, FORCE_UPDATE=true and ENABLE_PHOTO_UPLOAD=true give [1958,
      // 1956].
      for (int i = 0; i < booleanNonCustomFields.length && i < equivalentFieldActions.length; i++) {
        if (requestObject.optBoolean(booleanNonCustomFields[i])) {
          enabledNCFields.put(equivalentFieldActions[i]);
        }
      }
      // 1957 is added only as the photo attribute choice, so a saved list that lacks it is read
      // back as attribute 1956.
      if (requestObject.optInt("PHOTO_UPLOAD_ATTRIB") == 1957) {
        enabledNCFields.put(1957);
      }
      // Height always mirrors width, so the stored photo box is square; with no WIDTH, both become
      // 500.
      photoUploadConfig.put("HEIGHT", photoUploadConfig.optLong("WIDTH", 500));
      SULayoutHandler.setAdvanceLayoutDetails(layoutID, enabledNCFields, photoUploadConfig);
      responseObject.put("sSTATUS", "adssp.configuration.self_update.advanced.save_success");
    } catch (ADSSPException e) {
      LOGGER.log(Level.SEVERE, ":: Exception in setAdvancedLayoutDetails ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", e.getMessage());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in setAdvancedLayoutDetails ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", "adssp.request.invalid.param.error");
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
  }
  
  /**
   * Returns the subset of the policy-to-layout map whose policy ids PolicyHandler keeps, or null
   * if the map is null or empty, the login is not an admin, or any step throws.
   */
  private JSONObject removeUnAuthorizedPolicies(Long loginId, JSONObject policyVSLayout) {
      try {
          if(policyVSLayout == null || policyVSLayout.length() == 0 || !ADSSPRoleHandler.isAdminUser(loginId)) {
              return null;
          }
          // The JSON keys are the policy ids; PolicyHandler filters them by the login's rights,
          // and each kept id is copied with its original layout value.
          String[] policyIDs = PolicyHandler.removeUnAuthorizedPolicies(policyVSLayout.keySet().toArray(new String[policyVSLayout.length()]));
          JSONObject authorizedPolicyVSLayout = new JSONObject();
          for (int i = 0; i < policyIDs.length; i++) {
            authorizedPolicyVSLayout.put(policyIDs[i], policyVSLayout.opt(policyIDs[i]));  
          }
          return authorizedPolicyVSLayout;
      } catch(Exception e) {
          LOGGER.log(Level.SEVERE, ":: Exception in the removeUnAuthorizedPolicies::"+ e.getMessage());
          return null;
      }
  }

  /**
   * Saves policy-to-layout assignments, limited to the policies that the session login may manage.
   */
  public void assignPolicies(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      // The login id comes from the session and not from the request, so the caller cannot choose
      // whose rights are checked.
      Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
      JSONObject policyVsLayout = removeUnAuthorizedPolicies(loginId, new JSONObject(requestObject.optString("POLICY_VS_LAYOUT")));
      // Null and an empty map are treated alike, so a non-admin and an admin with no permitted
      // policies both get the not-authorized error and nothing is saved.
      if(policyVsLayout == null || policyVsLayout.length() == 0) {
          responseObject.put("eSTATUS", "ads.restapi.error.user_not_authorized");
      } else {
          SULayoutHandler.updatePolicyVsLayout(policyVsLayout);
          responseObject.put("sSTATUS", "adssp.common.text.success_update");
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "::Exception in the assignPolicies::" + e.getMessage());
      responseObject.put("eSTATUS", "adssp.request.invalid.param.error");
    }
    
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());

  }

  /**
   * With LAYOUT_ID, loads that layout for editing or copying; without it, builds an untitled blank
   * layout with one group, then adds the lookup data the editor needs in either case.
   */
  public void getLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      ADSSPResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(requestObject);
      if (requestObject.has("LAYOUT_ID")) {
        Long layoutId = requestObject.getLong("LAYOUT_ID");
        LOGGER.log(Level.INFO, "Getting layout details for editing - " + layoutId);
        JSONObject layoutProps = new JSONObject();
        layoutProps.put("LAYOUT_ID", layoutId);
        layoutProps.put("ADMIN_VIEW", true);
        layoutProps = SULayoutHandler.getLayoutDetails(layoutProps, resourceBundle);
        // Each of these keys must be present in the loaded layout, because get throws on a missing
        // one and the response then stops at whatever was already added.
        String[] requiredParams = {"layoutName", "seqIds", "groups", "fields", "rules"};
        for (String param : requiredParams) {
          responseObject.put(param, layoutProps.get(param));
        }
        // A copy gets a fresh unique name derived from the layout's name key and leaves out
        // LAYOUT_ID, so the editor saves it as a new layout.
        if (requestObject.optBoolean("isCopy")) {
          responseObject.put("layoutName", SULayoutHandler.getUniqueLayoutName(layoutProps.optString("layoutNameKey", null), resourceBundle));
        } else {
          responseObject.put("LAYOUT_ID", layoutId);
        }
      } else {
        responseObject.put("layoutName", "adssp.common.text.untitled");
        JSONObject group = new JSONObject();
        group.put("SECTION_NAME", "adssp.common.text.group1");
        group.put("SECTION_SEQ", 1);
        responseObject.put("groups", new JSONArray().put(group));
        responseObject.put("fields", new JSONArray());
        responseObject.put("rules", new JSONArray());
      }
      responseObject.put("ATTRIBUTE_DETAILS", SULayoutHandler.getSUAttributeDetails());
      responseObject.put("DEFAULT_MR_FIELDS", ModificationRuleHandler.getFields(resourceBundle));
      responseObject.put("DEFAULT_RELATIONAL_OPERATORS", ModificationRuleHandler.getMRRelationalOperators(resourceBundle));
      responseObject.put("DEFAULT_COUNTRIES_TEXT", ModificationRuleHandler.getCountriesTxt());
      responseObject.put("DEFAULT_DOMAIN_NAME", DomainHandler.getDefaultDomainName());
      responseObject.put("CUSTOM_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());
      responseObject.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
      // Depends on DEFAULT_DOMAIN_NAME having been put just above; if it is missing, null is
      // passed to the GUID lookup.
      responseObject.put("DEFAULT_DOMAIN_GUID", DomainHandler.getDomainGUID(responseObject.optString("DEFAULT_DOMAIN_NAME", null)));
    } catch (Exception e) {
      // No eSTATUS is set here, unlike the other handlers, so a failure returns only the fields
      // gathered before it.
      LOGGER.log(Level.SEVERE, ":: Exception in getLayoutDetails ::" + e.getMessage(), e);
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
  }

  /**
   * Creates a layout when LAYOUT_ID is missing or 0 and updates it otherwise, after checking the
   * name's length and uniqueness.
   */
  public void setLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject requestObject = new JSONObject();
    JSONObject responseObject = new JSONObject();
    try {
      CommonUtil.parseRequest(request, requestObject);
      ADSSPResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(requestObject);
      JSONObject layoutDetails = new JSONObject();
      String layoutName = requestObject.optString("LAYOUT_NAME", null);
      // The limit counts the untrimmed name, so surrounding spaces count toward the 1000
      // characters.
      if (layoutName.length() > 1000) {
        throw new ADSSPException("adssp.admin.self_update.layout_name.limit_exceeded");
      }
      Long layoutId = requestObject.optLong("LAYOUT_ID");
      // The message is chosen before saving, from whether a nonzero id was sent, which is the same
      // test that separates an update from an add.
      String statusMsg = (layoutId != 0L ? "adssp.common.text.success_update" : "adssp.common.text.success_added");
      // Uniqueness is checked against both default layout names and stored layouts using the
      // trimmed name, and the current id is passed so that a layout can keep its own name.
      if (SULayoutHandler.isDefaultLayoutNameExist(layoutName.trim(), layoutId, resourceBundle)) {
        throw new ADSSPException("adssp_admin_self_update_layout_name_exists");
      }
      if (SULayoutHandler.getLayoutsByName(layoutName.trim(), layoutId) != null) {
        throw new ADSSPException("adssp_admin_self_update_layout_name_exists");
      }
      layoutDetails.put("LAYOUT_ID", layoutId);
      layoutDetails.put("LAYOUT_NAME", layoutName);
      // GROUPS and FIELDS are required JSON strings, and a missing one fails parsing and gives the
      // generic error status, while RULES may be left out and then defaults to an empty array.
      layoutDetails.put("GROUP_SEQ_VS_NAME", new JSONObject(requestObject.optString("GROUPS", null)));
      layoutDetails.put("GROUP_SEQ_VS_FIELDS", new JSONObject(requestObject.optString("FIELDS", null)));
      layoutDetails.put("RULES", requestObject.has("RULES") ? new JSONArray(requestObject.optString("RULES", null)) : new JSONArray());
      layoutDetails.put("IS_COPY", requestObject.optBoolean("IS_COPY"));
      if (requestObject.optBoolean("IS_COPY")) {
        // A copy must name its parent, and a missing PARENT_LAYOUT_ID makes getLong throw and ends
        // in the generic error status.
        layoutDetails.put("PARENT_LAYOUT_ID", requestObject.getLong("PARENT_LAYOUT_ID"));
      }
      SULayoutHandler.saveLayout(layoutDetails, ResourceBundleMgr.getInstance().getBundle(requestObject));
      responseObject.put("sSTATUS", statusMsg);
    } catch (ADSSPException e) {
      LOGGER.log(Level.SEVERE, ":: Exception in setLayoutDetails ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", e.getMessage());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in setLayoutDetails ::" + e.getMessage(), e);
      responseObject.put("eSTATUS", "adssp.request.invalid.param.error");
    }
    com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
  }

  /**
   * Returns true only when every comma-separated entry is in allowedExtensions; entries are not
   * trimmed, and an empty string splits into one empty entry and so fails.
   */
  private static boolean isAllowedPhotoExtensions(String extensions) {
    try {
      String[] extensionsArray = extensions.split(",");
      for (String extension : extensionsArray) {
        if (!allowedExtensions.contains(extension)) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      // Any failure, such as a null argument, is logged and counted as not allowed, so the caller
      // rejects the request.
      LOGGER.log(Level.SEVERE, "::Exception in the isAllowedPhotoExtensions::" + e.getMessage(), e);
      return false;
    }
  }

}
