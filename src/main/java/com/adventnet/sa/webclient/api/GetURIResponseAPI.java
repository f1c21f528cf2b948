/*
 * Serves requests from a parent application on behalf of a named user: it resolves the locale,
 * checks the parent's build number for report paths, then either returns a web-app resource as
 * Base64 or sets up the user's identity and handles the url or operation. `execute` stores the
 * locale, user ids, user type and a credential in the session. It then forwards to an internal
 * path through the request wrapper from `getWrappedRequest`, or answers one of several operations
 * with JSON. The wrapper decodes Base64 parameter values and adds the CSRF token as both a cookie
 * and a parameter for the forwarded target. Failures are printed and swallowed, and `execute`
 * returns null on every path.
 */
package com.adventnet.sa.webclient.api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.la.i18n.LocaleThreadLocal;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.security.WhiteListedRequestUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.handlers.domain.DomainHandler;
import com.calvodex.ela.server.distributed.ManagedServerProperties;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetURIResponseAPI {

  private Logger logger = Logger.getLogger("GetURIResponseAPI");
  /**
   * The instance is created lazily with double-checked locking. `volatile` lets other threads see
   * the fully built object.
   */
  private static volatile GetURIResponseAPI instance = null;


  public static GetURIResponseAPI getInstance() {
    if (instance == null) {
      synchronized (GetURIResponseAPI.class) {
        if (instance == null) {
          instance = new GetURIResponseAPI();
        }
      }
    }
    return instance;
  }

  public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    try
    {

      String url = request.getParameter("url");
      String operation = request.getParameter("operation");
      String isResource = request.getParameter("isResource");
      Locale userLocale = null;
      WhiteListedRequestUtil whiteListedRequest = new WhiteListedRequestUtil();
      // Mapping `index.html` to the report page also forces `isResource` to false. That sends it
      // through the build check below and keeps it out of resource mode.
      if(url != null && url.equalsIgnoreCase("index.html"))
      {
      url = "/log360Report.do";
      isResource =  "false";
      }

      // An explicit `locale` parameter is narrowed to a supported locale, and otherwise the locale
      // comes from the request. It is stored in the session before any branch runs, so even the
      // early-return paths set `USER_LOCALE`.
      if(request.getParameter("locale") != null)
      {
         userLocale = I18NUtil.getLocale(request.getParameter("locale"));  //No I18N
         userLocale = ResourceBundleMgr.getInstance().resolveWithSupportedLocale(userLocale);
      }
      else
      {
        userLocale = ResourceBundleMgr.getInstance().getLocale(request);
      }
      request.getSession().setAttribute("USER_LOCALE", userLocale);  //No I18N

      // Report paths need a parent build of at least 5417. A lower build gets a JSON body with
      // `ERROR_CODE` "0" and a message key rather than translated text, and no user setup is done.
      if(url != null && (url.contains("log360Report.do") || url.contains("ReportsAPI"))) {
        RestAPI restAPI = new RestAPI();
        Long parentAppId = CommonUtil.getProductId(CommonUtil.getParentAppName());
        restAPI.execute(parentAppId, "GET_PRODUCT_VERSION");
        Long Log360BuildNumber = restAPI.getResponseJSON().getLong("BUILD_NUMBER");
        if(Log360BuildNumber < 5417) {
          JSONObject data = new JSONObject();
          data.put("ERROR_CODE","0");
          data.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
          response.setContentType("application/json");
          response.getWriter().write(data.toString());
          return null;
        }
      }

      // In resource mode, for example "img/a.png" is read as "/img/a.png" from the web app. The
      // body is the Base64 text of the raw bytes. A missing resource is only logged and leaves the
      // body empty, and the method returns before any user lookup.
      if(isResource != null && Boolean.parseBoolean(isResource))
      {
        url = "/"+url;
        try{
          InputStream inputStreams = request.getSession().getServletContext().getResourceAsStream(url);
          if(inputStreams!=null)
          {
            byte[] data = IOUtils.toByteArray(inputStreams);
            response.getOutputStream().write(Base64.encodeBase64(data));     //No i18n
          }
          else
          {
            logger.log(Level.INFO, "Requested resource is not available : " + url); //No i18n
          }
        }
        catch(Exception e){e.printStackTrace();}
        return null;
      }

      String userName = request.getParameter("userName");
      String domainName = request.getParameter("domainName");
      String domainFlatName = request.getParameter("domainFlatName");
      String isProductUser = request.getParameter("isProductUser");



      // A product user always uses the fixed authentication domain name and ignores any
      // `domainFlatName` parameter. Otherwise a missing flat name is looked up from `domainName`,
      // and it stays null if that record has no `DOMAIN_FLAT_NAME`.
      if("true".equalsIgnoreCase(isProductUser)){
        domainFlatName = "EventLog Authentication";
      }

      if(domainFlatName == null){
        Long domainID = DomainHandler.getDomainID(domainName);
        JSONObject domainDetails = DomainHandler.getDomainDetailsJSON(domainID);
        domainFlatName = domainDetails.optString("DOMAIN_FLAT_NAME", null);
      }
      // `uId` goes into the credential and the `isAdminRole` check. The `loginId` derived from it
      // fills `USERID` and `USER_ID` and selects the `AaaUser` row.
      Long uId = AuthUtil.getUserId(userName,domainFlatName);
      Long loginId= CommonUtil.getLoginId(uId,domainFlatName);
      request.getSession().setAttribute("USERID", loginId);
      request.getSession().setAttribute("USER_ID", loginId);
      request.setAttribute("isLog360Request","true");
      LocaleThreadLocal.set(userLocale);
      SelectQuery sql = new SelectQueryImpl(new Table("AaaUser"));
      sql.addSelectColumn(Column.getColumn("AaaUser","*"));
      sql.setCriteria(new Criteria(Column.getColumn("AaaUser","USER_ID"), loginId, 0));
      DataObject userTypeDO = PersistenceDBUtil.getPersistence().get(sql);
      // Only the first matching row is read. With no row, `next()` throws, the outer catch
      // swallows it and nothing is written. `USER_TYPE` holds the text of the `FIRST_NAME` column.
      Iterator userType = userTypeDO.getRows("AaaUser");
      Row r = (Row)userType.next();
      request.getSession().setAttribute("USER_TYPE", String.valueOf(r.get("FIRST_NAME")));  //No I18N
      // The credential is set on the current thread and in the session before any forward, so the
      // dispatched target runs as this user.
      WritableCredential cred = new WritableCredential();
      cred.setUserId(uId);
      cred.setLoginName(userName);
      cred.setDomainName(domainFlatName);
      AuthUtil.setUserCredential(AuthUtil.transform(cred));
      response.setCharacterEncoding("UTF-8");
      request.getSession().setAttribute("com.adventnet.authentication.Credential", AuthUtil.transform(cred));
      // Branches are tried in order and the first match wins, so a url containing both ".do" and
      // "emberAPI" takes this path. Example: "/event/Foo.do" becomes "/Foo.do", then "/Foo", then
      // "/RestAPI/Foo". Every ".do" and every "/event" in the url is removed.
      if(url != null && url.contains(".do"))
      {
        logger.log(Level.INFO, "URL inside wrapper="+url);
        url = url.replaceAll("/event","");
        url = url.replace(".do","");
        url = "/RestAPI"+url;
        HttpServletRequestWrapper wrappedRequest = getWrappedRequest(request);
        request.getRequestDispatcher(url).forward(wrappedRequest, response);
      }
      else if(url != null && url.contains("emberAPI"))
      {
        request.setAttribute("isLog360Request","true");
        HttpServletRequestWrapper wrappedRequest = getWrappedRequest(request);
        whiteListedRequest.getRequestDispatcher(request,url.substring(url.indexOf("/emberAPI")),"/emberAPI").forward(wrappedRequest, response);
      }
      else if (url != null && url.matches("^\\/event\\/[\\w\\/]+$")) {
        request.setAttribute("isLog360Request","true");
        HttpServletRequestWrapper wrappedRequest = getWrappedRequest(request);
        whiteListedRequest
            .getRequestDispatcher(request, url.replace("/event", ""), "")
            .forward(wrappedRequest, response);
      }
      else if(url != null && url.contains("servlet"))
      {
        // Only Unarchive `servletAPI` urls lose "/event", and others are dispatched as given. The
        // session's `AAA_SYSTEM_SETTINGS` is replaced by an object holding just the locale.
        if(url.contains("servletAPI") && url.contains("Unarchive")) {
          url = url.replaceAll("/event","");
        }
        JSONObject settings = new JSONObject();
        settings.put("USER_LOCALE", userLocale);
        request.getSession().setAttribute("AAA_SYSTEM_SETTINGS", settings);
        request.setAttribute("isLog360Request","true");
        HttpServletRequestWrapper wrappedRequest = getWrappedRequest(request);
        whiteListedRequest.getRequestDispatcher(request, url, "/servlet").forward(wrappedRequest, response);
      }
      else if(url != null && url.contains("javascript/tz/"))
      {
        byte[] data = IOUtils.toByteArray(request.getSession().getServletContext().getResourceAsStream(url));
        response.getOutputStream().write(data);
      }

      else if(operation != null && operation.equalsIgnoreCase("getReportsList")) {
        JSONArray reportsList = new JSONArray();
        ADSResourceBundle rb = I18N.getInstance().getBundle(userLocale);
        // The tree is built for the session's `USERID`, the `loginId` set above. The migration
        // operation below uses the default admin id instead, so its result does not depend on the
        // caller.
        reportsList = ELAReportsUtil.getReportTreeForLog360(rb,new Long[]{(Long)request.getSession().getAttribute("USERID")});
        response.setContentType("application/json");  //No i18n
        response.getWriter().write(reportsList.toString());
      }
      else if(operation != null && operation.equalsIgnoreCase("getReportsMigrationData")) {
        Map<Object, Object> elaToADSReportId = ELAReportsUtil.getADSToELAReportId();
        JSONObject elaVsADSReportIdJson = new JSONObject(elaToADSReportId);
        ADSResourceBundle rb = I18N.getInstance().getBundle(userLocale);
        JSONArray reportsList = ELAReportsUtil.getReportTreeForLog360(rb,new Long[]{TechnicianUtil.getDefaultAdminUserID()});
        JSONObject result = new JSONObject();
        result.put("OLD_VS_ADS_REPORT_ID",elaVsADSReportIdJson); //No i18n
        result.put("REPORTS_LIST",reportsList); //No i18n
        response.setContentType("application/json"); //No i18n
        response.getWriter().write(result.toString());
      }
      else if(operation != null && operation.equalsIgnoreCase("getReportURLs")) {
        JSONObject reportURLs = new JSONObject();
        reportURLs = ELAReportsUtil.getReportsURLForLog360();
        response.setContentType("application/json");   //No i18n
        response.getWriter().write(reportURLs.toString());
      }
      else if(operation != null && operation.equalsIgnoreCase("getComplianceData")) {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request,response);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        response.setContentType("application/json");   //No i18n
        response.getWriter().write(Log360ComplianceDataHandler.fetchDataFromReportsForLog360(elarequestHandler).toString());
      }
      else if(operation != null && operation.equalsIgnoreCase("exportComplianceData")) {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(request,response);
        Log360ComplianceDataHandler.exportFromReportsForLog360(elarequestHandler, response);
      }
      else if(operation != null && ServerDetailsBean.getInstance().isAdminServer() && operation.equalsIgnoreCase("getChildProdCompDetails")){
        try {
          Long compId = new Long(request.getParameter("selectedProdComp"));
          ManagedServerProperties msProperties = ManagedServerProperties.getManagedServerProperties(compId);
          boolean isChildProdCompRunning = JumpToHandler.testConnection(msProperties.getBaseURL(),2500);
          response.getWriter().write(new JSONObject().put("IS_CHILD_PROD_COMP_RUNNING",isChildProdCompRunning).toString());
        } catch (Exception e) {
          logger.warning(e.getMessage());
          e.printStackTrace();
        }
      }
      else if(operation != null && operation.equalsIgnoreCase("isAdminRole")) {
        // The admin check uses `uId`, not the `loginId` stored in the session.
        response.getWriter().write(new JSONObject().put("IS_ADMIN_ROLE",UserHandler.isAdmin(uId)).toString());
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  /**
   * `getParameter` and `getParameterValues` both read the overridden `getParameterMap`, so the
   * target sees decoded, single values.
   */
  private HttpServletRequestWrapper getWrappedRequest(HttpServletRequest request) {
    return new HttpServletRequestWrapper(request){
      @Override
      public String getParameter(String name)
      {
        String[] values = (String[]) getParameterMap().get(name);
        String value =values != null ? values[0] : null;
        return value;
      }
      public String[] getParameterValues(String name)
      {
        return (String[]) getParameterMap().get(name);
      }
      @Override
      public Cookie[] getCookies() {
        Cookie[] reqCookies = super.getCookies();
        // The CSRF cookie is built from the wrapped request and appended after the existing
        // cookies. With no incoming cookies, the array holds only it.
        Cookie csrfCookie = new Cookie(SecurityUtil.getCSRFCookieName(request), SecurityUtil.getCSRFCookie(request));

        if (reqCookies == null) {
          return new Cookie[]{csrfCookie};
        }
        Cookie[] cookies = new Cookie[reqCookies.length + 1];
        System.arraycopy(reqCookies, 0, cookies, 0, reqCookies.length);
        cookies[reqCookies.length] = csrfCookie;
        return cookies;
      }
      @Override
      public Map getParameterMap()
      {
        // A new map is built on every call. Only the first value of each name is kept, so
        // multi-valued parameters become one-element arrays, and a null array becomes `{null}`.
        HashMap resultMap = new HashMap();
        Map<String, String[]> map = super.getParameterMap();
        String[] values = null;
        String value = null;
        for(Map.Entry<String, String[]> entry:map.entrySet())
        {
          values = entry.getValue();
          value = values != null ? values[0] : null;
          // Values that are URL-safe Base64 encoded (exact round trip) are replaced by their decoded text
          try {
            if (value != null) {
              // For example "YWJj" decodes to "abc", which re-encodes to "YWJj", so the value is
              // replaced. Padded "YQ==" decodes to "a" but re-encodes as "YQ" without padding, so
              // it is kept.
              String decodedValue = new String(Base64.decodeBase64(value), "UTF-8"); //No i18n
              if (value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes()))) {
                value = decodedValue;
              }
            }
          }
          catch (Exception e){e.printStackTrace();}
          values = new String[]{value};
          resultMap.put(entry.getKey(), values);
        }
        // The token is added last, so it overrides any incoming parameter with the same name.
        resultMap.put(SecurityUtil.getCSRFCookieName(request), new String[]{SecurityUtil.getCSRFCookie(request)});
        return resultMap;
      }
    };
  }

}
