/*
 * Checks a username and password against a firewall's web console XML API and reports the outcome
 * as an HTTP-style integer code. verifyCredential looks up the protocol and port for the device
 * name, sends a login request plus a host query as one URL-encoded GET parameter, and then parses
 * the XML reply. Login status text, or a Status element's code attribute, decides the result.
 * Connection failures map to 524, handshake failures to 525 and any other exception to 500, while
 * a non-200 HTTP reply is returned as its own code without parsing.
 */
package com.calvodex.ela.server.common.credential.verify;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.ela.server.security.wrapper.XMLDocumentBuilderWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SophosCredential extends VerifyDeviceCredentialInterface {
	
	private static final Logger LOGGER = Logger.getLogger(SophosCredential.class.getName());

    /**
     * deviceName selects the connect details, device is the host placed in the URL, and the
     * credentials are escaped into the login XML.
     */
    private final String deviceName, device, userName, password;

    /**
     * Returns a fresh instance on every call; nothing is cached or shared between calls.
     */
    public static SophosCredential getInstance(final String deviceName, final String device, final String userName, final String password) {
        return new SophosCredential(deviceName, device, userName, password);
    }

    public SophosCredential(final String deviceName, final String device, final String userName, final String password) {
        this.deviceName = deviceName;
        this.device = device;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public int verifyCredential() {
        HttpURLConnection conn = null;
        String url;
        int responseCode;
        try {
        	// Element 0 is used as the URL scheme and element 1 as the port.
        	final String[] portProtocol = ELADeviceUtil.getFirewallConnectDetails(deviceName);
        	
            // The credentials are escaped before insertion so that markup characters stay text;
            // the Get block asks for IPHost entries, whose Status is read after a successful
            // login.
            String requestXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<Request>"
                    + "<Login>"
                    + "<Username>" + escapeXml(userName) + "</Username>"
                    + "<Password passwordform=\"encrypt\">" + escapeXml(password) + "</Password>"
                    + "</Login>"
                    + "<Get><IPHost><Name></Name><IPFamily></IPFamily><HostType></HostType><IPAddress></IPAddress></IPHost></Get>"
                    + "</Request>";
            // The whole request document travels in the reqxml query parameter, so it is
            // URL-encoded as UTF-8 after XML escaping; a space, for example, becomes a plus sign.
            url = portProtocol[0] + "://" + device + ":" + portProtocol[1] + "/webconsole/APIController?reqxml=" + URLEncoder.encode(requestXml, "UTF-8");

            conn = ADSURLConnection.openADSURLConnection(url, 75000, "GET");

            responseCode = conn.getResponseCode();
            // Only a 200 reply is parsed; any other HTTP code skips this block and is returned
            // unchanged.
            if (responseCode == 200) {
                InputStream responseStream = conn.getInputStream();
                InputStreamReader responseReader = new InputStreamReader(responseStream);
                BufferedReader reader = new BufferedReader(responseReader);
                StringBuilder responseText = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is trimmed and joined with no separator, which removes the
                    // indentation between tags before parsing.
                    responseText.append(line.trim());
                }
                reader.close();
                ByteArrayInputStream xmlInput = new ByteArrayInputStream(responseText.toString().getBytes(StandardCharsets.UTF_8));
                DocumentBuilder builder = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder(); // nosemgrep
                Document document = builder.parse(xmlInput); // nosemgrep
                NodeList responseTags = document.getElementsByTagName("Response");
                // If the reply has no Response element, item(0) is null and the next call throws,
                // which the generic catch turns into 500.
                Node responseNode = responseTags.item(0);
                Element responseElement = (Element) responseNode;
                Element loginElement = (Element) responseElement.getElementsByTagName("Login").item(0);
                Element statusElement;
                if (loginElement != null) {
                    // Tag lookup is case-sensitive: the login status comes from a lowercase status
                    // tag, unlike the Status elements read elsewhere.
                    statusElement = (Element) loginElement.getElementsByTagName("status").item(0);
                    switch (statusElement.getTextContent()) {
                        case "Authentication Successful":
                            Element iphostElement = (Element) responseElement.getElementsByTagName("IPHost").item(0);
                            // A Status inside the first IPHost means the query answered with its
                            // own code, which becomes the result; with no Status the login counts
                            // as plain success, 200.
                            statusElement = (Element) iphostElement.getElementsByTagName("Status").item(0);
                            if (statusElement == null) {
                                responseCode = 200;
                            } else {
                                responseCode = Integer.parseInt(statusElement.getAttribute("code"));
                            }   
                            break;
                        case "Authentication Failure":
                            responseCode = 401;
                            break;
                        default:
                            responseCode = 500;
                            break;
                    }                    
                } else {
                    // Without a Login element, the top-level Status code attribute is the result;
                    // a missing or non-numeric code throws and ends as 500.
                    statusElement = (Element) responseElement.getElementsByTagName("Status").item(0);
                    responseCode = Integer.parseInt(statusElement.getAttribute("code"));
                }
            }
        } catch (SocketTimeoutException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            responseCode = 524;
        } catch (SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            responseCode = 525;
        } catch (ConnectException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            responseCode = 524;
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            responseCode = 524;
        } catch (SocketException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            responseCode = 524;
        } catch (MalformedURLException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            responseCode = 524;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            responseCode = 500;
        } finally {
            // Runs on every path, including after exceptions, so an opened connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseCode;
    }

    // Escapes XML markup characters so credentials cannot alter the request document
    private static String escapeXml(final String value) {
        // Null stays null, which string concatenation would then write into the request as the
        // text null.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again: a<b gives a&lt;b, whereas replacing & last would turn it into a&amp;lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
