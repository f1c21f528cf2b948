/*
 * Gathers static helpers shared across the server: they parse an HTTP request into a JSONObject,
 * write responses (or hand them to a mobile forward), handle cookies and headers, resolve host and
 * client IP, do paging arithmetic, convert JSON and time values, check domain names and copy
 * policy configuration rows from one policy to another. Policy copying runs
 * replicateConfiguration, then fetchConfigRecordValues and createConfigRecord for each table.
 * OAuth state rows are created, read, updated, deleted and purged in one table, keyed by a random
 * state string. A few static fields (crypt tag and cipher, SameSite value, demo flag) are filled
 * on first use and then reused. Many methods log exceptions and return a default instead of
 * throwing.
 */
package com.calvodex.adssp.server.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.start.StartupUtil;
import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.agent.AgentTaskExecutor;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.AdvancedPolicyHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.layout.PhotoUploadHandler;
import com.calvodex.adssp.server.util.file.FileUtil;
import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES128Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil
{
    /**
     * Class logger used by the catch blocks in this class; getDefaultLogger hands out a separately
     * named logger instead.
     */
    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());
    /**
     * Key names for status entries in response objects; getPolicyId checks the same "eSTATUS" text
     * to detect an error message from the policy check.
     */
    public static final String SUCCESS_RESPONSE = "sSTATUS";
    public static final String FAILURE_RESPONSE = "eSTATUS";

    public static final String SUPPORTED_CHARSETS[] = { "Big5", "EUC-JP", "EUC-KR", "GB2312", "ISO-2022-JP", "ISO-8859-1", "KOI8-R",
            "Shift_JIS", "US-ASCII", "UTF-8", "WINDOWS-1251", "X-WINDOWS-ISO2022JP"
    };
    public static final String UNIQUE_ID = "UNIQUE_ID";

    /*  Fields required for EncryptDecrypt  */
    private static String dynamicCryptTag = null;
    /**
     * Created by the first encryptAES128 call and reused afterwards; decryptAES128 tests it for
     * null and passes input through until then.
     */
    private static EnDecrypt cryptInstance = null;
    /**
     * Holds the SameSite value resolved once by getSameSiteValue; later changes to the stored
     * parameter are not seen until restart.
     */
    private static String sameSiteValue = null;
    public static final String SAME_SITE_NONE = "None";
    public static final String SAME_SITE_STRICT = "Strict";
    public static final String SAME_SITE_LAX = "Lax";
    public static final String CMDPROMPT = "cmd.exe";
    public static final String CMD_OPTION_EXECUTE_AND_TERMINATE = "/c";
    /**
     * Kept upper-cased so getSameSiteValue can match a configured value in any letter case by
     * upper-casing it before the lookup.
     */
    private static final ArrayList<String> SAMESITE_OPTIONS = new ArrayList<String>(
        Arrays.asList(SAME_SITE_NONE.toUpperCase(), SAME_SITE_STRICT.toUpperCase(), SAME_SITE_LAX.toUpperCase()));
    public static final String ADSCSRF = "adscsrf";
    public static final String ZCSRF_TMP = "_zcsr_tmp";
    /**
     * Raw "demo.isDemo" property text cached by isDemo; null means the file has not been read or
     * does not exist.
     */
    private static String isDemo = null;

    public static Logger getDefaultLogger()
    {
        // Returns the shared "SSPLogger" logger, not the class logger above.
        return Logger.getLogger("SSPLogger");
    }

    /**
     * @deprecated Use DBUtil
     */
    @Deprecated
    public static Persistence getPersistence(boolean... isFirstRetry)
    {
        // Passes the retry varargs through unchanged, so callers may omit them.
        return DBUtil.getPersistence(isFirstRetry);
    }

    /**
     * @deprecated Use DBUtil
     */
    @Deprecated
    public static ReadOnlyPersistence getCachedPersistence()
    {
        return DBUtil.getCachedPersistence();
    }

    /**
     * @deprecated Use DBUtil
     */
    @Deprecated
    public static Persistence getPersistenceLite()
    {
        return DBUtil.getPersistenceLite();
    }

    /**
     * Turns a string into the Java type for a java.sql.Types code: INTEGER and TINYINT give
     * Integer, BIGINT gives Long, BOOLEAN gives Boolean, and any other code returns the string as
     * is. For example ("42", Types.BIGINT) gives Long 42. A non-numeric value for a numeric type
     * throws NumberFormatException to the caller.
     */
    public static Object convertToType(String val, int type)
    {
        if (type == Types.INTEGER || type == Types.TINYINT)
        {
            return Integer.parseInt(val);
        }
        else if (type == Types.BIGINT)
        {
            return Long.parseLong(val);
        }
        else if (type == Types.BOOLEAN)
        {
            return Boolean.parseBoolean(val);
        }
        return val;
    }

    /**
     * Matches cookie names case-insensitively and keeps scanning, so when several cookies match,
     * the last one's value is returned. Returns an empty string when there are no cookies or no
     * match.
     */
    public static String getCookieValue(HttpServletRequest request, String strName)
    {
        Cookie[] cookie = request.getCookies();
        String strValue = new String();
        if (cookie != null)
        {
            for (int i = 0; i < cookie.length; i++)
            {
                String param = cookie[i].getName();
                if (param.equalsIgnoreCase(strName))
                {
                    strValue = cookie[i].getValue();
                }
            }

        }
        return strValue;
    }
    /**
     * Runs the command through cmd.exe with "/c", so the shell parses the whole string and exits
     * when it finishes. Returns the standard output lines joined with "\n"; exceptions from
     * starting or reading the process reach the caller.
     */
    public static String executeCommand(String command) throws Exception
    {
    	List<String> cmd = new ArrayList<String>(Arrays.asList(CMD_OPTION_EXECUTE_AND_TERMINATE, command));
    	Process process = null;
    	try {
    		process = ProcessBuilderWrapper.executeCommand(CMDPROMPT, cmd, null, null, true, null);
    		
    		// Standard output is read to the end before waitFor, so a child that writes a lot
    		// cannot block on a full pipe while this thread waits for it.
    		try(BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));) 
    		{
    			String lines = output.lines().collect(Collectors.joining("\n"));
    			process.waitFor();
    			
    			return lines;
    		}
    	}finally {
    		 // Destroys the process on every exit path, including a failed read, so no child
    		 // process is left running.
    		 if(process != null) {
    			 process.destroy();
    		 }
    	}
    }
    

    /**
     * Formats the current time in the JVM default time zone as day, month, year, hour, minute and
     * second joined by underscores, with no spaces or colons, so the result can go into file
     * names.
     */
    public static String getCurrentDateTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Treats the input as space-separated resource keys, looks each up in the default bundle and
     * joins the results, each followed by one space, so the output always ends with a space. For
     * "a.b c.d" the result is text(a.b) + " " + text(c.d) + " ". On a lookup failure the text
     * built so far is returned. Empty input gives an empty string.
     */
    public static String getLocalizedString(String fmtString)
    {
        StringBuilder fmtOutput = new StringBuilder();
        if (!StringUtil.isEmpty(fmtString))
        {
            try
            {
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                StringTokenizer st = new StringTokenizer(fmtString, " ");
                while (st.hasMoreTokens())
                {
                    fmtOutput.append(rb.getString(st.nextToken()));
                    fmtOutput.append(" ");
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception at getLocalizedString - " + e.getMessage(), e);
            }
        }
        return fmtOutput.toString();
    }

    /**
     * Copies every request parameter into reqObj by name, then adds session and cookie data.
     * ONE_AUTH_UNIQUE_TOKEN and DEVICE_ID are not copied raw: their values come from the mobile
     * helpers. Any failure is logged and reqObj keeps whatever was put in so far.
     */
    public static void parseRequest(HttpServletRequest request, JSONObject reqObj)
    {
        try
        {
            Enumeration<String> requestParameterNames = request.getParameterNames();
            while (requestParameterNames.hasMoreElements())
            {
                String requestParamName = requestParameterNames.nextElement();
                if (requestParamName.equalsIgnoreCase("ONE_AUTH_UNIQUE_TOKEN"))
                {
                    try
                    {
                        // Stores the token returned by validation, not the raw parameter; when
                        // validation throws, the key is left out of reqObj entirely.
                        String oneAuthUniqueToken = MobileOneAuthHandler.validateAndGetOneAuthToken(request);
                        reqObj.put("ONE_AUTH_UNIQUE_TOKEN", oneAuthUniqueToken);
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO, "Exception occurred :: " + e.getMessage(), e);
                    }
                }
                else if(requestParamName.equalsIgnoreCase("DEVICE_ID"))
                {
                    String deviceID = MobileUtil.getDeviceID(request);
                    reqObj.put(requestParamName, deviceID);
                }
                else
                {
                    reqObj.put(requestParamName, request.getParameter(requestParamName));
                }
            }

            // Runs after the parameter loop, so a parameter named SESSION, CONTEXT_PATH, LOCALE or
            // COOKIES is overwritten by the values these calls put in.
            setSessionInfo(request, reqObj);
            setCookieInfo(request, reqObj);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at parseRequest - " + e.getMessage(), e);
        }
    }

    public static void setSessionInfo(HttpServletRequest request, JSONObject reqObj)
    {
        try
        {
            // getSession() with no argument creates a session when none exists, so login id lookup
            // and the SESSION entry always refer to a live session.
            HttpSession session = request.getSession();
            Long admpLoginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (admpLoginId != null)
            {
                reqObj.put("ADMP_SESSION_LOGIN_ID", admpLoginId);
            }
            else
            {
                // Removes any login id left in a reused reqObj, so a request without a logged-in
                // session never carries an older id.
                reqObj.remove("ADMP_SESSION_LOGIN_ID");
            }
            if (session != null)
            {
                reqObj.put("SESSION", session);
            }
            reqObj.put("CONTEXT_PATH", request.getContextPath());
            // The locale comes from the bundle picked for this request, not from the server
            // default.
            Locale requestLocale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();
            reqObj.put("LOCALE", requestLocale);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at setSessionInfo - " + e.getMessage(), e);
        }
    }

    public static void setCookieInfo(HttpServletRequest request, JSONObject reqObj)
    {
        try
        {
            // COOKIES is only added when the request carries cookies; cookies that share a name
            // collapse to the last value read.
            Cookie[] cookies = request.getCookies();
            JSONObject cookieData = new JSONObject();
            if (cookies != null)
            {
                for (Cookie cookie : cookies)
                {
                    cookieData.put(cookie.getName(), cookie.getValue());
                }
                reqObj.put("COOKIES", cookieData);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at setCookieInfo - " + e.getMessage(), e);
        }
    }

    /**
     * Resolves a host to its canonical name and IP. Wildcard or loopback input is reported as the
     * local machine's canonical name with IP 127.0.0.1. If resolution throws, the finally block
     * still fills both fields, falling back to the input string, so callers always get "ip" and
     * "host".
     */
    public static JSONObject getHostDetails(String host) throws Exception
    {
        String hostName = host;
        String hostIP = host;

        JSONObject result = new JSONObject();
        try
        {
            InetAddress addr = InetAddress.getByName(host);

            if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress())
            {
                hostName = addr.getCanonicalHostName();
                hostIP = addr.getHostAddress();
            }
            else
            {
                hostName = InetAddress.getLocalHost().getCanonicalHostName();
                hostIP = "127.0.0.1";
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at getHostDetails - " + e.getMessage(), e);
        }
        finally {
            result.put("ip", hostIP);
            result.put("host", hostName);
        }
        return result;
    }
    
    /**
     * Same lookup as the single-argument version, but cached in the HTTP session held under
     * "SESSION" in requestObject. When the session already has both HOST_NAME and IP_ADDRESS, they
     * are returned without a DNS query.
     */
    public static JSONObject getHostDetails(JSONObject requestObject, String host) throws Exception
    {
    	  String hostName = host;
          String hostIP = host;

          JSONObject result = new JSONObject();
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        if (session != null)
		{
            String hostNameFromSession = (String) session.getAttribute("HOST_NAME");
            String hostIPFromSession = (String) session.getAttribute("IP_ADDRESS");
            // Both cached values must be present and non-empty; if either is missing, the host is
            // resolved again.
            if ((hostNameFromSession != null && !hostNameFromSession.equals(""))
                && (hostIPFromSession != null && !hostIPFromSession.equals("")))
            {
				result.put("ip", hostIPFromSession);
				result.put("host", hostNameFromSession);
				return result;
		 	}
        }
        try
        {
            InetAddress addr = InetAddress.getByName(host);
            if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress())
            {
            	hostName = addr.getCanonicalHostName();
            	hostIP = addr.getHostAddress();
		  }
            else
            {
                addr = InetAddress.getLocalHost();
            	hostName =  addr.getCanonicalHostName();
            	hostIP= "127.0.0.1";
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at getHostDetails - " + e.getMessage(), e);
        }
        finally {
            result.put("ip", hostIP);
            result.put("host", hostName);
            // Caches whatever the finally block produced, including the raw input after a failed
            // lookup, so later calls in the same session return that value without retrying.
            if (session != null)
            {
                session.setAttribute("HOST_NAME", hostName);
                session.setAttribute("IP_ADDRESS", hostIP);
            }
        }
        return result;
    }
    
    /**
     * Returns the policy id when the permission check reports status true, throws ADSSPException
     * carrying the "eSTATUS" message when one is present, and otherwise returns null, for example
     * when no policy applies to the user.
     */
    public static Long getPolicyId(String domainName, String userName) throws Exception
    {
        Long policyId = null;
        JSONObject policyObject = PolicyHandler.checkPermission(domainName, userName);
        if (policyObject != null && policyObject.has("status") && policyObject.getBoolean("status"))
        {
            policyId = policyObject.getLong("policyId");
        }
        else if (policyObject != null && policyObject.has("eSTATUS"))
        {
            throw new ADSSPException(policyObject.optString("eSTATUS", null));
        }
        return policyId;
    }

    /**
     * Reads DOMAIN_NAME from the JSON text returned for the policy. Gives null when that key is
     * absent and an empty string when the lookup or parsing throws.
     */
    public static String getDomainName(Long policyId)
    {
        String domName = new String();
        try
        {            
            domName = (new JSONObject(APCUtil.getDomainName(policyId))).optString("DOMAIN_NAME", null);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception at getDomainName - " + ex.getMessage(), ex);
        }
        return domName;
    }

    /**
     * Loads the logging configuration file named by the java.util.logging.config.file system
     * property, picks every key ending with searchString and returns its value lower-cased with
     * one trailing underscore removed. A value "AUTH_" under a matching key becomes "auth". Order
     * follows the Properties key set, not the file.
     */
    public static List getLoggingProperties(String searchString)
    {
        List loggers = new ArrayList();
        Properties configFile = StartupUtil.getProperties(System.getProperty("java.util.logging.config.file"));
        for (Object props : configFile.keySet())
        {
            if (props.toString().endsWith(searchString))
            {
                String value = (String) configFile.get(props);
                loggers.add(removeUnderScore(value.toLowerCase()));
            }
        }
        return loggers;

    }

    /**
     * Removes a single trailing underscore only: "x__" becomes "x_".
     */
    public static String removeUnderScore(String record)
    {
        return (record.endsWith("_")) ? record.substring(0, record.length() - 1) : record;
    }

    public static void setResponseText(HttpServletRequest request, HttpServletResponse response, JSONObject resObj)
    {
        try
        {
            // Mobile-forward requests get the JSONObject handed to the mobile layer; all others
            // receive it as text through the shared response writer. Failures are logged, not
            // thrown.
            if (MobileUtil.isMobileForward(request))
            {
                MobileUtil.doMobileForward(request, response, resObj);
            }
            else
            {
                com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, resObj.toString());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at setResponseText - " + e.getMessage(), e);
        }
    }
    
    public static void setResponsePlainText(HttpServletRequest request, HttpServletResponse response, JSONObject resObj)
    {
        try
        {
            // Same branch as setResponseText, but non-mobile responses are written with content
            // type text/plain.
            if (MobileUtil.isMobileForward(request))
            {
                MobileUtil.doMobileForward(request, response, resObj);
            }
            else
            {
                com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, "text/plain", resObj.toString());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at setResponsePlainText - " + e.getMessage(), e);
        }
    }
    
    public static void setResponseJSON(HttpServletRequest request, HttpServletResponse response, JSONObject resObj)
    {
        try
        {
            // Same branch as setResponseText, but non-mobile responses are written through the
            // JSON writer.
            if (MobileUtil.isMobileForward(request))
            {
                MobileUtil.doMobileForward(request, response, resObj);
            }
            else
            {
                com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resObj.toString());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at setResponseJSON - " + e.getMessage(), e);
        }
    }

    /**
     * Compares each element's toString() with the target ignoring case, so a list holding Long 5
     * matches the string "5".
     */
    public static boolean listContainsString(List listToBeChecked, String stringToBeChecked)
    {
        Iterator listItr = listToBeChecked.iterator();
        while (listItr.hasNext())
        {
            Object temp = listItr.next();
            if (temp.toString().equalsIgnoreCase(stringToBeChecked))
            {
                return true;
            }
        }
        return false;
    }

    public static void markHttpOnly(HttpServletResponse response, String cookieName)
    {
        // Does nothing when the ENABLE_HTTPONLY parameter is "false" in any letter case; any other
        // value, including a missing one, lets the flags be added.
        if ("false".equalsIgnoreCase(ADSSPPersUtil.getSyMParameter("ENABLE_HTTPONLY")))
        {
            return;
        }
        Collection<String> head = response.getHeaders("Set-Cookie");
        Object[] headers = head.toArray();
        // For each existing Set-Cookie header whose text contains the cookie name, adds a further
        // header with "; HttpOnly; SameSite = Strict" appended; the original headers are left in
        // place.
        for (int i = 0; i < headers.length; i++)
        {
            String cookieObject = String.valueOf(headers[i]);
            if (cookieObject.contains(cookieName))
            {
                response.addHeader("Set-Cookie", cookieObject + "; HttpOnly; SameSite = Strict");
            }
        }
    }

    /**
     * Closes each AutoCloseable argument in its own try, so one failing close does not stop the
     * rest. Null and non-closeable arguments are skipped.
     */
    public static void closeResources(Object... resources)
    {
        for (Object resource : resources)
        {
            try
            {
                if (resource != null && (resource instanceof AutoCloseable))
                {
                    ((AutoCloseable) resource).close();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception at closeResources - " + e.getMessage(), e);
            }
        }
    }

    /**
     * Computes the page to show and its first record number from RECORDS_PER_PAGE, PAGE_NAVIGATION
     * and the total count. A page of -1 or past the end is moved to the last page. With count 25,
     * 10 per page and page -1: maxPageNav 2, remainder 5, so page 3 and START_COUNT 21. Zero
     * RECORDS_PER_PAGE throws ArithmeticException, which is logged, and navData is left unchanged.
     */
    public static void getRangeforNavData(JSONObject navData, int count)
    {
        try
        {
            int recPerPage = navData.getInt("RECORDS_PER_PAGE");
            int pageNav = navData.getInt("PAGE_NAVIGATION");
            int maxPageNav = count / recPerPage;

            if (pageNav == -1 || pageNav > maxPageNav)
            {
                // The last page is count / recPerPage, plus one when records are left over: 20
                // records give page 2, 21 give page 3.
                pageNav = ((count % recPerPage) == 0) ? maxPageNav : maxPageNav + 1;
            }

            int startCnt = 1 + (recPerPage * pageNav) - recPerPage;

            // Only reached when count is 0: the page becomes 0, so startCnt works out to 1 -
            // recPerPage. The page is then forced to 1 and START_COUNT to 0 to mark an empty list.
            if (pageNav <= 0)
            {
                pageNav = 1;
                startCnt = 0;
            }
            navData.put("START_COUNT", startCnt);
            navData.put("PAGE_NAVIGATION", pageNav);
            navData.put("TOTAL_COUNT", count);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception at getRangeforNavData - " + ex.getMessage(), ex);
        }
    }

    public static void setEndCntForNavData(JSONObject navData, int recSize)
    {
        try
        {
            int recPerPage = navData.getInt("RECORDS_PER_PAGE");
            int pageNav = navData.getInt("PAGE_NAVIGATION");
            // END_COUNT is the last record number shown: page 3, 10 per page and 5 rows fetched
            // give 30 - 10 + 5 = 25. Call it after getRangeforNavData, since it reads the page
            // number that method may have changed.
            navData.put("END_COUNT", (recPerPage * pageNav) - recPerPage + recSize);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception at setEndCntForNavData - " + ex.getMessage(), ex);
        }
    }

    public static String[] getArrayFromJSONArray(JSONArray ids)
    {
        // A null array is treated as empty, so the result is a zero-length array, never null.
        if (ids == null)
        {
            ids = new JSONArray();
        }
        String[] jsonArrayIds = new String[ids.length()];
        try
        {
            for (int i = 0; i < ids.length(); i++)
            {
                // optString turns each element into its string form, and a null element into an
                // empty string.
                jsonArrayIds[i] = ids.optString(i);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at getArrayFromJSONArray - " + e.getMessage(), e);
        }
        return jsonArrayIds;
    }

    public static ArrayList jsonArrayToArrayList(JSONArray ids)
    {
        // Elements keep their JSON types; null input gives an empty list, and a failure part way
        // keeps the elements added before it.
        ArrayList id = new ArrayList();
        try
        {
            if (ids != null)
            {
                for (int i = 0; i < ids.length(); i++)
                {
                    id.add(ids.get(i));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at jsonArrayToArrayList - " + e.getMessage(), e);
        }
        return id;
    }

    public static LinkedHashSet jsonArrayToLinkedHashSet(JSONArray ids)
    {
        LinkedHashSet id = new LinkedHashSet();
        try
        {
            if (ids != null)
            {
                for (int i = 0; i < ids.length(); i++)
                {
                    // Integers are widened to Long so that small and large numeric ids compare
                    // equal in the set: [1, 1] gives one element, Long 1. Insertion order is kept
                    // and duplicates are dropped.
                    if (ids.get(i) instanceof Integer)
                    {
                        id.add(new Long(((Integer) ids.get(i)).intValue()));
                    }
                    else
                    {
                        id.add(ids.get(i));
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at jsonArrayToArrayList - " + e.getMessage(), e);
        }
        return id;
    }

    public static ArrayList<Long> jsonArrayToArrayListLong(JSONArray ids)
    {
        ArrayList<Long> id = new ArrayList<Long>();
        try
        {
            if (ids != null)
            {
                for (int i = 0; i < ids.length(); i++)
                {
                    // getLong also converts numeric strings; the first element that cannot be read
                    // as a long ends the loop, and the elements before it stay in the list.
                    id.add(ids.getLong(i));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at jsonArrayToArrayListLong - " + e.getMessage(), e);
        }
        return id;
    }

    /**
     * Copies the rows of each listed table from fromPolicyId to copyPolicyId. The returned status
     * is only that of the last table, so an earlier failure can be hidden by a later success.
     * Table order matters: PolicyNotifications must come before PolicyNotificationsProps, because
     * createConfigRecord looks up the copied notification rows.
     */
    public static boolean replicateConfiguration(ArrayList configTableNames, String configIdColumn, Long fromPolicyId, Long copyPolicyId)
    {
        boolean status = false;

        String tempCritCol = configIdColumn;
        for (int i = 0; i < configTableNames.size(); i++)
        {
            // These two tables are keyed by POLICYCONFIG_ID rather than the caller's column; the
            // caller's column is put back after each table.
            if (configTableNames.get(i).equals("SSPPolicies") || configTableNames.get(i).equals("SSPPolicyDetails"))
            {
                configIdColumn = "POLICYCONFIG_ID";
            }
            ArrayList polRowVal = fetchConfigRecordValues((String) configTableNames.get(i), fromPolicyId, configIdColumn);
            status = createConfigRecord(polRowVal, (String) configTableNames.get(i), copyPolicyId, configIdColumn);
            configIdColumn = tempCritCol;
        }

        return status;
    }

    /**
     * Reads every row of the table whose key column equals configId and returns one Properties per
     * row, mapping column name to a typed value. Returns an empty list when no rows match or the
     * query fails.
     */
    public static ArrayList fetchConfigRecordValues(String configTableName, Long configId, String configIdColumn)
    {
        ArrayList al = new ArrayList();
        try
        {
            DataObject obj = null;
            // Props rows have no policy column, so they are reached by joining to their
            // notification rows on UNIQUE_ID and filtering on the notification's POLICY_ID.
            if(configTableName.equals("PolicyNotificationsProps"))
            {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyNotifications"));
                sq.addJoin(new Join("PolicyNotifications", "PolicyNotificationsProps",
                    new String[] { CommonUtil.UNIQUE_ID }, new String[] { CommonUtil.UNIQUE_ID }, Join.INNER_JOIN));
                Criteria cr = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"),
                    configId, QueryConstants.EQUAL);
                sq.setCriteria(cr);
                sq.addSelectColumn(Column.getColumn("PolicyNotificationsProps", "*"));
                obj = DataAccess.get(sq);
            }
            else
            {
                Criteria cr = new Criteria(Column.getColumn(configTableName, configIdColumn), configId, QueryConstants.EQUAL);
                obj = CommonUtil.getPersistence().get(configTableName, cr);
            }
            if (!(obj.isEmpty()))
            {
                Iterator it = obj.getRows(configTableName);
                while (it.hasNext())
                {
                    Properties prop = new Properties();
                    Row row = (Row) it.next();
                    if (row != null)
                    {
                        List columnList = row.getColumns();
                        for (int j = 0; j < columnList.size(); j++)
                        {
                            String column = (String) columnList.get(j);
                            String value = String.valueOf(row.get(column));
                            // Null columns are skipped because Properties rejects null values; the
                            // copied row then leaves those columns unset.
                            if (row.get(column) != null)
                            {
                                String columnType = row.getColumnType(column);
                                // The value is rendered to text and converted back through the
                                // column's metadata type, so createConfigRecord receives values
                                // matching the column types.
                                Object columnValue = MetaDataUtil.convert(value, columnType);
                                prop.put(column, columnValue);
                            }
                        }
                        al.add(prop);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at fetchConfigRecordValues - " + e.getMessage(), e);
        }
        return al;
    }

    /**
     * Builds one new row per Properties entry for the target policy and adds them all in a single
     * add call. Returns false, and logs, when any step throws, including the final add. Generated
     * or policy-specific keys are dropped, attachment folders are duplicated, and notification
     * UNIQUE_IDs are resolved against the target policy.
     */
    public static boolean createConfigRecord(ArrayList configValues, String configTableName, Long configId, String configIdColumn)
    {
        boolean status = true;
        try
        {

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < configValues.size(); i++)
            {
                Row r = new Row(configTableName);
                Properties props = (Properties) configValues.get(i);
                Enumeration e = props.keys();
				while(e.hasMoreElements())
				{
					 String key = (String)e.nextElement();
					 
	                // These keys are left out so the database fills them for the new rows: the
	                // condition id, the question id and type, the instance id, and UNIQUE_ID for
	                // the notification and RADIUS response tables.
	                if((key.equals("CONDITION_ID") && configTableName.equals("SSPPolicyLDAPCriteria"))
	                    || ((key.equals("QUESTION_ID") || key
	                        .equals("QUESTION_TYPE")) && configTableName
	                        .equals("SSPSecretQues")) || (key.equals("INSTANCE_ID") && configTableName.equals("TASK_INPUT"))
                        || (key.equals(UNIQUE_ID) && (configTableName.equals("PolicyNotifications") || configTableName
                            .equals("SSPRADIUSMFAResponseAttributes"))))
	                {
	                    continue;
	                }
                    else if(key.equals("MAIL_ATT_PATH") && configTableName.equals("PolicyNotifications"))
                    {
                        String sourceFolderPath = (String) props.get(key);
                        if(!StringUtil.isEmpty(sourceFolderPath))
                        {
                            // Gives each copied notification its own attachment folder named by
                            // the current millisecond and moves the source folder's files there;
                            // the row then points at the new folder.
                            String destFolderName = Long.toString(System.currentTimeMillis());
                            // The one-millisecond pause keeps the next copied notification from
                            // getting the same folder name within one run.
                            Thread.sleep(1);
                            String destFolderPath = "mail_attachments\\\\notification\\\\" + destFolderName;
                            r.set(key, destFolderPath);
                            FileUtil.moveSourceToDestDirectory(sourceFolderPath, destFolderPath, FileUtil.WHITE_LISTED_FILE_PATHS.MAIL_ATTACHMENTS, false);
                        }
                        else
                        {
                            r.set(key,props.get(key));
                        }
                    }
                    else if(key.equals(UNIQUE_ID) && configTableName.equals("PolicyNotificationsProps"))
                    {
                        // The property name is mapped to a notification id, and the copied
                        // PolicyNotifications row with that id under the new policy supplies the
                        // UNIQUE_ID. If that row is not found, the key stays unset on the new row.
                        int nId = (int) AdvancedPolicyHandler.NOTIFICATION_PROPS.opt((String)props.get("PROP_NAME"));
                        Criteria cr = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"),
                            configId, QueryConstants.EQUAL);
                        cr = cr.and(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"),
                            nId, QueryConstants.EQUAL));
                        DataObject dO = CommonUtil.getPersistence().get("PolicyNotifications", cr);
                        if(!dO.isEmpty())
                        {
                            Row ro = dO.getFirstRow("PolicyNotifications");
                            r.set(key,ro.get(key));
                        }
                    }
                    else if (key.equals(configIdColumn))
                    {
                        // The key column is pointed at the target policy instead of the source
                        // value.
                        r.set(key, configId);
                        continue;
                    }
                    else
	                {
	                	r.set(key,props.get(key));
	                }
				}
				if (configTableName.equals("SSPSecretQues"))
				{
				    // Secret-question rows also get POLICY_ID set to the target id, whatever the
				    // key column passed in.
				    r.set("POLICY_ID", configId);
				}
                dataObject.addRow(r);
            }
            CommonUtil.getPersistence().add(dataObject);
        }
        catch (Exception e)
        {
            status = false;
            logger.log(Level.SEVERE, "Exception at createConfigRecord - " + e.getMessage(), e);
        }
        return status;
    }

    public static HashMap getAgentVersionDetails()
    {
        return AgentTaskExecutor.getAgentVersion();
    }

    public static boolean isDevelopmentMode()
    {
        // True only for the text "true" in any letter case; a missing parameter gives false.
        return Boolean.valueOf(ADSSPPersUtil.getSyMParameter("DEVELOPMENT_MODE"));
    }

    /**
     * Milliseconds between the FILETIME epoch and the Java epoch, and FILETIME ticks of 100 ns per
     * millisecond, used by the conversions below.
     */
    private final static Long FILETIME_EPOCH_DIFF = 11644473600000L;
    private final static Long FILETIME_ONE_MILLISECOND = 10000L;

    public static Long getFileTimeFromSystemTime(String systemTime)
    {
        try {
            // Unparseable text is logged and returns 0 instead of throwing.
            return getFileTimeFromSystemTime(Long.parseLong(systemTime));
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception at getFileTimeFromSystemTime - "+ex.getMessage(),ex);
        }
        return 0L;
    }

    public static Long getFileTimeFromSystemTime(Long systemTime)
    {
        // Shifts Java milliseconds to the FILETIME epoch and scales to ticks: 0 gives (0 +
        // 11644473600000) * 10000 = 116444736000000000. A null argument throws
        // NullPointerException on unboxing.
        return (systemTime + FILETIME_EPOCH_DIFF) * FILETIME_ONE_MILLISECOND;
    }

    public static Long getSystemTimeFromFileTime(String fileTime)
    {
        try
        {
            // Unparseable text is logged and returns 0 instead of throwing.
            return getSystemTimeFromFileTime(Long.parseLong(fileTime));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception at getSystemTimeFromFileTime - " + ex.getMessage(), ex);
        }
        return 0L;
    }

    public static Long getSystemTimeFromFileTime(Long fileTime)
    {
        // The inverse of getFileTimeFromSystemTime: 116444736000000000 / 10000 - 11644473600000 =
        // 0. Integer division drops any sub-millisecond ticks.
        return (fileTime / FILETIME_ONE_MILLISECOND) - FILETIME_EPOCH_DIFF;
    }
    
    public static JSONObject getDefaultNavigationDetails()
    {
        JSONObject NavigationDetailsObj = new JSONObject();
        try
        {
            // First page, records 1 to 10, at 10 per page; the same shape getRangeforNavData and
            // setEndCntForNavData read and update.
            NavigationDetailsObj = new JSONObject("{\"START_COUNT\":1,\"END_COUNT\":10,\"RECORDS_PER_PAGE\":10,\"PAGE_NAVIGATION\":1}");
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception at getDefaultNavigationDetails - " + ex.getMessage(), ex);
        }
        return NavigationDetailsObj;
    }
    
    public static JSONObject getDiffOfTimeStamps(Long timeStampFrom, Long timeStampTo)
    {
        JSONObject diff = new JSONObject();
        try
        {
            // Each field holds the whole difference in that unit, not a remainder: 90000000 ms
            // gives DAYS 1, HOURS 25, MINUTES 1500, SECONDS 90000. Values are truncated toward
            // zero and negative when "to" is earlier.
            diff.put("DAYS", (timeStampTo - timeStampFrom) / (24 * 60 * 60 * 1000));
            diff.put("HOURS", (timeStampTo - timeStampFrom) / (60 * 60 * 1000));
            diff.put("MINUTES", (timeStampTo - timeStampFrom) / (60 * 1000));
            diff.put("SECONDS", (timeStampTo - timeStampFrom) / 1000);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception at getDiffOfTimeStamps - " + ex.getMessage(), ex);
        }
        return diff;
    }
    
    public static String getProfilePhotoPath(HttpServletRequest request)
    {
        try
        {
            // Returns an empty string when there is no logged-in credential, when the login
            // belongs to the role checked by isADSSPUser, or when the session has no photoAttrib.
            // Otherwise it writes the user's photo into the temp folder and returns its URL.
            Credential credential = AuthUtil.getUserCredential();
            if (credential == null)
            {
                return "";
            }
            HttpSession session = request.getSession();
            if (ADSSPRoleHandler.isADSSPUser(credential.getLoginId()) || session.getAttribute("photoAttrib") == null)
            {
                return "";
            }
            Properties userDetails = UserUtil.getUserObjectDetails(credential.getLoginName(), credential.getDomainName(), new String[] { "objectGUID",
                    "distinguishedName" });
            // The photo file is written first and then checked for on disk; if it was not written,
            // an empty string is returned.
            PhotoUploadHandler.createPhoto(userDetails.getProperty("objectGUID"), userDetails.getProperty("distinguishedName"),
                credential.getDomainName(), 1L, (String) session.getAttribute("photoAttrib"));
            if (new File("../webapps/adssp/temp/profilephotos/" + userDetails.getProperty("objectGUID") + ".jpeg").exists())
            {
                // The file-system prefix is swapped for the request's context path to build a URL:
                // with context "/ctx" and GUID g, this gives "/ctx/temp/profilephotos/g.jpeg".
                return "../webapps/adssp/temp/profilephotos/".replace("../webapps/adssp", request.getContextPath()) + userDetails.getProperty("objectGUID") + ".jpeg";
            }
            else
            {
                return "";
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception at getProfilePhotoPath - " + e.getMessage(), e);
        }
        return "";
    }
    public static String getCSRFCookieValue(HttpServletRequest req, HttpServletResponse res)
    {
        // Prefers a CSRF value set on this response's Set-Cookie headers, falling back to the
        // request cookies. Returns an empty string when the cookie name is empty or nothing
        // matches. A later match in either loop replaces an earlier one.
        String csrfCookieName = SecurityUtil.getCSRFCookieName(req);
        String csrfCookieValue = "";
        if (!StringUtil.isEmpty(csrfCookieName))
        {
            Collection<String> head = res.getHeaders("Set-Cookie");
            Object[] headers = head.toArray();
            for (int i = 0; i < headers.length; i++)
            {
                String csrfHeaderValue = String.valueOf(headers[i]);
                if (csrfHeaderValue.contains(csrfCookieName))
                {
                    // Takes the text after "name=" up to the header's first semicolon, so the
                    // value ends where the cookie attributes begin.
                    csrfCookieValue = csrfHeaderValue.substring(
                        csrfHeaderValue.indexOf(csrfCookieName + "=") + (csrfCookieName + "=").length(), csrfHeaderValue.indexOf(";"));
                }

            }
            if (StringUtil.isEmpty(csrfCookieValue))
            {
                Cookie[] cookie = req.getCookies();
                if (cookie != null)
                {
                    for (int i = 0; i < cookie.length; i++)
                    {
                        String param = cookie[i].getName();
                        if (param.equalsIgnoreCase(csrfCookieName))
                        {
                            csrfCookieValue = cookie[i].getValue();
                        }
                    }
                }
            }
        }
        return csrfCookieValue;
    }
    public static String getRelativeRequestURI(HttpServletRequest request){
		
		// Normalizes the URI first, then strips the context path when the URI starts with it:
		// "/ctx/a/b" with context "/ctx" gives "/a/b". With an empty context path the normalized
		// URI is returned whole.
		String reqURI=SecurityUtil.getNormalizedURI(request.getRequestURI());
		String contextPath= request.getContextPath();

        if(!StringUtil.isEmpty(reqURI) && !StringUtil.isEmpty(contextPath) && reqURI.startsWith(contextPath)){
			logger.log(Level.INFO, "getRelativeRequestUri :: contextPath : "+contextPath);
			reqURI=reqURI.replaceFirst(contextPath,"");
                }
            
		return reqURI;
          }

    /**
     * Fills the array with maxSize "-" placeholder strings; zero or a negative size gives an empty
     * array.
     */
    public static JSONArray createEmptyJsonArray(int maxSize)
    {
        JSONArray jArray = new JSONArray();
        try
        {
            for(int i=0;i<maxSize;i++)
            {
                jArray.put("-");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in createEmptyJsonArray " + e.getMessage(), e);
        }
        return jArray;
        
    }
    
    /* Encrypt Decrypt Util Methods */

    public static String getCryptTag()
    {
        // Generates a 20-character random tag on first use and keeps it in the static field. It
        // exists only in memory, so a new tag is made after each restart.
        if (dynamicCryptTag == null)
        {
            dynamicCryptTag = PersistenceUtil.generateRandomValue(20);
        }
        return dynamicCryptTag;
    }

    public static String encryptAES128(String plainStr)
    {
        // The cipher is created here on first use; decryptAES128 relies on this call having run.
        if (cryptInstance == null)
        {
            cryptInstance = new EnDecryptAES128Impl();
        }
        return cryptInstance.encrypt(plainStr, getCryptTag());
    }

    public static String decryptAES128(String encryptedString)
    {
        // Before any encryptAES128 call there is no cipher instance, and the input is returned
        // unchanged instead of decrypted.
        return cryptInstance == null ? encryptedString : cryptInstance.decrypt(encryptedString, getCryptTag());
    }
    
    public static boolean isRegisteredUser() {
        // Requires a valid license and no demo flag.
        return LicenseUtil.isValidLicenseApplied() && !(isDemo());
    }
    
    public static String getIPAddress(HttpServletRequest request) {

        String ipAddress = request.getHeader("X-FORWARDED-FOR") != null ? request.getHeader("X-FORWARDED-FOR") : request.getRemoteAddr();
        try {
            if(ipAddress.contains(",")) { 
                Pattern commaSeparatedValuesPattern = Pattern.compile("\\s*,\\s*");
                String[] remoteIpHeaderValue = commaSeparatedValuesPattern.split(ipAddress);
                ipAddress = remoteIpHeaderValue[0];
            }
            // Matches a dotted IPv4 address followed by ":port"; group 1 is the address without
            // the port. Other forms, such as IPv6 text, are left as they are.
            String ipv4Pattern = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])):(\\d+)\\s*";
            Pattern VALID_IPV4_PATTERN = null;
            VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
            Matcher mp = VALID_IPV4_PATTERN.matcher(ipAddress);
            if (mp.matches()) {
                ipAddress = mp.group(1);
            }
            // getByName on an IP literal does not need DNS; any name that fails to resolve lands
            // in the catch and falls back to the socket address.
            InetAddress inetAddr = InetAddress.getByName(ipAddress);
            if(inetAddr.isLoopbackAddress()) {
                ipAddress = request.getRemoteAddr();
            }
        } 
        catch (Exception ex) {
            ipAddress = request.getRemoteAddr();
            logger.log(Level.SEVERE, "Exception at getIPAddress - " + ex.getMessage(), ex);
        }
        return ipAddress;
    } 
    
    public static String removeUnsafeScripts(String source)
    {
        // Uses the request bound to the current thread, which may be null outside a request.
        return CommonUtil.removeUnsafeScripts(SecurityUtil.getCurrentRequest(), source);
    }
    public static String removeUnsafeScripts(HttpServletRequest request, String source)
    {
        String safeString = "";
        try
        {
            // Uses the request's context path to find the security filter settings, or the webapp
            // folder under server.home when there is no request. Any failure returns an empty
            // string rather than the unfiltered source.
            SecurityFilterProperties securityProps = SecurityFilterProperties.getInstance(request != null ? SecurityUtil.getContextPath(request)
                : new File(System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp").getCanonicalPath());
            XSSUtil xssUtil = securityProps.getXSSUtil("adsspExtendAntisamyFilter");
            safeString = xssUtil.filterXSS(source);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in the removeUnsafeScripts::" + e.getMessage(), e);
        }
        return safeString;
    }
    
	public static void escapeFormulaInjectionInJson(JSONObject jsonObject, String exportType) {
		// Only spreadsheet-style export types (xls, xlsx, csv, csvde, any letter case) are
		// escaped; for other types the object is left untouched. Every value is replaced by its
		// escaped string form, so numbers and nested objects become strings.
		if (!StringUtil.isEmpty(exportType) && (exportType.equalsIgnoreCase("xls")
				|| exportType.equalsIgnoreCase("csv")
				|| exportType.equalsIgnoreCase("csvde")
				|| exportType.equalsIgnoreCase("xlsx"))) {
			Set<String> keySet = jsonObject.keySet();
			for (String key : keySet) {
				jsonObject.put(key,
						StringUtil.escapeFormulaInjection(String.valueOf(jsonObject.opt(key))));
			}
		} else {
			return;
		}
	}
	
    public static Object getJsonArrayObject(Object object) {
      try{
        // Returns a parsed JSONArray when the object's text is a JSON array, otherwise the
        // original object; a null argument throws inside the try and is returned as null.
        JSONArray jsonArray = new JSONArray(object.toString());
        return jsonArray;
      }catch(Exception ex){
      }
      return object;
    }
    
    public static boolean isADSSPDomain(String domainName){
        // Exact match, ignoring case, against the product's built-in authentication domain name.
        return ("ADSelfService Plus Authentication").equalsIgnoreCase(domainName);
    }

    public static Boolean isLocalUserDomain(String domainName){
        return ("localusers.domain").equalsIgnoreCase(domainName);
    }
    
    public static Boolean isADDomain(String domainName) {
        // Any name that is neither the built-in domain nor the local-user domain counts as AD,
        // including null.
        return !(isADSSPDomain(domainName) || isLocalUserDomain(domainName));
    }
    
    public static Boolean isNonADDomain(String domainName) {
        // The exact complement of isADDomain.
        return (isADSSPDomain(domainName) || isLocalUserDomain(domainName));
    }
    
    public static String getValueFromRowOrPropertyFile(Row row, String columnNameInRow, String propertyKey,
        ADSSPResourceBundle rb)
    {
    	// Prefers the row's non-empty column value and otherwise falls back to the resource text
    	// for propertyKey, using the default bundle when rb is null. Failures give an empty
    	// string.
    	String valueForProperty = "";
    	try
    	{
    		if(rb==null)
    		{
        		rb = ResourceBundleMgr.getInstance().getBundle();	
    		}
    		if (row != null && !StringUtil.isEmpty((String) row.get(columnNameInRow)))
    		{
    			valueForProperty = (String) row.get(columnNameInRow);
    		}
    		else
    		{
    			 valueForProperty = rb.getString(propertyKey);
    		}
    	}
    	catch (Exception e)
    	{
    	    logger.log(Level.SEVERE, "Exception in getValueFromRowOrPropertyFile", e);
    	}
    	return valueForProperty;
    }
    
    public static String[] removeDuplicateString(String[] baseList, String[] additionalArray){
    	// Merges both arrays through a HashSet, so duplicates are dropped and the returned order
    	// is not the input order.
    	HashSet<String> hashSetWithoutDuplicate = new HashSet<>(Arrays.asList(baseList));
    	for(String additionalValue : additionalArray){
    		hashSetWithoutDuplicate.add(additionalValue);
    	}
    	String ArrayWithoutDuplicate[] = new String[hashSetWithoutDuplicate.size()];
    	hashSetWithoutDuplicate.toArray(ArrayWithoutDuplicate);
    	return ArrayWithoutDuplicate;
    }

    public static String adSelfServiceUserDomainNameTranslation(String domainName){
        try{
            Credential credential = AuthUtil.getUserCredential();
            // Uses login id 1 when no credential is present, so the translation then follows that
            // login's locale.
            Long loginId = (credential!=null?(Long)credential.getLoginId():1L);

            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
            Locale locale = ResourceBundleMgr.getInstance().getLocale(new Long(localeId));
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            // A domain equal to the built-in authentication name is replaced by its localized
            // text; a name containing it in parentheses has that part replaced. Other names, or a
            // failure, return the input unchanged.
            if(domainName.equalsIgnoreCase("ADSelfService Plus Authentication")){
                domainName = rb.getString("adssp.common.text.adssp_authentication");
            }else if(domainName.contains("(ADSelfService Plus Authentication)")){
                domainName = domainName.replaceAll("ADSelfService Plus Authentication" , rb.getString("adssp.common.text.adssp_authentication"));
            }
    	}catch (Exception e){
    	    logger.log(Level.SEVERE,"::Exception in the adSelfServiceUserDomainNameTranslation method :: "+e.getMessage(),e);
    	}
    	return domainName;
    }
    
    public static boolean isNullObject(Object object)
    {
        // Strings count as null when StringUtil.isEmpty says so, ArrayLists when empty, and any
        // other object only when it is null.
        if (object instanceof String)
        {
            return StringUtil.isEmpty((String) object);
        }
        if (object instanceof ArrayList)
        {
            return (object == null || ((ArrayList) object).isEmpty());
        }
        return (object == null);
    }

    public static void setNestedObjectProperty(JSONObject object, String propName)
    {
        // Parses the string stored under propName as JSON, removes that key and copies the nested
        // keys onto the parent, replacing existing keys with the same name. A value that is not
        // JSON text throws to the caller.
        if(object.has(propName))
        {
	        JSONObject nestedObject = new JSONObject(object.getString(propName));
	        object.remove(propName);//To remove the redundancy of key
	        Iterator it = nestedObject.keys();
	       
	        while (it.hasNext())
	        {
	            String key = (String)it.next();
	            object.put(key,nestedObject.get(key));
	        }
        }
    }
    public static boolean isValidDomainName(String domainName){
        boolean isValidDomainName = false;
        if(domainName!=null){
            // Names over 255 characters are rejected; otherwise each label must be 1 to 63
            // letters, digits or inner hyphens, and the last label must not be all digits.
            // "host-1" and "a.b.example" pass, "123" and "a.b.123" fail, and null gives false.
            if(domainName.length() > 255){
                isValidDomainName = false;
            }else{
                String DOTLESS_DOMAIN_NAME_REGEX = "^(?![0-9]+$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$";
                String DOMAIN_NAME_REGEX = "^([A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+(?![0-9]+$)[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$";
                Pattern dotlessDomainPattern = Pattern.compile(DOTLESS_DOMAIN_NAME_REGEX);
                Pattern domainPattern = Pattern.compile(DOMAIN_NAME_REGEX);
                isValidDomainName = dotlessDomainPattern.matcher(domainName).matches() || domainPattern.matcher(domainName).matches();
            }
            
        }
        return isValidDomainName;
    }
    
    /**
     * Check if the new domain is the current domain itself or one of its parent domains,
     * i.e. the current domain ends with the new domain name (case-insensitive).
     * Hyphens and dots of the new domain name are escaped with a backslash so that they are matched literally.
     * ^([a-zA-Z0-9-]+\.)*escaped new domain name$
     * For example :
     * new domain name = a1.b-c
     * current domain name = x-.y.a1.b-c
     * Here escaped new domain name will be a1\.b\-c.
     * @param currentDomainNme
     * @param newDomainName
     * @return true if the new domain is the current domain or a parent of it
     */
    public static boolean isParentDomain(String currentDomainNme, String newDomainName){
        
        // Lower-cases both names, escapes dots and hyphens in the new name and anchors it at the
        // end, so only whole labels can come before it. "corp.example.com" matches new name
        // "example.com", but "notexample.com" does not, because the prefix must end in a dot.
        currentDomainNme = currentDomainNme.toLowerCase();
        newDomainName = newDomainName.toLowerCase();
        String escapedNewDomainName = newDomainName.replaceAll("[-.]", "\\\\$0");
        String parentDomainNameRegex = "^([a-zA-Z0-9-]+\\.)*" + escapedNewDomainName + "$";
        
        return currentDomainNme.matches(parentDomainNameRegex);
    }
    
    /**
     * Check if the new domain is the current domain itself or one of its sub domains
     * @return true if the new domain is the current domain or a sub domain of it
     */
    public static boolean isSubDomain(String currentDomainNme, String newDomainName){
        // Swaps the arguments of isParentDomain: the new domain is a subdomain when the current
        // domain is its parent.
        return CommonUtil.isParentDomain(newDomainName, currentDomainNme);
    }
    
    public static Criteria getActionCriteria(String tableName, Long[] actionIDs) {
        // Matches rows whose ACTION_ID is one of the given ids or is null.
        Criteria crit = new Criteria(Column.getColumn(tableName, "ACTION_ID"), actionIDs, QueryConstants.IN);
          crit = crit.or(new Criteria(Column.getColumn(tableName, "ACTION_ID"), null, QueryConstants.EQUAL));

          return crit;
    }
    
        public static String getSSPAccessMode(HttpServletRequest request) {

        // Native apps report their mobile provider, other mobile clients report "MApp", and
        // everything else reports "WebPage".
        if (MobileUtil.isNativeApp(request)) {
            return MobileUtil.getMobileProvider(request);
        } else if (MobileUtil.isMobile(request)) {
            return "MApp";
        } else {
            return "WebPage";
        }
    }

    public static String getRequestURL(HttpServletRequest request) {

        String requestURL = ProxyUtil.getRequestURL(request).toString();
        requestURL = requestURL.replaceFirst(request.getRequestURI(), "");
        if (request.getContextPath() != null) {
            requestURL += request.getContextPath();
        }
        return requestURL;
    }
    
    public static String getSameSiteValue() {
        // Reads the parameter once and caches it. An empty or unknown value falls back to "None";
        // a valid value keeps the letter case it was stored with.
        if (sameSiteValue == null) {
            sameSiteValue = ADSSPPersUtil.getSyMParameter("SAME_SITE_VALUE");
            if (StringUtil.isEmpty(sameSiteValue) || !SAMESITE_OPTIONS.contains(sameSiteValue.toUpperCase())) {
                sameSiteValue = SAME_SITE_NONE;
            }
        }
        return sameSiteValue;
    }

    public static String createOAuthSessionState(JSONObject sessionStateDetails, Long expiryTime) {
        String sessionState = null;
        try {
            // Inserts one state row whose STATE is a fresh random UUID and returns that UUID; null
            // is returned when the insert fails. Missing APP_CONFIG_ID or LOGIN_ID are stored as 0
            // by optLong, and missing DATA as an empty string.
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            Row row = new Row("SSPOAuthStateSession");

            row.set("APP_CONFIG_ID", sessionStateDetails.optLong("APP_CONFIG_ID"));
            row.set("LOGIN_ID", sessionStateDetails.optLong("LOGIN_ID"));
            sessionState = UUID.randomUUID().toString();
            row.set("STATE", sessionState);
            row.set("DATA", sessionStateDetails.optString("DATA"));
            row.set("EXPIRY_TIME", expiryTime);

            dataObject.addRow(row);
            DBUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CommonUtil:: createSessionState : Exception - ", e);
        }
        return sessionState;
    }

    public static JSONObject getOAuthSessionState(String sessionState) {
        JSONObject sessionStateDetails = new JSONObject();
        if (sessionState != null) {
            try {
                // Copies every column of the first row matching the state into the result; an
                // unknown or null state gives an empty object.
                Criteria criteria = new Criteria(Column.getColumn("SSPOAuthStateSession", "STATE"), sessionState, QueryConstants.EQUAL);
                DataObject dataObject = DBUtil.getDataObject("SSPOAuthStateSession", criteria);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow("SSPOAuthStateSession");
                    List<String> cols = r.getColumns();
                    for (String col : cols) {
                        sessionStateDetails.put(col, r.get(col));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "CommonUtil:: getSessionState : Exception - ", e);
            }
        }
        return sessionStateDetails;
    }

    public static void updateOAuthSessionState(String sessionState, String attribute, Object value) {
        try {
            // Does nothing unless state, column name and value are all non-null; otherwise sets
            // that one column on the matching row.
            if (sessionState != null && attribute != null && value != null) {
                UpdateQuery updateQuery = new UpdateQueryImpl("SSPOAuthStateSession");
                Criteria criteria = new Criteria(Column.getColumn("SSPOAuthStateSession", "STATE"), sessionState, QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn(attribute, value);
                DBUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CommonUtil:: updateSessionState : Exception - ", e);
        }
    }

    public static void deleteOAuthSessionState(String sessionState) {
        try {
            // Removes the rows whose STATE equals the given value.
            Criteria criteria = new Criteria(Column.getColumn("SSPOAuthStateSession", "STATE"), sessionState, QueryConstants.EQUAL);
            DBUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CommonUtil:: deleteSessionState : Exception - ", e);
        }
    }

    public static void cleanOAuthSessionState() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("SSPOAuthStateSession");
            // Deletes rows whose EXPIRY_TIME is more than 3 hours (10,800,000 ms) in the past, so
            // expired states remain readable for that grace period.
            Criteria criteria = new Criteria(new Column("SSPOAuthStateSession", "EXPIRY_TIME"), (System.currentTimeMillis() - 3 * 60 * 60 * 1000), QueryConstants.LESS_THAN);
            deleteQuery.setCriteria(criteria);
            DBUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CommonUtil:: cleanSessionState : Exception - ", e);
        }
    }
    
    public static void setSamesite(HttpServletRequest request, HttpServletResponse response, String cookieName,
        String cookieValue)
    {
        // Acts only over HTTPS, judged by the X-Forwarded-Proto header when present, and only when
        // HTTPS access is enabled and the response already has Set-Cookie headers.
        String reqProtocol = request.getHeader("X-Forwarded-Proto") != null ? request.getHeader("X-Forwarded-Proto") : request.getScheme();
        if ("https".equalsIgnoreCase(reqProtocol) && AccessURLHandler.isHttpsEnabled()
            && response.getHeaders("Set-Cookie").size() != 0)
        {
            Collection<String> head = response.getHeaders("Set-Cookie");
            Object[] headers = head.toArray();
            boolean isCookieModified = false;
            for (int i = 0; i < headers.length; i++)
            {
                String cookieObject = String.valueOf(headers[i]);
                // A header for the cookie that lacks the requested SameSite text is rewritten with
                // Secure and that SameSite value.
                if (cookieObject.contains(cookieName + "=") && !(cookieObject.contains("SameSite= " + cookieValue)))
                {
                    // setHeader replaces every Set-Cookie header with this one, so the other
                    // headers still held in head are added back below.
                    response.setHeader("Set-Cookie", cookieObject + ";Secure;SameSite = " + cookieValue);
                    isCookieModified = true;
                    head.remove(cookieObject);
                }
            }
            // Re-adds the Set-Cookie headers that were not rewritten, which setHeader dropped.
            if (isCookieModified && head.size() > 0)
            {
                for (Object h : head)
                {
                    response.addHeader("Set-Cookie", String.valueOf(h));
                }
            }
        }
    }
    
    public static boolean isDemo() {
        
        // Reads demo.isDemo from conf/demo.conf under server.home on first call; only the exact
        // text "true" makes this return true. While the file is absent the field stays null, so
        // the file check repeats on each call.
        if(isDemo==null){
            try
            {
                String filehome = System.getProperty("server.home") + File.separator + "conf";
                Properties installprop = new Properties();
                File installFile = new File(filehome + File.separator + "demo.conf");
                if(installFile.exists()){
                    installprop.load(new FileInputStream(installFile));
                    isDemo = installprop.getProperty("demo.isDemo");
                }
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE,":: Exception in isDemo::"+ex.getMessage(),ex);
            }
        }
        return ("true".equals(isDemo));
    }
    
    public static void deleteCookie(String cookieName, HttpServletResponse response) {
        //Deleting the cookies.
        Cookie delCookie = new Cookie(cookieName,"");
        // Max-Age 0 makes the browser drop the cookie, but only one set with path "/" is matched.
        delCookie.setMaxAge(0);
        delCookie.setPath("/");
        response.addCookie(delCookie);
    }

}
