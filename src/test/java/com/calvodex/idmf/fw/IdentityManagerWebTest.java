/*
 * Starts an embedded web service on a free loopback port inside a temporary server home, then
 * drives the identity-manager endpoints over HTTP with a signed-in session cookie and checks their
 * answers. Where a browser or end-user step can't be scripted, it calls handler classes or the
 * database directly. setUp writes the conf folder and a minimal web.xml before the service starts,
 * and every test relies on the port, session and server.home it sets; tearDown stops the service
 * and restores the property. The api and request helpers turn each call into an HTTP request under
 * /ssp, while proxy-backed request and response objects stand in for the container. All tests
 * share one database, so created names carry the per-run RUN suffix and several tests delete what
 * they create.
 */
package com.calvodex.idmf.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.service.WebService;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPAnalyzer;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessSpecifier;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureUtil;
import com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthUtils;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthHandler;
import com.calvodex.idmf.fw.iamapps.server.oauth.handler.IDMOAuthTokenHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLHandler;
import com.calvodex.idmf.fw.iamapps.server.saml.SSOSAMLUtil;
import com.calvodex.idmf.fw.license.alert.IDMLicenseAlertSchedule;
import com.calvodex.idmf.fw.util.IDMThreadLocal;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpPatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The identity manager in the self-service web application: its JSON:API front door, the
 * conditional-access policies, the SAML and OAuth providers of the configured applications, its
 * users and its licence alerts. The web application is this part's servlets and filters on the
 * database of home/conf/database_params.conf, signed in as the built-in admin.
 */
public class IdentityManagerWebTest {

    /**
     * As a class rule, JUnit creates this folder before setUp and deletes it after tearDown, so
     * the server home and everything written into it lives exactly as long as the class's tests.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * One service instance for the whole class: it is created and started once in setUp and
     * stopped and destroyed once in tearDown.
     */
    private static final WebService WEB = new WebService();
    /**
     * The first eight characters of a random UUID are hex digits. Appended to policy, application
     * and user names, they keep repeated runs against the same database clear of the
     * duplicate-name checks that some tests expect to fire.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The value server.home had before setUp replaced it, or null when it was unset; tearDown uses
     * it to choose between restoring and clearing the property.
     */
    private static String oldHome;
    /**
     * Chosen in setUp, written into the connector of server.xml and stored in the access URL, then
     * used to build every request URL.
     */
    private static int port;
    /**
     * Only the name=value part of the login's Set-Cookie header, sent back unchanged as the Cookie
     * header of every signed-in call.
     */
    private static String session;

    /**
     * With metadata-complete set to true, the container skips annotation scanning, so only the
     * filters and servlets listed here are deployed. Filters run in the order of their mappings:
     * the security filter first, then the conditional-access filter with an exclude pattern for
     * the JSON API paths, then the OAuth filter, which is mapped only under /sso/oauth.
     */
    private static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\" metadata-complete=\"true\">\n"
            + "<filter><filter-name>SecurityFilter</filter-name><filter-class>com.adventnet.iam.security.SecurityFilter</filter-class></filter>\n"
            + "<filter-mapping><filter-name>SecurityFilter</filter-name><url-pattern>/*</url-pattern></filter-mapping>\n"
            + "<filter><filter-name>CAPFilter</filter-name><filter-class>com.calvodex.idmf.fw.conditionalaccess.filter.CAPFilter</filter-class>"
            + "<init-param><param-name>exclude</param-name><param-value>/api/json/.*</param-value></init-param></filter>\n"
            + "<filter-mapping><filter-name>CAPFilter</filter-name><url-pattern>/*</url-pattern></filter-mapping>\n"
            + "<filter><filter-name>IDMOAuthFilter</filter-name><filter-class>com.calvodex.idmf.fw.iamapps.filter.IDMOAuthFilter</filter-class></filter>\n"
            + "<filter-mapping><filter-name>IDMOAuthFilter</filter-name><url-pattern>/sso/oauth/*</url-pattern></filter-mapping>\n"
            + servlet("FormLogin", "com.adventnet.authentication.servlet.FormLoginServlet", "/j_security_check")
            + servlet("JSONAPI", "com.calvodex.ads.fw.common.api.jsonapi.JSONAPIServlet", "/api/json/*")
            + servlet("IDMSAMLLogin", "com.calvodex.idmf.fw.iamapps.client.saml.IDMSAMLLoginServlet", "/iamapps/ssologin/*")
            + servlet("IDMOAuthApiValidation", "com.calvodex.idmf.fw.iamapps.client.oauth.IDMOAuthApiValidationServlet", "/sso/oauth/*")
            + servlet("MSSPUpdateProductDetails", "com.calvodex.ads.fw.onpremise.mssp.servlet.MSSPUpdateProductDetails", "/servlet/UpdateProductDetails")
            + "</web-app>\n";

    /**
     * Returns a servlet element and its mapping, joined by the same servlet-name in both. The
     * arguments are inserted without XML escaping, so callers pass plain names, class names and
     * patterns.
     */
    private static String servlet(String name, String className, String pattern) {
        return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + className + "</servlet-class></servlet>\n"
                + "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>\n";
    }

