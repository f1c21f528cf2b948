package com.calvodex.ela.server.common.credential.verify;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class FortinetCredential extends VerifyDeviceCredentialInterface {

    private static final Logger LOGGER = Logger.getLogger(FortinetCredential.class.getName());

    private final String deviceName;
    private final String device;
    private final String userName;
    private final String password;


    public static FortinetCredential getInstance(String devicename, String device, String userName, String password){
        return new FortinetCredential(devicename,device,userName,password);
    }
    public FortinetCredential(String deviceName, String device, String userName, String password){
        this.deviceName=deviceName;
        this.device=device;
        this.userName=userName;
        this.password=password;
    }

    @Override
    public int verifyCredential() {

        /*
         *
         * verifyCredential
         * Function to verify the credentials for Fortinet firewall and connectivity to the firewall.
         * fortigate_url builds a connection URL for Fortinet firewall and the RESTAPI, the URL pings the firewall to check if it is available at its IP address and the port specified
         * Exceptions:
         * SocketException, thrown when the connection failed between the server and intranet device
         * ConnectException, thrown when the connection failed
         * UnknownHostException, thrown when no IP address for the device host could be found(The IP address may not be of valid format)
         * Exception, thrown general if any connections fails at any time.
         * */

        HttpURLConnection conn = null;

        // SSLHandshakeException is a subclass of SSLException, so its catch has to come first.
        // Both of them give 525.
        try {
            String [] portProtocol=ELADeviceUtil.getFirewallConnectDetails(deviceName);
            final String fortigate_url = portProtocol[0]+"://" + device +":"+portProtocol[1] + "/api/v2/cmdb/firewall/address";
            conn = ADSURLConnection.openADSURLConnection(fortigate_url, 75000, "GET");
            // The password field is sent as a Bearer token; userName is not used.
            conn.setRequestProperty("Authorization","Bearer " + this.password);

            int response_code;

            // 401 and 429 are both reported as 403. Any other status besides 200 is logged and
            // becomes 500.
            switch (conn.getResponseCode()){
                case 200:

                    InputStream response_stream = conn.getInputStream();
                    InputStreamReader response_reader = new InputStreamReader(response_stream);
                    BufferedReader response_br = new BufferedReader(response_reader);
                    StringBuilder response_string = new StringBuilder();
                    String json_line;
                    while ((json_line = response_br.readLine()) != null) {
                        response_string.append(json_line.trim());
                    }
                    response_br.close();

                    JSONObject reqJsonObject = new JSONObject(response_string.toString());

                    // On a 200 the result comes from the "http_status" field of the body, not from
                    // the transport status, so a body with "http_status": 404 yields 404. A value
                    // that Integer.parseInt cannot read ends in the generic 500.
                    response_code = Integer.parseInt(JSONUtil.getString(reqJsonObject,"http_status"));

                    break;

                case 401:
                case 429:
                    response_code = 403;
                    break;
                default:
                    LOGGER.log(Level.INFO, "Verify credential response code " + conn.getResponseCode());
                    response_code = 500;


            }

            return response_code;


        } catch(SocketTimeoutException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch(SSLHandshakeException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 525;
        }catch(SSLException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 525;
        }catch (ConnectException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (UnknownHostException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (SocketException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (MalformedURLException e) {
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, e.getMessage());
            return 500;
        } finally {
            if(conn!=null){
                conn.disconnect();
            }
        }

    }

}
