/*
 * Verifies Palo Alto firewall credentials with two XML API calls. verifyCredential asks for an API
 * key through the keygen call, passing the user name and password, and parses the XML reply. On a
 * success status it hands the returned key to checkUserAccess, which runs a fixed operational
 * command with that key and judges the reply. Invalid credentials map to 401, a refused command to
 * 403, and unexpected replies to 503 or 500. Connection and TLS failures become 524 or 525, and
 * each method disconnects its own connection in finally.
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

public class PaloAltoCredential extends VerifyDeviceCredentialInterface {


    private static final Logger LOGGER = Logger.getLogger(PaloAltoCredential.class.getName());

    private final String deviceName;
    private final String device;
    private final String userName;
    private final String password;

    /**
     * Factory that builds a new instance on every call, with nothing cached.
     */
    public static PaloAltoCredential getInstance(String deviceName, String device, String userName, String password) {
        return new PaloAltoCredential(deviceName, device, userName, password);
    }

    public PaloAltoCredential(String deviceName, String device, String userName, String password) {
        this.deviceName = deviceName;
        this.device = device;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public int verifyCredential() {

        /*
         *
         * verifyCredential
         * Function to verify the credentials for PaloAlto firewall and connectivity to the firewall.
         * palo_alto_url builds a connection URL for PaloAlto firewall and the RESTAPI, the URL pings the firewall to check if it is available at its IP address and the port specified
         * Exceptions:
         * SocketException, thrown when the connection failed between the server and intranet device
         * ConnectException, thrown when the connection failed
         * UnknownHostException, thrown when no IP address for the device host could be found(The IP address may not be of valid format)
         * Exception, thrown general if any connexions fails at any time.
         * */

        HttpURLConnection conn = null;

        try {
            String[] portProtocol = ELADeviceUtil.getFirewallConnectDetails(deviceName);
            // Both credentials are URL-encoded so that characters such as & or = cannot break the
            // query; String.valueOf turns a null value into the text null instead of throwing.
            final String palo_alto_url = portProtocol[0] + "://" + device + ":" + portProtocol[1] + "/api/?type=keygen&user=" + URLEncoder.encode(String.valueOf(this.userName), "UTF-8") + "&password=" + URLEncoder.encode(String.valueOf(this.password), "UTF-8");
            conn = ADSURLConnection.openADSURLConnection(palo_alto_url, 75000, "GET"); //NO I18N
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Accept", "application/xml");

            int response_code;
            // HttpURLConnection.getInputStream throws for a status of 400 or above, so such
            // replies skip the XML handling and end in the generic 500 branch.
            InputStream response_stream = conn.getInputStream();
            InputStreamReader response_reader = new InputStreamReader(response_stream);
            BufferedReader response_br = new BufferedReader(response_reader);
            String xml_line;
            StringBuilder response_string = new StringBuilder();

            // Lines are joined without their line breaks before the text is parsed.
            while ((xml_line = response_br.readLine()) != null) {
                response_string.append(xml_line);
            }

            response_br.close();

            // The text is encoded as UTF-8 bytes for the parser, while the reader above decoded it
            // with the platform default charset.
            ByteArrayInputStream xml_input = new ByteArrayInputStream(response_string.toString().getBytes(StandardCharsets.UTF_8));
            DocumentBuilder document_builder = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder();
            Document root_doc = document_builder.parse(xml_input);
            // Only the first response element is read; if there is none, item(0) is null, the
            // attribute read throws NullPointerException, and the method returns 500.
            NodeList response_tag_list = root_doc.getElementsByTagName("response"); //NO I18N
            Node response_node = response_tag_list.item(0);

            Element response_element = (Element) response_node;

            String response_status = response_element.getAttribute("status"); //NO I18N

            switch (response_status) {

                case "success": //NO I18N

                    // The key comes from response/result/key; a missing result or key element
                    // leaves a null node whose use throws, which gives 500.
                    Element result_element = (Element) response_element.getElementsByTagName("result").item(0); //NO I18N
                    String user_access_key = result_element.getElementsByTagName("key").item(0).getTextContent();
                    // A generated key does not settle the outcome by itself; the second call
                    // chooses between 200, 403 and 500.
                    response_code = checkUserAccess(user_access_key);

                    break;

                case "error": //NO I18N

                    // result_element is assigned here, not declared again, because all cases of a
                    // Java switch share one scope.
                    result_element = (Element) response_element.getElementsByTagName("result").item(0); //NO I18N
                    String result_message = result_element.getElementsByTagName("msg").item(0).getTextContent();

                    switch (result_message) {
                        // Only this exact message, trailing period included, counts as bad
                        // credentials; any other error message becomes 503.
                        case "Invalid credentials.":
                            response_code = 401;
                            break;
                        default:
                            response_code = 503;
                            break;
                    }

                    break;
                default:
                    // Any status value other than success or error also yields 503.
                    response_code = 503;
                    break;

            }

            return response_code;


        } catch (SocketTimeoutException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            return 524;
        } catch (SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            return 525;
        } catch (ConnectException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            // ConnectException is a subclass of SocketException, so its clause must come before
            // the SocketException one.
            return 524;
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            return 524;
        } catch (SocketException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            return 524;
        } catch (MalformedURLException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            return 524;
        } catch (Exception e) {
            // Parse errors, unexpected XML structure and HTTP error statuses all end up here and
            // give 500.
            LOGGER.log(Level.SEVERE, e.getMessage());
            return 500;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }


    /**
     * Runs the fixed operational command in cmd with the generated key and reads the status
     * attribute of the reply: success gives 200, error gives 403, and anything else gives 500.
     */
    private int checkUserAccess(String user_access_key) {

        HttpURLConnection conn = null;

        try {

            // Unlike the keygen call, this URL always uses https and gives no explicit port, so
            // the configured protocol and port do not apply; the cmd value is already
            // percent-encoded.
            final String palo_alto_access_url = "https://" + device + "/api/?type=op&cmd=%3Cshow%3E%3Csystem%3E%3Cinfo%3E%3C/info%3E%3C/system%3E%3C/show%3E&key=" + user_access_key; //NO I18N

            conn = ADSURLConnection.openADSURLConnection(palo_alto_access_url, 75000, "GET"); //NO I18N
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Accept", "application/xml");

            // A status of 400 or above makes getInputStream throw, and the catch below turns that
            // into 500.
            InputStream response_stream = conn.getInputStream();
            InputStreamReader response_reader = new InputStreamReader(response_stream);
            BufferedReader response_br = new BufferedReader(response_reader);
            StringBuilder xmlStringBuilder = new StringBuilder();

            String line;
            while ((line = response_br.readLine()) != null) {
                xmlStringBuilder.append(line);
            }

            ByteArrayInputStream input = new ByteArrayInputStream(xmlStringBuilder.toString().getBytes(StandardCharsets.UTF_8));
            DocumentBuilder document_builder = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder();
            Document doc = document_builder.parse(input);

            // As in verifyCredential, a reply with no response element throws on the attribute
            // read and ends as 500.
            NodeList response_tag_list = doc.getElementsByTagName("response"); //NO I18N
            Node response_node = response_tag_list.item(0);

            Element response_element = (Element) response_node;

            String response_status = response_element.getAttribute("status"); //NO I18N

            switch (response_status){

                case "success": //NO I18N
                    return 200;

                case "error": //NO I18N
                    // The credentials produced a key but the command was refused, which is
                    // reported as 403.
                    return 403;

            }

            // Reached for any other status value, since the switch has no default.
            return 500;


        } catch (Exception e){
            // Every failure in this method, network or parsing, is logged and reported as 500; the
            // 524 and 525 mapping does not apply here.
            LOGGER.log(Level.SEVERE, e.getMessage());
            return 500;
        } finally {
            if(conn!=null){
                conn.disconnect();
            }
        }


    }

}