    /**
     * Order matters: the port must be known before server.xml is written, every file must exist
     * before the service is created, and the service must be running before the access URL is
     * stored and the admin signs in.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // Binding port 0 makes the operating system pick a free port. Closing the socket at the
        // end of the try releases it so the connector can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = home.newFolder("conf");
        // The sources are resolved against the working directory, so the tests must run from the
        // project root. Files.copy throws if any of the four files is absent, which fails setUp
        // before the service starts.
        for (String name : new String[] {"database_params.conf", "product.conf", "jaas.conf", "web.xml"}) {
            Files.copy(Paths.get("home", "conf", name), conf.toPath().resolve(name));
        }
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"-1\" shutdown=\"SHUTDOWN\">"
                + "<Service name=\"Catalina\"><Connector port=\"" + port + "\" address=\"127.0.0.1\" protocol=\"HTTP/1.1\"/>"
                + "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\"/></Engine>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        // Each line binds an implementation key to a class name as key=class. The file is written
        // fresh into the temporary conf, not copied, so these are the implementations this run
        // uses.
        Files.write(new File(conf, "ObjectFactory.properties").toPath(), ("IDM_USER_IMPL=com.calvodex.idmf.fw.user.IDMUserImpl\n"
                + "IDM_LICENSE_IMPL=com.calvodex.idmf.fw.license.IDMLicenseImpl\n"
                + "IDM_IAM_IMPL=com.calvodex.idmf.fw.sas.IDMIAMImpl\n"
                + "SCHEDULER_IMPL=com.calvodex.idmf.fw.scheduler.impl.IDMSchedulerImpl\n"
                + "IDM_APPLICATIONS=com.calvodex.adssp.server.api.idmf.IDMApplicationsDataProviderImpl\n"
                + "IDM_SCIM_APPLICATIONS=com.calvodex.adssp.server.api.idmf.IDMSCIMImpl\n"
                + "CONDITIONAL_ACCESS_IMPL=com.calvodex.adssp.server.api.idmf.IDMCAPDataProviderImpl\n"
                + "CONDITIONAL_ACCESS_DEVICES_API=com.calvodex.adssp.client.api.IDMCAPComputersSelectionAPI\n").getBytes(StandardCharsets.UTF_8));
        // newFolder creates webapps/ssp, and mkdirs then adds WEB-INF beneath it to receive the
        // generated web.xml.
        File webInf = new File(home.newFolder("webapps", "ssp"), "WEB-INF");
        webInf.mkdirs();
        Files.write(new File(webInf, "web.xml").toPath(), WEB_XML.getBytes(StandardCharsets.UTF_8));
        // setProperty returns the previous value, which is kept for tearDown. The property is set
        // before the service is created, so the service starts from the temporary home written
        // above.
        oldHome = System.setProperty("server.home", home.getRoot().getPath());
        WEB.create(null);
        WEB.start();
        // The stored access URL says https, while the connector speaks plain HTTP. For that reason
        // the tests compare only the endings of URLs the server builds, such as the IdP login URL
        // and the token endpoint.
        AccessURLHandler.updateAccessURLInDB(new JSONObject().put("PROTOCOL", "https").put("SERVER_NAME", "127.0.0.1").put("HOST", "127.0.0.1").put("PORT", port).put("CONTEXT", "/ssp"));
        // Form login as the built-in admin, with the domain name URL-encoded because it contains a
        // space. A 302 redirect is the success answer the assertion expects.
        HttpURLConnection login = request("POST", "/j_security_check", null, "j_username=admin&j_password=admin&domainName="
                + URLEncoder.encode("EventLog Authentication", "UTF-8") + "&AUTHRULE_NAME=Authenticator", null);
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderField("Set-Cookie");
        // Keeps the cookie up to its first ';', dropping attributes such as Path. If the header
        // had no ';', indexOf would return -1, substring would throw, and setUp would fail.
        session = cookie.substring(0, cookie.indexOf(';'));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Stopped before destroyed, reversing the create-then-start order of setUp.
        WEB.stop();
        WEB.destroy();
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    @Test
    public void frontDoorServesOnlySignedInKnownResources() throws Exception {
        // Without the session cookie, the JSON API answers 401 rather than returning data.
        assertEquals(401, request("GET", "/api/json/conditional-access/access-policy", null, null, null).getResponseCode());
        // With a valid session, an unknown resource name is answered with 404, so the 401 above
        // comes from the missing sign-in and not from the path.
        HttpURLConnection unknown = request("GET", "/api/json/no-such-resource", session, null, null);
        assertEquals(404, unknown.getResponseCode());
        JSONObject factors = api("GET", "conditional-access/access-factors", null);
        // At least four access factors must be offered; the policies below use the factor keys 1,
        // 2 and 3.
        assertTrue(factors.getJSONArray("data").length() >= 4);
    }

    @Test
    public void conditionalAccessPoliciesAreSavedAndChecked() throws Exception {
        // Factor 1 lists one trusted address, and the policy's feature has IS_ALLOW set to false,
        // so a request from that address is refused.
        JSONObject policy = api("POST", "conditional-access/access-policy", policy("Block " + RUN, "1",
                new JSONObject().put("1", ipFactor("203.0.113.9")), false));
        int policyId = policy.getJSONObject("data").getInt("id");
        JSONObject listed = api("GET", "conditional-access/access-policy", null);
        assertTrue(listed.toString().contains("Block " + RUN));
        // A policy with only a name and no factors, infix or features must be rejected with an
        // errors member.
        JSONObject noFactors = api("POST", "conditional-access/access-policy", new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("POLICY_NAME", "Empty " + RUN))));
        assertTrue(noFactors.has("errors"));
        // The same name with a different address is still rejected, so the check is on the name
        // and not on the factor content.
        JSONObject same = api("POST", "conditional-access/access-policy", policy("Block " + RUN, "1", new JSONObject().put("1", ipFactor("203.0.113.10")), false));
        assertTrue(same.has("errors"));
        // The listed address matches the policy and is refused. Any other address doesn't match,
        // so isAllowed reports it as allowed without consulting the specifier.
        assertFalse(isAllowed(policyId, "203.0.113.9"));
        assertTrue(isAllowed(policyId, "198.51.100.7"));
        api("DELETE", "conditional-access/access-policy/" + policyId, null);
        // After the delete, the list no longer contains the policy's name.
        assertFalse(api("GET", "conditional-access/access-policy", null).toString().contains("Block " + RUN));
    }

    @Test
    public void conditionalAccessAnalysisAllowsTheOfficeAddressInItsHoursAndRefusesTheRest() throws Exception {
        // Creates an allowing office policy whose hours include the current hour, followed by a
        // refusing policy for any other address or hour.
        int[] inHours = officePolicies(true);
        // An address inside the office network during office hours passes, while an address
        // outside it matches only the refusing policy.
        assertTrue(passesAnalysis("198.51.100.7", null));
        assertFalse(passesAnalysis("203.0.113.9", null));
        // a second-factor request that a RADIUS server or logon agent relays carries its user's address
        assertTrue(passesAnalysis("203.0.113.9", "198.51.100.7"));
        // Here the direct address is inside the office network, but the relayed one is outside it
        // and is refused. So once the relay header is present, its address decides the outcome
        // rather than the direct one.
        assertFalse(passesAnalysis("198.51.100.8", "203.0.113.9"));
        deletePolicies(inHours);
        // Now the office hours exclude the current hour and the refusing policy covers it, so even
        // the office address is refused.
        int[] outOfHours = officePolicies(false);
        assertFalse(passesAnalysis("198.51.100.7", null));
        deletePolicies(outOfHours);
    }

    @Test
    public void samlProviderSignsTheResponseOfAConfiguredApplication() throws Exception {
        // Asks the server for the IdP details of the custom SAML application type, including a
        // config identifier that the new application then takes as its own.
        JSONObject idp = api("GET", "idmapp-configuration?mTCall=getIDPConfigDetails&APP_NAME=custom_saml_app&SHA_METHOD=SHA256", null);
        String configIdentifier = idp.getString("CONFIG_IDENTIFIER");
        // Registers an IdP-initiated custom SAML application that signs its response with SHA-256.
        // The ACS URL and entity ID given here are what the response's Destination and Audience
        // are checked against.
        JSONObject app = api("POST", "idmapp-configuration", new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject()
                .put("APPLICATION_NAME", "Wiki " + RUN).put("DOMAIN_NAME", "wiki.test").put("IS_CUSTOM_APP", true).put("IS_SAML_ENABLED", true)
                .put("IS_IDP_INITIATED_FLOW", true).put("CONFIG_IDENTIFIER", configIdentifier).put("ACS_URL", "https://wiki.test/saml/acs")
                .put("ENTITY_ID", "https://wiki.test").put("SHA_METHOD", "SHA256").put("SIGNED_SAML_RESPONSE", "true").put("MODULES", 1))));
        JSONObject attributes = app.getJSONObject("data").getJSONObject("attributes");
        long appConfigId = attributes.getLong("APP_CONFIG_ID");
        // The login URL is compared only by its ending, because its scheme, host and port come
        // from the stored access URL.
        assertTrue(attributes.getString("IDP_LOGIN_URL").endsWith("/iamapps/ssologin/custom_saml_app/" + configIdentifier));

        // A known config identifier starts the IdP-initiated flow: the server redirects and sets a
        // SAML_REQ_ID cookie.
        HttpURLConnection login = request("GET", "/iamapps/ssologin/custom_saml_app/" + configIdentifier, null, null, null);
        assertEquals(302, login.getResponseCode());
        assertTrue(login.getHeaderField("Set-Cookie").startsWith("SAML_REQ_ID="));
        HttpURLConnection unknown = request("GET", "/iamapps/ssologin/custom_saml_app/nosuchconfig", null, null, null);
        // String.valueOf turns an absent header list into the text "null", so the check holds
        // whether the reply sets no cookies or only other ones.
        assertFalse(String.valueOf(unknown.getHeaderFields().get("Set-Cookie")).contains("SAML_REQ_ID="));

        Map<String, Object> attributesOfRequest = new HashMap<String, Object>();
        HttpServletRequest req = request(attributesOfRequest, "198.51.100.7");
        // Builds the response directly for a sample signed-in user, supplying the issuer
        // properties of the new application through its config ID.
        SSOSAMLHandler.setSAMLResponse(req, response(), SSOSAMLHandler.getSAMLIssuerProps(req, appConfigId), "custom_saml_app", appConfigId, null,
                new JSONObject().put("USERNAME", "alice@corp.test").put("LOGIN_ID", 1L).put("DIRECTORY_TYPE_ID", 0L), configIdentifier);
        // The MIME decoder tolerates line breaks inside the Base64 text, which the basic decoder
        // would reject.
        Document response = parse(new String(Base64.getMimeDecoder().decode((String) attributesOfRequest.get("SAML_RESPONSE")), StandardCharsets.UTF_8));
        assertEquals("https://wiki.test/saml/acs", response.getDocumentElement().getAttribute("Destination"));
        assertTrue(response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Audience").item(0).getTextContent().contains("https://wiki.test"));
        Element signed = response.getDocumentElement();
        // A parser without a schema doesn't know that ID is an ID attribute. Marking it on both
        // the response and the assertion lets the signature's reference URI resolve, whichever of
        // the two it signs.
        signed.setIdAttribute("ID", true);
        Element assertion = (Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        assertion.setIdAttribute("ID", true);
        // Takes the first Signature element in document order below the response root; this may
        // sit on the response itself or inside the assertion.
        Element signature = (Element) signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // The signature is validated with the public key of the certificate the application's
        // attributes report, so it is checked against the key the server publishes for this
        // application.
        DOMValidateContext context = new DOMValidateContext(SSOSAMLUtil.get509Cert(attributes.getString("CERTIFICATE")).getPublicKey(), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    @Test
    public void oauthProviderIssuesACodeAndTokensToARegisteredClient() throws Exception {
        // Reads the OAuth config identifier, client ID and client secret that the server proposes,
        // then registers an application with exactly those values.
        JSONObject idp = api("GET", "idmapp-configuration?mTCall=getIDPConfigDetails&APP_NAME=custom_saml_app", null);
        String config = idp.getString("OAUTH_CONFIG_IDENTIFIER");
        String clientId = idp.getString("OAUTH_CLIENT_ID");
        String secret = idp.getString("OAUTH_CLIENT_SECRET");
        // The registration allows a refresh token and one redirect URI. An authorization request
        // must then carry that same redirect URI.
        api("POST", "idmapp-configuration", new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject()
                .put("APPLICATION_NAME", "Tracker " + RUN).put("DOMAIN_NAME", "tracker.test").put("IS_CUSTOM_APP", true).put("IS_OAUTH_ENABLED", true)
                .put("MODULES", 8).put("OAUTH_CONFIG_IDENTIFIER", config).put("OAUTH_CLIENT_ID", clientId).put("OAUTH_CLIENT_SECRET", secret)
                .put("OAUTH_KEY_ALGORITHM", "RS256").put("SELECTED_OAUTH_FLOW", "SP").put("OAUTH_AUTH_METHOD", new JSONArray().put(1).put(2))
                .put("OAUTH_GRANT_TYPES", new JSONArray().put(1)).put("IS_REFRESH_TOKEN_ENABLED", true).put("SCOPE", 7)
                .put("LOGIN_REDIRECT_URI", new JSONArray().put(new JSONObject().put("URL", "https://tracker.test/callback"))))));
        String base = "/sso/oauth/" + config;
        // The discovery document's token endpoint must lie under this application's config path.
        JSONObject wellKnown = new JSONObject(read(request("GET", base + "/.well-known/openid-configuration", null, null, null).getInputStream()));
        assertTrue(wellKnown.getString("token_endpoint").endsWith(base + "/token"));

        // An authorization request with a valid client and redirect URI is answered with a
        // redirect and a cookie that identifies the buffered request.
        HttpURLConnection authorize = request("GET", base + "/authorize?client_id=" + clientId + "&redirect_uri=https://tracker.test/callback&response_type=code&scope=openid&state=s1", null, null, null);
        assertEquals(302, authorize.getResponseCode());
        // The regular expression keeps only the value of OAUTH_REQUEST_ID, dropping the name and
        // any attributes after the first ';'.
        String requestId = authorize.getHeaderField("Set-Cookie").replaceAll("^OAUTH_REQUEST_ID=([^;]*).*$", "$1");
        // the end user's sign-in completes the buffered request; the provider then issues the code
        Row buffer = DBUtil.getRowFromTable("IDMFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID", requestId);
        // Marks the buffered request as authenticated by user 1 with a password at the current
        // time. The row was read before this update, and only its AUTHORIZATION_ID is used below.
        DBUtil.updateRow("IDMFOAuthAuthorizationReqBuffer", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IDMFOAuthAuthorizationReqBuffer", "OAUTH_REQ_ID"), requestId, 0),
                new JSONObject().put("USER_ID", 1L).put("ENTITY_ID", 1L).put("AUTHENTICATED_TYPE", "pwd").put("AUTHENTICATED_TIME", System.currentTimeMillis()));
        // Generates a code and records it as an authorization code against the buffered request's
        // authorization, in place of the code the provider would issue after a real sign-in.
        String code = IDMOAuthUtils.generateAuthCode().getString("AUTH_CODE");
        IDMOAuthTokenHandler.addTokenDetails((Long) buffer.get("AUTHORIZATION_ID"), code, "AUTHORIZATION_CODE", null);

        String form = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") + "&redirect_uri=https://tracker.test/callback";
        // The same form with a wrong client secret in HTTP Basic credentials is refused with 400,
        // so the code is still unused for the next call.
        assertEquals(400, request("POST", base + "/token", null, form, basic(clientId, "wrong")).getResponseCode());
        HttpURLConnection token = request("POST", base + "/token", null, form, basic(clientId, secret));
        assertEquals(200, token.getResponseCode());
        JSONObject tokens = new JSONObject(read(token.getInputStream()));
        JSONObject keys = new JSONObject(read(request("GET", base + "/keys", null, null, null).getInputStream()));
        // Both tokens must carry an RS256 signature that verifies with the first key of the
        // published key set.
        assertTrue(verifies(tokens.getString("id_token"), keys.getJSONArray("keys").getJSONObject(0)));
        assertTrue(verifies(tokens.getString("access_token"), keys.getJSONArray("keys").getJSONObject(0)));
        // Presenting the same code a second time is refused with 400.
        assertEquals(400, request("POST", base + "/token", null, form, basic(clientId, secret)).getResponseCode());
    }

    @Test
    public void identityManagerUsersAreAddedChangedAndRemoved() throws Exception {
        String alice = "alice." + RUN + "@corp.test";
        String bob = "bob." + RUN + "@corp.test";
        // Adds two users in one request, one of them with only a login name, imported into
        // directory 0.
        JSONObject add = new JSONObject().put("data", new JSONObject().put("USER_DETAILS", new JSONArray().put(new JSONObject().put("LOGIN_NAME", alice).put("FIRST_NAME", "Alice"))
                .put(new JSONObject().put("LOGIN_NAME", bob))).put("IMPORT_DETAILS", new JSONObject().put("DIRECTORY_ID", 0)));
        assertFalse(api("POST", "user", add).has("errors"));
        // Repeating the identical add must fail, because both login names now exist.
        assertTrue(api("POST", "user", add).has("errors"));
        JSONArray users = api("GET", "user?RESOURCE_NAME=user&PAGE_SIZE=1000", null).getJSONArray("data");
        long aliceId = 0;
        long bobId = 0;
        long adminId = 0;
        // Scans one large page for the new users' IDs and for the built-in admin, which is
        // recognised only by role Super Admin together with login name admin. An ID stays 0 if its
        // user isn't found, and only the two new users are asserted.
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i).getJSONObject("attributes");
            if (alice.equals(user.getString("LOGIN_NAME"))) {
                aliceId = user.getLong("USER_ID");
            } else if (bob.equals(user.getString("LOGIN_NAME"))) {
                bobId = user.getLong("USER_ID");
            } else if ("Super Admin".equals(user.optString("ROLE")) && "admin".equals(user.getString("LOGIN_NAME"))) {
                adminId = user.getLong("USER_ID");
            }
        }
        assertTrue(aliceId > 0 && bobId > 0);
        // The role is sent as ADMINISTRATOR and read back in its display form, Administrator.
        JSONObject changed = api("PATCH", "user/" + aliceId, new JSONObject().put("attributes", new JSONObject().put("IDM_USER_ID", aliceId).put("ROLE", "ADMINISTRATOR")));
        assertEquals("Administrator", changed.getJSONObject("data").getJSONObject("attributes").getString("ROLE"));
        api("DELETE", "user/" + bobId, null);
        assertFalse(api("GET", "user?RESOURCE_NAME=user&PAGE_SIZE=1000", null).toString().contains(bob));
        // Deleting the built-in admin must be refused. The refusal arrives under an ERROR member,
        // not the errors member of the other resources.
        assertTrue(api("DELETE", "user/" + adminId, null).has("ERROR"));
    }

    @Test
    public void licenceAlertsAreScheduledAndRun() throws Exception {
        // Enables both the count and the expiration alerts: alerts 30 days and 0 days before
        // expiry, and a count threshold of one million.
        JSONObject saved = api("PATCH", "license-alert-detail", new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject()
                .put("IS_COUNT_ALERT_ENABLED", true).put("IS_EXPIRATION_ALERT_ENABLED", true).put("DAYS_TO_EXPIRE", new JSONArray().put(30).put(0))
                .put("LICENSE_COUNTS", new JSONArray().put(1000000)).put("ADMIN_EMAILS", "ops@corp.test"))));
        assertTrue(saved.getJSONObject("data").getJSONObject("attributes").getBoolean("IS_CONFIGURED"));
        // An admin email that isn't an address must be rejected with errors.
        assertTrue(api("PATCH", "license-alert-detail", new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("ADMIN_EMAILS", "not-an-address")))).has("errors"));
        // The scheduler's job ID is the prefix IDMFScheduler- followed by its config ID, and it
        // must exist once alerts are saved.
        Row config = DBUtil.getRowFromTable("IDMFSchedulerConfig", "SCHEDULER_NAME", "License Expiration Alert Scheduler");
        Long configId = (Long) config.get("SCHEDULER_CONFIG_ID");
        assertNotNull(com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.getScheduleID("IDMFScheduler-" + configId));
        // Runs one alert pass directly. The test passes as long as it completes without an
        // exception.
        new IDMLicenseAlertSchedule(configId).executeSchedule();
    }

    @Test
    public void clientInstanceTakesTheRegistrationOfItsConsole() throws Exception {
        HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        console.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        console.start();
        Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId();
        // Records whether product details already existed, so that the finally block removes only
        // a row this test created.
        boolean hadDetails = DBUtil.getRowFromTable("ADSProductDetails", "PRODUCT_ID", productId) != null;
        try {
            String form = "INTEGRATED_PRODUCT_NAME=" + URLEncoder.encode(com.calvodex.ads.fw.util.CommonUtil.getProductName(), "UTF-8") + "&UPDATE_TYPE=save&PROTOCOL=http&HOST=127.0.0.1&PORT="
                    + console.getAddress().getPort() + "&CONTEXT=&HOST_NAMES=" + URLEncoder.encode("[\"127.0.0.1\"]", "UTF-8") + "&ADDITIONAL_PARAMS="
                    + URLEncoder.encode(new JSONObject().put("FEATURES", new JSONArray().put(new JSONObject().put("FEATURE_NAME", "MSSP_SUPPORT").put("IS_ENABLED", true).put("IS_DB_SYNC_ENABLED", false))).toString(), "UTF-8");
            assertEquals("Failed", read(request("POST", "/servlet/UpdateProductDetails", null, form.replace("PORT=" + console.getAddress().getPort(), "PORT=1"), null).getInputStream()).trim());
            assertEquals("Success", read(request("POST", "/servlet/UpdateProductDetails", null, form, null).getInputStream()).trim());
            // After a successful save, the stored product details carry the console's port.
            assertEquals(console.getAddress().getPort(), ((Number) DBUtil.getRowFromTable("ADSProductDetails", "PRODUCT_ID", productId).get("PORT")).intValue());
            assertTrue(com.calvodex.ads.fw.util.CommonUtil.isMSSP());
            // A second identical save, made once the client is already registered, answers Failed.
            assertEquals("Failed", read(request("POST", "/servlet/UpdateProductDetails", null, form, null).getInputStream()).trim());
        } finally {
            console.stop(0);
            // Turns the MSSP feature off again, because the form enabled it and later tests share
            // the same database.
            com.calvodex.ads.fw.util.FeatureUtil.setProductFeatureStatus("MSSP_SUPPORT", false);
            if (!hadDetails) {
                DBUtil.deleteRow("ADSProductDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
            }
        }
    }

    @Test
    public void backupCodesAreExportedWithTheUsersCodes() throws Exception {
        // Exports two codes with a footer text. The content must number them from 1 and include
        // the text unchanged.
        String content = new com.calvodex.adssp.server.api.idmf.IDMMFADataProviderImpl().getBackupVerificationCodeExportContent(1L, new JSONArray().put("abcd efgh").put("ijkl mnop"), "Dec 18 " + RUN);
        assertTrue(content, content.contains("1. abcd efgh") && content.contains("2. ijkl mnop") && content.contains("Dec 18 " + RUN));
    }

    @Test
    public void clientAcceptsOnlyTheKeyThatItsConsoleConfirms() throws Exception {
        HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        console.createContext("/", exchange -> {
            // The console confirms only a body that carries the expected handshake key, answering
            // SUCCESS for it and FAILURE for anything else.
            byte[] answer = (read(exchange.getRequestBody()).contains("HANDSHAKE_KEY=console-" + RUN) ? "SUCCESS" : "FAILURE").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        console.start();
        Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId();
        boolean hadDetails = DBUtil.getRowFromTable("ADSProductDetails", "PRODUCT_ID", productId) != null;
        try {
            // The key isn't accepted before the console has been registered.
            assertFalse(com.calvodex.ads.fw.api.HSKeyAuthenticator.isIntegratedProductKey("console-" + RUN));
            String form = "INTEGRATED_PRODUCT_NAME=" + URLEncoder.encode(com.calvodex.ads.fw.util.CommonUtil.getProductName(), "UTF-8") + "&UPDATE_TYPE=save&PROTOCOL=http&HOST=127.0.0.1&PORT="
                    + console.getAddress().getPort() + "&CONTEXT=&HOST_NAMES=" + URLEncoder.encode("[\"127.0.0.1\"]", "UTF-8");
            assertEquals("Success", read(request("POST", "/servlet/UpdateProductDetails", null, form, null).getInputStream()).trim());
            // After registration, the key the console confirms is accepted and any other key is
            // not.
            assertTrue(com.calvodex.ads.fw.api.HSKeyAuthenticator.isIntegratedProductKey("console-" + RUN));
            assertFalse(com.calvodex.ads.fw.api.HSKeyAuthenticator.isIntegratedProductKey("stranger-" + RUN));
        } finally {
            console.stop(0);
            if (!hadDetails) {
                DBUtil.deleteRow("ADSProductDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
            }
        }
    }

    private static boolean isAllowed(int policyId, String address) throws Exception {
        IDMThreadLocal.initialize(request(new HashMap<String, Object>(), address));
        try {
            ConditionalAccessPolicy policy = new ConditionalAccessPolicy(policyId);
            // An address the policy doesn't match counts as allowed. Otherwise the specifier for
            // feature 1, the feature enabled in policy(), decides.
            return !policy.isMatches() || new ConditionalAccessSpecifier(1, "PRODUCT_ACCESS_RESTRICTION", policy).checkPermission();
        } finally {
            // Both thread-local contexts are cleared even on failure, so the next check starts
            // from a fresh request.
            CAPUtil.clearThreadLocal();
            IDMThreadLocal.clean();
        }
    }

    /** An office policy (its network and hours, allowed) and, after it, one for any other address or hour (refused). */
    private static int[] officePolicies(boolean nowInHours) throws Exception {
        // Office: a trusted office network AND the office hours (infix 1 & 3), allowed. Elsewhere:
        // an untrusted match of the same network OR the other hours (1 | 3), refused.
        int office = api("POST", "conditional-access/access-policy", policy("Office " + RUN, "1 & 3", new JSONObject()
                .put("1", ipFactor("198.51.100.0/24", true)).put("3", hoursAround(nowInHours)), true)).getJSONObject("data").getInt("id");
        int elsewhere = api("POST", "conditional-access/access-policy", policy("Elsewhere " + RUN, "1 | 3", new JSONObject()
                .put("1", ipFactor("198.51.100.0/24", false)).put("3", hoursAround(!nowInHours)), false)).getJSONObject("data").getInt("id");
        return new int[] {office, elsewhere};
    }

