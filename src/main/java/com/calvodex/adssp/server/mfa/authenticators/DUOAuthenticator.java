package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Duo Security as a factor. A policy's Duo application (SSPDuoConfiguration, linked to policies
 * by SSPAuthConfigVsPolicies) names the API_HOSTNAME, the web application's INTEGRATION_KEY and
 * SECRET_KEY, the APPLICATION_KEY of web SDK 2, the WEB_SDK_VERSION (2, the signed iframe; 4, the
 * universal prompt, an OpenID Connect redirect), optionally the Auth API keys (I_KEY_AUTHAPI,
 * S_KEY_AUTHAPI) that tell whether a user is enrolled with Duo, and the USERNAME_FORMAT (macros
 * such as %userName%) that makes the Duo user name. Users verified once are kept in
 * SSPDuoAuthenticator.
 */
public class DUOAuthenticator implements MultiFactAuthenticatorInterface
{
	private static final Logger LOGGER = Logger.getLogger(DUOAuthenticator.class.getName());

	private static final String CONFIG = "SSPDuoConfiguration";
	private static final int SIGNATURE_EXPIRY_SECONDS = 300;
	private static final String V4_STATE = "DUO_V4_STATE";
	private static final String V4_TRANSACTION = "DUO_V4_TRANSACTION_ID";

	/** The callbacks of Duo's universal prompt that came back through a webview, by transaction. */
	private static final Map<String, JSONObject> V4_TRANSACTIONS = new ConcurrentHashMap<String, JSONObject>();

	/** The Duo application of the policy; empty when the policy has none. */
	public static JSONObject getServerProps(Long policyId)
	{
		JSONObject props = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(CONFIG));
			query.addSelectColumn(Column.getColumn(CONFIG, "*"));
			query.addJoin(new Join(CONFIG, "SSPAuthConfigVsPolicies", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "AUTH_ID"), MFAConfigurationHandler.DUO_VERIFICATION_ID, QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(CONFIG);
				for (Object column : row.getColumns()) {
					props.putOpt((String) column, row.get((String) column));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Duo settings of policy " + policyId + " not read", e);
		}
		return props;
	}

	public static boolean isAuthAPIConfigured(Long policyId)
	{
		return !getServerProps(policyId).optString("I_KEY_AUTHAPI", "").isEmpty();
	}

	/**
	 * Asks Duo's Auth API (preauth) whether the user can authenticate, that is, is enrolled; when
	 * Duo cannot be asked, the local record decides.
	 */
	public static boolean isDuoAuthApiEnrolled(String logonName, String domainName, Long policyId, Boolean locallyEnrolled)
	{
		JSONObject props = getServerProps(policyId);
		try {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("username", getDuoUserName(props, logonName, domainName));
			JSONObject answer = callAuthAPI(props, "/auth/v2/preauth", params);
			String result = answer.getJSONObject("response").optString("result");
			return "auth".equals(result) || "allow".equals(result);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Duo enrollment of " + logonName + " not asked: " + e);
			return Boolean.TRUE.equals(locallyEnrolled);
		}
	}

