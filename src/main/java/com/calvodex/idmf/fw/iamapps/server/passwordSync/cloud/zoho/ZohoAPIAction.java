package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client of the Zoho user API of one organisation domain, signed in with the domain's auth token.
 * Users travel as Atom XML documents (entries with zb:properties and zb:login). The API's base URL
 * is the ZOHO_API_URL setting, the sign-in URL that checks a user's password ZOHO_ACCOUNTS_URL.
 * An error answer carries its code in a code element, and is thrown as a ZohoException.
 */
public class ZohoAPIAction {

	private static final Logger LOGGER = Logger.getLogger("IDMFLogger");

	private static final String DEFAULT_API_URL = "https://api.zoho.com/accounts/v1";
	private static final String DEFAULT_ACCOUNTS_URL = "https://accounts.zoho.com/login";
	private static final int TIMEOUT_MILLIS = 60000;

	private final String domainName;
	private final String authToken;

	public ZohoAPIAction(String domainName, String authToken) {
		this.domainName = domainName;
		this.authToken = authToken;
	}

	public String getDomainName() {
		return domainName;
	}

	/** The users of the domain from position start on, at most count of them, as an Atom feed. */
	public Document fetchUsers(int start, int count) throws Exception {
		return parse(request("GET", getUsersURL(null) + "&start=" + start + "&limit=" + count, null));
	}

	/** The user with the email address; null when the domain has no such user. */
	public Document getUser(String email) throws Exception {
		byte[] response = request("GET", getUsersURL(email), null);
		if (response == null) {
			return null;
		}
		Document document = parse(response);
		return document.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "entry").getLength() == 0 ? null : document;
	}

	/** Writes the user document back to the user with the unique id. */
	public void updateUser(String uniqueId, Document document) throws Exception {
		StringWriter xml = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.transform(new DOMSource(document), new StreamResult(xml));
		request("PUT", getUsersURL(uniqueId), xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** True when the sign-in service accepts the password of the email address. */
	public static boolean verifyPassword(String email, String password) throws Exception {
		String body = "LOGIN_ID=" + URLEncoder.encode(email, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
		HttpURLConnection connection = open(getSetting("ZOHO_ACCOUNTS_URL", DEFAULT_ACCOUNTS_URL), "POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return false;
		}
		Properties result = new Properties();
		try (InputStream in = connection.getInputStream()) {
			result.load(in);
		}
		return "TRUE".equalsIgnoreCase(result.getProperty("RESULT"));
	}

	private String getUsersURL(String user) throws Exception {
		return getSetting("ZOHO_API_URL", DEFAULT_API_URL) + "/" + URLEncoder.encode(domainName, "UTF-8") + "/users"
				+ (user == null ? "" : "/" + URLEncoder.encode(user, "UTF-8")) + "?authtoken=" + URLEncoder.encode(authToken, "UTF-8");
	}

	/** The answer's body; null for 404. Any other failure is thrown with the error code of the answer. */
	private byte[] request(String method, String url, byte[] body) throws Exception {
		HttpURLConnection connection = open(url, method);
		if (body != null) {
			connection.setRequestProperty("Content-Type", "application/atom+xml");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			return null;
		}
		InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] response = readAll(in);
		if (responseCode >= 400) {
			LOGGER.log(Level.INFO, "Zoho API answered {0} for {1}", new Object[] {responseCode, method});
			throw getException(response);
		}
		return response;
	}

	private static ZohoException getException(byte[] response) {
		try {
			NodeList codes = parse(response).getElementsByTagNameNS("*", "code");
			if (codes.getLength() > 0) {
				ZohoException.ErrorCode errorCode = ZohoException.ErrorCode.get(codes.item(0).getTextContent().trim());
				if (errorCode != null) {
					return new ZohoException(errorCode);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Error answer not readable", e);
		}
		return new ZohoException("idm.nonad.pwdsync.zoho.internal_error");
	}

	private static HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml == null ? new byte[0] : xml));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream input = in) {
				byte[] buffer = new byte[8192];
				for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
					out.write(buffer, 0, read);
				}
			}
		}
		return out.toByteArray();
	}

	private static String getSetting(String key, String defaultValue) {
		String value = ObjectFactory.getProperty(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}
}