    private static void deletePolicies(int[] policyIds) throws Exception {
        // Deletes by ID in array order, ignoring each reply.
        for (int policyId : policyIds) {
            api("DELETE", "conditional-access/access-policy/" + policyId, null);
        }
    }

    /**
     * A request of the address through the filter's analysis. The free edition's licence check in the
     * analyzer's constructor stays; the analysis begins behind it, at the policy lookup that it guards.
     */
    private static boolean passesAnalysis(String address, String relayedAddress) throws Exception {
        HttpServletRequest direct = request(new HashMap<String, Object>(), address);
        // For a relayed request, the proxy reports the RADIUS pre-authentication path and puts the
        // relayed address in X-CLIENT-REMOTE-ADDRESS. It returns null for every other header and
        // forwards all other calls to the direct request.
        HttpServletRequest request = relayedAddress == null ? direct : (HttpServletRequest) Proxy.newProxyInstance(IdentityManagerWebTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getRequestURI".equals(method.getName()) ? "/ssp/ServletAPI/mfa/radius/preauth"
                        : "getHeader".equals(method.getName()) ? ("X-CLIENT-REMOTE-ADDRESS".equals(args[0]) ? relayedAddress : null) : method.invoke(direct, args));
        IDMThreadLocal.initialize(request);
        try {
            // The analysis is meaningful only if conditional access is enabled, so the test
            // asserts that first.
            assertTrue(CAPUtil.isCondtionalAccessEnabled());
            CAPAnalyzer analyzer = new CAPAnalyzer(CAPFeatureUtil.getFeatureId(request));
            // The private method is looked up by name; if it were renamed, getDeclaredMethod would
            // throw NoSuchMethodException and the test would fail.
            Method guarded = CAPAnalyzer.class.getDeclaredMethod("constructMappedPolicies");
            guarded.setAccessible(true);
            guarded.invoke(analyzer);
            // The analyzer's verdict, once the mapped policies are built, is the answer.
            return analyzer.checkPermission();
        } finally {
            CAPUtil.clearThreadLocal();
            IDMThreadLocal.clean();
        }
    }