	/**
	 * A POST to the Auth API, signed as Duo's API asks: HMAC-SHA1 with the secret key over the
	 * date, method, host, path and sorted, encoded parameters.
	 */
	private static JSONObject callAuthAPI(JSONObject props, String path, TreeMap<String, String> params) throws Exception
	{
		String host = props.getString("API_HOSTNAME").toLowerCase(Locale.ENGLISH);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			body.append(body.length() > 0 ? "&" : "").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		SimpleDateFormat rfc2822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc2822.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = rfc2822.format(new Date());
		String canonical = date + "\nPOST\n" + host + "\n" + path + "\n" + body;
		String signature = hmac("HmacSHA1", props.getString("S_KEY_AUTHAPI"), canonical);
		JSONObject headers = new JSONObject();
		headers.put("Date", date);
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((props.getString("I_KEY_AUTHAPI") + ":" + signature).getBytes(StandardCharsets.UTF_8)));
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		HttpUtil.HttpResult result = HttpUtil.processHttpRequest("https://" + host + path, "POST", headers, body.toString());
		if (!result.isSuccess()) {
			throw new Exception("Duo answered " + result.getStatus());
		}
		return result.getContentAsJSONObject();
	}

	private static String encode(String value) throws Exception
	{
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String hmac(String algorithm, String key, String data) throws Exception
	{
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The Duo user name of the user, by the application's USERNAME_FORMAT (the logon name when none). */
	private static String getDuoUserName(JSONObject props, String logonName, String domainName) throws Exception
	{
		String format = props.optString("USERNAME_FORMAT", "");
		return format.isEmpty() ? logonName : TOTPUtil.getAccountName(format, domainName, logonName);
	}

	/** True when a Duo application makes its user names from the attribute. */
	public static boolean isCustomAttrInDuoUserName(String ldapName)
	{
		try {
			Iterator rows = CommonUtil.getPersistence().get(CONFIG, (Criteria) null).getRows(CONFIG);
			while (rows.hasNext()) {
				Object format = ((Row) rows.next()).get("USERNAME_FORMAT");
				if (format != null && format.toString().toLowerCase().contains("%" + ldapName.toLowerCase() + "%")) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Duo user name formats not read", e);
		}
		return false;
	}

	/** The universal prompt returns to the access URL's host, which must be a name, not an address or localhost. */
	public static boolean isValidAccessURLHostnameForDuoV4(String serverName)
	{
		if (serverName == null || serverName.trim().isEmpty() || "localhost".equalsIgnoreCase(serverName.trim())) {
			return false;
		}
		String host = serverName.trim();
		return !host.matches("[0-9.]+") && !host.contains(":");
	}

	// ------------------------------------------------------------------ universal prompt (v4)

	/** Keeps the code and state that Duo returned through a webview, for the session that waits on the transaction. */
	public static void updateDuoV4TransactionDetails(JSONObject duoV4Props, String transactionId)
	{
		V4_TRANSACTIONS.put(transactionId, duoV4Props);
	}

	/** True when the prompt was started for a webview transaction, so Duo returns to another web session. */
	public static boolean isDuoV4VerificationInSeparateWebSession(HttpSession session)
	{
		return session.getAttribute(V4_TRANSACTION) != null;
	}

	/** True when Duo has returned a code for the prompt this session started. */
	public static boolean hasDuoV4Response(HttpSession session)
	{
		return getV4Response(session) != null;
	}

	private static JSONObject getV4Response(HttpSession session)
	{
		Object transaction = session.getAttribute(V4_TRANSACTION);
		if (transaction != null) {
			return V4_TRANSACTIONS.get(transaction.toString());
		}
		if (session.getAttribute("DUO_CODE") != null) {
			return new JSONObject().put("DUO_CODE", session.getAttribute("DUO_CODE")).put("DUO_SESSION_STATE_RECEIVED", session.getAttribute("DUO_SESSION_STATE_RECEIVED"));
		}
		return null;
	}

	public static void clearDuoV4State(HttpSession session)
	{
		Object transaction = session.getAttribute(V4_TRANSACTION);
		if (transaction != null) {
			V4_TRANSACTIONS.remove(transaction.toString());
		}
		for (String name : new String[] {V4_STATE, V4_TRANSACTION, "DUO_CODE", "DUO_SESSION_STATE_RECEIVED"}) {
			session.removeAttribute(name);
		}
	}

	/** The URL of the universal prompt for the user, with a new state kept in the session. */
	private static String getV4AuthorizationURL(JSONObject props, String duoUserName, String redirectURI, HttpSession session, String transactionId) throws Exception
	{
		String state = UUID.randomUUID().toString().replace("-", "");
		session.setAttribute(V4_STATE, state);
		if (transactionId != null) {
			session.setAttribute(V4_TRANSACTION, transactionId);
			redirectURI = redirectURI + (redirectURI.contains("?") ? "&" : "?") + "duoV4TransactionID=" + encode(transactionId);
		}
		String clientId = props.getString("INTEGRATION_KEY");
		String request = Jwts.builder()
				.claim("response_type", "code").claim("scope", "openid").claim("client_id", clientId)
				.claim("redirect_uri", redirectURI).claim("state", state).claim("duo_uname", duoUserName)
				.setExpiration(new Date(System.currentTimeMillis() + SIGNATURE_EXPIRY_SECONDS * 1000L))
				.signWith(SignatureAlgorithm.HS512, props.getString("SECRET_KEY").getBytes(StandardCharsets.UTF_8)).compact();
		return "https://" + props.getString("API_HOSTNAME") + "/oauth/v1/authorize?response_type=code&client_id=" + encode(clientId) + "&request=" + encode(request);
	}

	/**
	 * Exchanges the code Duo returned for its token and checks that it was issued for this state
	 * and user; true when the user passed.
	 */
	private static boolean verifyV4Response(JSONObject props, JSONObject duoResponse, String duoUserName, String redirectURI, HttpSession session) throws Exception
	{
		Object expectedState = session.getAttribute(V4_STATE);
		if (expectedState == null || !expectedState.equals(duoResponse.optString("DUO_SESSION_STATE_RECEIVED"))) {
			return false;
		}
		String host = props.getString("API_HOSTNAME");
		String tokenURL = "https://" + host + "/oauth/v1/token";
		String clientId = props.getString("INTEGRATION_KEY");
		byte[] secret = props.getString("SECRET_KEY").getBytes(StandardCharsets.UTF_8);
		String assertion = Jwts.builder().setIssuer(clientId).setSubject(clientId).setAudience(tokenURL).setId(UUID.randomUUID().toString())
				.setExpiration(new Date(System.currentTimeMillis() + SIGNATURE_EXPIRY_SECONDS * 1000L)).signWith(SignatureAlgorithm.HS512, secret).compact();
		HttpUtil.HttpResult result = HttpUtil.postHttpResponse(tokenURL, "grant_type", "authorization_code", "code", duoResponse.getString("DUO_CODE"),
				"redirect_uri", redirectURI, "client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer", "client_assertion", assertion);
		if (!result.isSuccess()) {
			return false;
		}
		Claims claims = Jwts.parser().setSigningKey(secret).parseClaimsJws(result.getContentAsJSONObject().getString("id_token")).getBody();
		return duoUserName.equalsIgnoreCase(String.valueOf(claims.get("preferred_username"))) && clientId.equals(claims.getAudience());
	}

	// ------------------------------------------------------------------ signed iframe (v2)

	/** The request the Duo iframe is opened with: the Duo-signed and the application-signed user, joined by a colon. */
	static String signRequest(String integrationKey, String secretKey, String applicationKey, String duoUserName, long nowSeconds) throws Exception
	{
		String payload = duoUserName + "|" + integrationKey + "|" + (nowSeconds + SIGNATURE_EXPIRY_SECONDS);
		return sign("TX", payload, secretKey) + ":" + sign("APP", payload, applicationKey);
	}

	private static String sign(String prefix, String payload, String key) throws Exception
	{
		String cookie = prefix + "|" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		return cookie + "|" + hmac("HmacSHA1", key, cookie);
	}

	/**
	 * The user the Duo iframe's response vouches for, when both its Duo part (AUTH) and the
	 * application part (APP) are signed right, unexpired and for this integration; else null.
	 */
	static String verifyResponse(String integrationKey, String secretKey, String applicationKey, String signedResponse, long nowSeconds) throws Exception
	{
		String[] parts = signedResponse == null ? new String[0] : signedResponse.split(":");
		if (parts.length != 2) {
			return null;
		}
		String authUser = parseSigned(parts[0], "AUTH", secretKey, integrationKey, nowSeconds);
		String appUser = parseSigned(parts[1], "APP", applicationKey, integrationKey, nowSeconds);
		return authUser != null && authUser.equals(appUser) ? authUser : null;
	}

	private static String parseSigned(String value, String prefix, String key, String integrationKey, long nowSeconds) throws Exception
	{
		String[] parts = value.split("\\|");
		if (parts.length != 3 || !prefix.equals(parts[0])) {
			return null;
		}
		String expected = hmac("HmacSHA1", key, parts[0] + "|" + parts[1]);
		if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8))) {
			return null;
		}
		String[] payload = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\\|");
		if (payload.length != 3 || !integrationKey.equals(payload[1]) || Long.parseLong(payload[2]) < nowSeconds) {
			return null;
		}
		return payload[0];
	}

	// ------------------------------------------------------------------ the factor

	@Override
	public void getConfiguration(Long configId, Long authId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "CONFIG_ID"), configId, QueryConstants.EQUAL));
		JSONObject config = new JSONObject();
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(CONFIG);
			for (Object column : row.getColumns()) {
				if (!String.valueOf(column).startsWith("S_KEY") && !"SECRET_KEY".equals(column) && !"APPLICATION_KEY".equals(column)) {
					config.putOpt((String) column, row.get((String) column));
				}
			}
		}
		responseObject.put("DUO_CONFIGURATION", config);
	}

	@Override
	public boolean setConfiguration(Long configId, JSONObject dataObject, JSONObject responseObject) throws Exception
	{
		DataObject config = CommonUtil.getPersistence().get(CONFIG, new Criteria(Column.getColumn(CONFIG, "CONFIG_ID"), configId, QueryConstants.EQUAL));
		boolean isNew = config.isEmpty();
		Row row = isNew ? new Row(CONFIG) : config.getFirstRow(CONFIG);
		row.set("CONFIG_ID", configId);
		String[] columns = {"API_HOSTNAME", "INTEGRATION_KEY", "SECRET_KEY", "APPLICATION_KEY", "WEB_SDK_VERSION", "USERNAME_FORMAT", "I_KEY_AUTHAPI", "S_KEY_AUTHAPI", "I_KEY_DMP", "S_KEY_DMP"};
		for (String column : columns) {
			if (dataObject.has(column)) {
				row.set(column, "WEB_SDK_VERSION".equals(column) ? Integer.valueOf(dataObject.getInt(column)) : dataObject.optString(column));
			}
		}
		if (isNew) {
			config.addRow(row);
			CommonUtil.getPersistence().add(config);
		} else {
			config.updateRow(row);
			CommonUtil.getPersistence().update(config);
		}
		responseObject.put("sSTATUS", "adssp.common.text.success_update");
		return true;
	}

	/** "TRUE" when the user has passed Duo before (and, with the Auth API, Duo still knows the user). */
	@Override
	public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
	{
		return EnrollmentHandler.isDuoEnrollmentRegistered(loginId) ? "TRUE" : "FALSE";
	}

	/** Enrolling is passing Duo once: the same check as authenticating, then the user is kept as enrolled. */
	@Override
	public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		EnrollmentToken token = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
		if (verify(token.getLoginId(), token.getPolicyId(), requestObject, responseObject)) {
			EnrollmentHandler.setEnrolledforDuo(token.getLoginId(), true);
			throw new ADSSPException("REGISTRATION_SUCCESS");
		}
	}

	@Override
	public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
		Long loginId = mfaProps.optLong("LOGIN_ID");
		Long policyId = mfaProps.optLong("POLICY_ID");
		if (verify(loginId, policyId, requestObject, responseObject)) {
			EnrollmentHandler.setEnrolledforDuo(loginId, false);
			MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.DUO_VERIFICATION_ID, "adssp.login.tfa.duo_authenticator", 1, "adssp.common.text.success");
			throw new ADSSPException("VERIFICATION_SUCCESS");
		}
	}

	/**
	 * Checks the user's answer from Duo: the iframe's signed response (sig_response) for web SDK
	 * 2, the universal prompt's returned code for web SDK 4. Without an answer yet, puts what the
	 * client needs to ask Duo (DUO_SIG_REQUEST and DUO_HOST, or DUO_V4_REDIRECT_URL) into the
	 * response and gives false; a wrong answer is eSTATUS.
	 */
	private static boolean verify(Long loginId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		HttpSession session = (HttpSession) requestObject.opt("SESSION");
		JSONObject props = getServerProps(policyId);
		Properties user = ADAuthHandler.getLoginUserDetails(loginId);
		String duoUserName = getDuoUserName(props, user.getProperty("LOGIN_NAME"), user.getProperty("LOGIN_DOMAIN_NAME"));
		long now = System.currentTimeMillis() / 1000L;
		if (props.optInt("WEB_SDK_VERSION", 2) == 4) {
			String redirectURI = requestObject.optString("REQUEST_URL", "") + "/DuoCallback";
			JSONObject duoResponse = getV4Response(session);
			if (duoResponse == null) {
				responseObject.put("DUO_V4_REDIRECT_URL", getV4AuthorizationURL(props, duoUserName, redirectURI, session, requestObject.optString("duoV4TransactionID", null)));
				return false;
			}
			boolean passed = verifyV4Response(props, duoResponse, duoUserName, redirectURI, session);
			clearDuoV4State(session);
			if (!passed) {
				responseObject.put("eSTATUS", "adssp.login.tfa.duo_verification_failed");
			}
			return passed;
		}
		String signedResponse = requestObject.optString("sig_response", null);
		if (signedResponse == null) {
			responseObject.put("DUO_SIG_REQUEST", signRequest(props.getString("INTEGRATION_KEY"), props.getString("SECRET_KEY"), props.getString("APPLICATION_KEY"), duoUserName, now));
			responseObject.put("DUO_HOST", props.getString("API_HOSTNAME"));
			return false;
		}
		String verifiedUser = verifyResponse(props.getString("INTEGRATION_KEY"), props.getString("SECRET_KEY"), props.getString("APPLICATION_KEY"), signedResponse, now);
		if (!duoUserName.equals(verifiedUser)) {
			responseObject.put("eSTATUS", "adssp.login.tfa.duo_verification_failed");
			return false;
		}
		return true;
	}

	@Override
	public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
	{
		JSONObject props = getServerProps(requestObject.optLong("POLICY_ID"));
		responseObject.put("DUO_HOST", props.optString("API_HOSTNAME", ""));
		responseObject.put("DUO_WEB_SDK_VERSION", props.optInt("WEB_SDK_VERSION", 2));
	}

	/** Forgets that the users passed Duo; they enroll again at their next sign-in. */
	@Override
	public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject requestObject) throws Exception
	{
		TOTPUtil.removeEnrollment(domainName, users, isIN, loginId, "SSPDuoAuthenticator", "USER_LOGIN_ID", MFAConfigurationHandler.DUO_VERIFICATION_ID);
	}
}
