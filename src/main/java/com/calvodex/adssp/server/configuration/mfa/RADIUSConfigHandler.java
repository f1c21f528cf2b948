/*
 * Stores, reads and interprets the RADIUS second-factor server settings kept under the RADIUS
 * configuration table. setServerProps validates a request through RADIUSUtil before handing it to
 * MFAConfigurationHandler. getServerProps reads the stored row back and adds the option lists a
 * form needs, and getConfiguration builds on it to split the stored user-name pattern into prefix,
 * infix and suffix tokens with display labels. At login, getRadiusUserName expands that same
 * pattern, kept under RADIUS_USER_NAME, into the name sent to the RADIUS server, filling in domain
 * and directory values.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.mfa.util.RADIUSUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RADIUSConfigHandler {
    /**
     * Same value as the table-name literal passed to MFAConfigurationHandler by each method below.
     */
    public static final String RADIUS_TABLE_NAME = "SSPRadiusConfiguration";
    public static final String SUPPORTED_SERVER_PROTOCOL = "[\"PAP\",\"CHAP\",\"MSCHAP\",\"MSCHAP2\"]";
    public static final String SUPPORTED_AUTH_RETRIES = "[\"1\",\"2\",\"5\"]";
    public static final String SUPPORTED_TIME_OUT = "[\"5\",\"10\",\"15\",\"20\",\"30\",\"60\",\"90\",\"120\"]";
    /**
     * Pairs by index with the LABEL list below, e.g. index 1 "%domainFlatName%" shows as
     * "domain_flat_name"; "%%" is the empty token, labelled EMPTY.
     */
    public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX = "[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]";
    public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL = "[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]";
    /**
     * Once the JSON is parsed the entries are %\%, %@% and %%, because JSON unescapes the doubled
     * backslash; their labels below pair by index.
     */
    public static final String SUPPORTED_RADIUS_USER_INFIX = "[\"%\\\\%\",\"%@%\",\"%%\"]";
    public static final String SUPPORTED_RADIUS_USER_INFIX_LABEL = "[\"\\\\\",\"@\",\"EMPTY\"]";

    public RADIUSConfigHandler() {
    }

    /**
     * Validation runs before anything is stored; on failure the message is the localized text from
     * authBasedErrHandling, or the key itself when the map has none.
     */
    public static boolean setServerProps(final Long authId, final Long policyId, final Long configId, final JSONObject requestObject, final HashMap<String, String> authBasedErrHandling) throws Exception {
        if (RADIUSUtil.isValidRadiusServer(requestObject, authBasedErrHandling)) {
            boolean isSet = MFAConfigurationHandler.setServerDetails(authId, policyId, configId, "SSPRadiusConfiguration", requestObject);
            return isSet;
        }
        throw new Exception(authBasedErrHandling.get("adssp.admin.tfa.radius_server_invalid") != null ? authBasedErrHandling.get("adssp.admin.tfa.radius_server_invalid") : "adssp.admin.tfa.radius_server_invalid");
    }

    /**
     * Exceptions are printed and swallowed: if the stored lookup throws, the caller gets an empty
     * object rather than an error.
     */
    public static JSONObject getServerProps(final Long policyId, final Long authId) {
        JSONObject radiusProps = new JSONObject();
        try {
            radiusProps = MFAConfigurationHandler.getServerProps(authId, policyId, "SSPRadiusConfiguration");
            radiusProps.put("SUPPORTED_SERVER_PROTOCOL", new JSONArray("[\"PAP\",\"CHAP\",\"MSCHAP\",\"MSCHAP2\"]"));
            radiusProps.put("SUPPORTED_AUTH_RETRIES", new JSONArray("[\"1\",\"2\",\"5\"]"));
            radiusProps.put("SUPPORTED_TIME_OUT", new JSONArray("[\"5\",\"10\",\"15\",\"20\",\"30\",\"60\",\"90\",\"120\"]"));
            radiusProps.put("SUPPORTED_RADIUS_USER_PREFIX_SUFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"));
            radiusProps.put("SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL", new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]"));
            radiusProps.put("SUPPORTED_RADIUS_USER_INFIX", new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]"));
            radiusProps.put("SUPPORTED_RADIUS_USER_INFIX_LABEL", new JSONArray("[\"\\\\\",\"@\",\"EMPTY\"]"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return radiusProps;
    }

    /**
     * The incoming radiusUserName is overwritten; the result comes only from the pattern, domain
     * data and loginName. Example: "%domainFlatName%%\%%userName%" with flat name CORP and login
     * jdoe becomes "corp%\%jdoe" and then "corp\jdoe".
     */
    public static String getRadiusUserName(String radiusUserName, final JSONObject serverProps, final String domainName, final String loginName, final JSONObject responseObject) throws Exception {
    try {
        final String radiusUserPattern = serverProps.optString("RADIUS_USER_NAME", (String)null);
        // The case-insensitive test matches both %domainDNSName% and %capsDomainDNSName%; the
        // ternary replaces the lowercase form if present, otherwise the caps form. The DNS branch
        // wins over the flat-name branch, so only one domain token kind is expanded.
        if (radiusUserPattern.toLowerCase().contains("domainDNSName%".toLowerCase())) {
            final String domainDNSName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DNS_NAME");
            radiusUserName = (radiusUserPattern.contains("%domainDNSName%") ? radiusUserPattern.replace("%domainDNSName%", domainDNSName.toLowerCase()) : radiusUserPattern.replace("%capsDomainDNSName%", domainDNSName.toUpperCase()));
        }
        else if (radiusUserPattern.toLowerCase().contains("domainFlatName%".toLowerCase())) {
            final String domainFlatName = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_FLAT_NAME");
            radiusUserName = (radiusUserPattern.contains("%domainFlatName%") ? radiusUserPattern.replace("%domainFlatName%", domainFlatName.toLowerCase()) : radiusUserPattern.replace("%capsDomainFlatName%", domainFlatName.toUpperCase()));
        }
        else {
            radiusUserName = radiusUserPattern;
        }
        // Both the lowercase and caps user tokens are replaced, so either form may appear in the
        // pattern.
        if (radiusUserName.toLowerCase().contains("userName%".toLowerCase())) {
            radiusUserName = radiusUserName.replace("%userName%", loginName.toLowerCase());
            radiusUserName = radiusUserName.replace("%capsUserName%", loginName.toUpperCase());
        }
        // The UPN is fetched from the directory and its first value is used; a missing or empty
        // UPN raises the user-name error key.
        if (radiusUserName.toLowerCase().contains("userPrincipalName%".toLowerCase())) {
            final Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName, "DOMAIN_NAME");
            final ArrayList<String> attrList = new ArrayList<String>();
            attrList.add("userPrincipalName");
            String userPrincipalName = "";
            final Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
            if (userDetails.get("userPrincipalName") != null) {
                userPrincipalName = ((ArrayList<String>)userDetails.get("userPrincipalName")).get(0);
            }
            if ("".equals(userPrincipalName)) {
                throw new Exception("adssp.login.tfa.duoweb_username_error");
            }
            radiusUserName = radiusUserName.replace("%userPrincipalName%", userPrincipalName);
        }
        // Separator tokens are resolved before "%%" is removed. Example: "%%%@%%%" becomes "%%@%%"
        // and then "@". Removing "%%" first would leave "%@%" instead.
        radiusUserName = radiusUserName.replace("%\\%", "\\");
        radiusUserName = radiusUserName.replace("%@%", "@");
        radiusUserName = radiusUserName.replace("%%", "");
        // A result that is empty or only a separator means every name token was empty, so it is
        // rejected.
        if ("".equals(radiusUserName) || "\\".equals(radiusUserName) || "@".equals(radiusUserName)) {
            throw new Exception("adssp.login.tfa.duoweb_username_error");
        }
    }
    catch (Exception e) {
        // Only the user-name error is absorbed: it yields an empty name and sets
        // AUTH_ERROR_MESSAGE on responseObject. Any other exception, including one with a null
        // message, is rethrown.
        if (!"adssp.login.tfa.duoweb_username_error".equalsIgnoreCase(e.getMessage())) {
            throw e;
        }
        radiusUserName = "";
        responseObject.put("AUTH_ERROR_MESSAGE", (Object)"adssp.login.tfa.duoweb_username_error");
    }
    return radiusUserName;
}

    /**
     * Three outcomes: a stored pattern is split into tokens, a row with no pattern and no
     * SERVER_NAME gets form defaults, and anything else is returned as read.
     */
    public static JSONObject getConfiguration(final Long authId, final Long policyId) {
        final JSONObject radiusProps = getServerProps(policyId, authId);
        if (radiusProps.has("RADIUS_USER_NAME")) {
            final String radiusUserName = radiusProps.optString("RADIUS_USER_NAME");
            // The stored name is a sequence of %...% tokens: prefix, infix, suffix
            final Pattern pattern = Pattern.compile("%(.*?)%");
            final Matcher match = pattern.matcher(radiusUserName);
            // The lazy pattern makes successive find() calls take consecutive tokens.
            // "%domainFlatName%%\%%userName%" yields "%domainFlatName%", "%\%" and "%userName%",
            // and "%%" also matches as an empty token. Each missing match falls back to the
            // flat-name, backslash or user-name default.
            final String preFix = match.find() ? match.group(0) : "%domainFlatName%";
            final String inFix = match.find() ? match.group(0) : "%\\%";
            final String suFix = match.find() ? match.group(0) : "%userName%";
            radiusProps.put("RADIUS_PREFIX", preFix);
            radiusProps.put("RADIUS_INFIX", inFix);
            radiusProps.put("RADIUS_SUFIX", suFix);
            final List radiusPrefixes = CommonUtil.jsonArrayToArrayList(new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"));
            final List radiusInfixes = CommonUtil.jsonArrayToArrayList(new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]"));
            // indexOf maps the token to its label, e.g. "%capsUserName%" at index 5 gives
            // "USER_NAME". A token outside the list leaves no display value key at all.
            if (radiusPrefixes.contains(preFix)) {
                radiusProps.put("RADIUS_PREFIX_DISPLAY_VALUE", new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").optString(radiusPrefixes.indexOf(preFix)));
                // The EMPTY label is shown as blank text.
                if (radiusProps.optString("RADIUS_PREFIX_DISPLAY_VALUE").equalsIgnoreCase("EMPTY")) {
                    radiusProps.put("RADIUS_PREFIX_DISPLAY_VALUE", "");
                }
            }
            // The suffix is looked up in the prefix token list, since both positions accept the
            // same tokens.
            if (radiusPrefixes.contains(suFix)) {
                radiusProps.put("RADIUS_SUFFIX_DISPLAY_VALUE", new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").optString(radiusPrefixes.indexOf(suFix)));
                if (radiusProps.optString("RADIUS_SUFFIX_DISPLAY_VALUE").equalsIgnoreCase("EMPTY")) {
                    radiusProps.put("RADIUS_SUFFIX_DISPLAY_VALUE", "");
                }
            }
            if (radiusInfixes.contains(inFix)) {
                radiusProps.put("RADIUS_INFIX_DISPLAY_VALUE", new JSONArray("[\"\\\\\",\"@\",\"EMPTY\"]").optString(radiusInfixes.indexOf(inFix)));
                if (radiusProps.optString("RADIUS_INFIX_DISPLAY_VALUE").equalsIgnoreCase("EMPTY")) {
                    radiusProps.put("RADIUS_INFIX_DISPLAY_VALUE", "");
                }
            }
        } else if (!radiusProps.has("SERVER_NAME")){
            radiusProps.put("SERVER_PROTOCOL", new JSONArray("[\"PAP\",\"CHAP\",\"MSCHAP\",\"MSCHAP2\"]").get(0));
            radiusProps.put("TIME_OUT", new JSONArray("[\"5\",\"10\",\"15\",\"20\",\"30\",\"60\",\"90\",\"120\"]").get(0));
            radiusProps.put("RADIUS_PREFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(1));
            radiusProps.put("RADIUS_INFIX",new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(0));
            radiusProps.put("RADIUS_SUFIX",new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(2));
        }


        // Blanks any stored secret in the returned object, so it is never sent back to the caller.
        radiusProps.put("SERVER_SECRET","");

        return radiusProps;
    }
}