    private static JSONObject policy(String name, String infix, JSONObject factors, boolean allow) {
        // Fills in a disabled factor 2 when the caller gave none. This changes the caller's
        // factors object itself.
        if (!factors.has("2")) {
            factors.put("2", new JSONObject().put("IS_ENABLED", false).put("TAGS", new JSONArray()));
        }
        // Builds a JSON:API body. Feature 1 is always enabled, and the allow flag sets its
        // behaviour for requests the policy matches.
        return new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("POLICY_NAME", name).put("INFIX_NOTATION", infix)
                .put("FACTORS", factors).put("FEATURES", new JSONObject().put("1", new JSONObject().put("IS_ENABLED", true).put("FEATURE_BEHAVIOUR", new JSONObject().put("IS_ALLOW", allow))))));
    }

    private static JSONObject ipFactor(String address) {
        // By default the pattern is trusted.
        return ipFactor(address, true);
    }

    private static JSONObject ipFactor(String address, boolean trusted) {
        // One static IP tag whose patterns are the given address or range, marked trusted or
        // untrusted.
        return new JSONObject().put("IS_ENABLED", true).put("TAGS", new JSONArray().put(new JSONObject().put("IS_STATIC_IP_ENABLED", true)
                .put("STATIC_IP_DETAILS", new JSONObject().put("IS_TRUSTED", trusted).put("IP_PATTERNS", address))));
    }

    /** The hours of the week from the hour before this one to the hour after it, or all the others. */
    private static JSONObject hoursAround(boolean now) {
        // The calendar uses the time zone of the conditional-access data provider, so the current
        // hour is computed the same way the server computes it.
        Calendar calendar = Calendar.getInstance(IDMAPIFactory.getInstance().getCAPDataProvider().getTimeZone(null));
        // DAY_OF_WEEK starts at 1 for Sunday, so the index runs from 0 at Sunday 00:00 to 167 at
        // Saturday 23:00; Tuesday 14:00 gives 24*2+14 = 62.
        int hour = 24 * (calendar.get(Calendar.DAY_OF_WEEK) - 1) + calendar.get(Calendar.HOUR_OF_DAY);
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 168; i++) {
            int distance = Math.abs(i - hour);
            // The distance wraps around the week, so at index 0 the hour at index 167 counts as 1
            // away. With now set to true, exactly three positions are '1', for example 61, 62 and
            // 63 at 14:00 on a Tuesday, and inverting now flips every position.
            hours.append((Math.min(distance, 168 - distance) <= 1) == now ? '1' : '0');
        }
        return new JSONObject().put("IS_ENABLED", true).put("TAGS", new JSONArray().put(new JSONObject().put("CHOSEN_HOURS", hours.toString())));
    }

    /** A JWT's RS256 signature checked with the key of the provider's JWKS. */
    private static boolean verifies(String jwt, JSONObject jwk) throws Exception {
        String[] parts = jwt.split("\\.");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        // The modulus n and exponent e are unpadded base64url, big-endian and unsigned; signum 1
        // stops a high leading bit from making them negative.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, decoder.decode(jwk.getString("n"))), new BigInteger(1, decoder.decode(jwk.getString("e")))));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        // The signed input is the header and payload segments as sent, joined by a dot, and the
        // third segment holds the signature bytes.
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        return signature.verify(decoder.decode(parts[2]));
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups on SAML and
        // signature elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** A request of the address with the attributes in the map, as the web container hands the code one. */
    private static HttpServletRequest request(Map<String, Object> attributes, String address) {
        // Every session call returns null. A session method with a primitive result would
        // therefore throw a NullPointerException on unboxing.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(IdentityManagerWebTest.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> null);
        // Attributes live in the caller's map, so anything the code sets can be read back by the
        // test. Any method not listed returns null, which throws a NullPointerException for
        // primitive results other than isSecure.
        return (HttpServletRequest) Proxy.newProxyInstance(IdentityManagerWebTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    attributes.put((String) args[0], args[1]);
                    return null;
                case "getRemoteAddr":
                    return address;
                case "getSession":
                    return httpSession;
                case "getContextPath":
                    return "/ssp";
                case "getRequestURI":
                    return "/ssp/j_security_check";
                case "getMethod":
                    return "POST";
                case "isSecure":
                    return false;
                default:
                    return null;
            }
        });
    }

    private static HttpServletResponse response() {
        // Every call returns null, so any output the code writes to the response is discarded.
        return (HttpServletResponse) Proxy.newProxyInstance(IdentityManagerWebTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> null);
    }

    private static String basic(String user, String password) {
        // HTTP Basic credentials: user and password joined by a colon, UTF-8 encoded, then Base64
        // encoded.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject api(String method, String resource, JSONObject body) throws Exception {
        // HttpURLConnection rejects PATCH as a request method, so PATCH goes through the Apache
        // client. That branch needs a body, and it parses the reply whatever its status.
        if ("PATCH".equals(method)) {
            HttpPatch patch = new HttpPatch("http://127.0.0.1:" + port + "/ssp/api/json/" + resource);
            patch.setHeader("Cookie", session);
            patch.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                return new JSONObject(EntityUtils.toString(client.execute(patch).getEntity(), StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection connection = request(method, "/api/json/" + resource, session, body == null ? null : body.toString(), null);
        // For statuses of 400 and above the body is on the error stream, which lets error JSON be
        // read.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = read(in);
        // An empty reply, as a delete may give, becomes an empty JSON object rather than a parse
        // error.
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static HttpURLConnection request(String method, String path, String cookie, String body, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ssp" + path).openConnection();
        // Redirects aren't followed, so the tests can see the 302 and the Set-Cookie header of the
        // first reply.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // A body starting with '{' is sent as JSON and any other body as a form.
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The request is sent only when the caller reads the status, a header or a stream, unless
        // writing a body has already connected it.
        return connection;
    }

    private static String read(InputStream in) {
        // getErrorStream can return null, and a missing stream reads as empty text.
        if (in == null) {
            return "";
        }
        // The \A delimiter makes the whole stream one token, and closing the Scanner also closes
        // the stream.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
