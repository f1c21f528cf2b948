/*
 * Checks a Barracuda firewall API token with one GET to the firewall-rules REST path and turns the
 * outcome into an integer status. verifyCredential looks up the protocol and port of the named
 * device through ELADeviceUtil and builds the URL with the device address. It sends the password
 * field as the X-API-Token header and returns the HTTP status, except that a 403 is refined from
 * the JSON error message. Network and TLS failures are caught and mapped to fixed codes, and the
 * connection is disconnected in finally whenever it was opened.
 */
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

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class BarracudaCredential extends VerifyDeviceCredentialInterface {

    private static final Logger LOGGER = Logger.getLogger(BarracudaCredential.class.getName());

    private final String deviceName;
    private final String device;
    private final String userName;
    private final String password;


    /**
     * Factory that builds a new instance on every call, with nothing cached.
     */
    public static BarracudaCredential getInstance(String deviceName, String device, String userName, String password) {
        return new BarracudaCredential(deviceName, device, userName, password);
    }

    public BarracudaCredential(String deviceName, String device, String userName, String password) {
        this.deviceName = deviceName;
        this.device = device;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public int verifyCredential() {

        HttpURLConnection conn = null;

        try {
            String [] portProtocol=ELADeviceUtil.getFirewallConnectDetails(deviceName);
            final String barracuda_url = portProtocol[0]+"://" + device +":"+portProtocol[1]+"/rest/config/v1/box/firewall/rules?emergencyOverride=true&rcsMessage=ELAWorkflow&envelope=false";

            conn = ADSURLConnection.openADSURLConnection(barracuda_url, 75000, "GET");

            conn.setRequestProperty("Accept","application/json");
            // The API token is carried in the password field, and no user name goes into the
            // request.
            conn.setRequestProperty("X-API-Token",this.password);
            int response_code = conn.getResponseCode();
            // Only a 403 is refined here; every other status, success included, is returned
            // unchanged.
            if(response_code == 403){

                JSONObject reqJsonObject;
                String json_line;
                // For an error status HttpURLConnection exposes the body through getErrorStream,
                // because getInputStream would throw instead.
                InputStream response_stream = conn.getErrorStream();
                InputStreamReader response_reader = new InputStreamReader(response_stream);
                BufferedReader response_br = new BufferedReader(response_reader);
                StringBuilder response_string = new StringBuilder();
                // Lines are trimmed and joined with no separator, which leaves the JSON valid
                // because whitespace between tokens carries no meaning.
                while((json_line = response_br.readLine()) != null){
                    response_string.append(json_line.trim());
                }
                response_br.close();
                reqJsonObject = new JSONObject(response_string.toString());

                // For example, {"message":"Token not found"} becomes 401, "Authorization failed"
                // keeps 403, and any other message becomes 404.
                switch(JSONUtil.getString(reqJsonObject,"message")){

                    case "Token not found":
                        response_code = 401;
                        break;

                    case "Authorization failed":
                        response_code = 403;
                        break;

                    default:
                        response_code=404;
                        break;

                }

            }

            return response_code;


        } catch(SocketTimeoutException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            // Timeouts, refused connections, unknown hosts, other socket errors and malformed URLs
            // all collapse to 524; only a TLS handshake failure gets 525.
            return 524;
        }catch(SSLHandshakeException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 525;
        }catch (ConnectException e){
            // ConnectException is a subclass of SocketException, so this clause must stay ahead of
            // the SocketException clause below or the code will not compile.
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
            // Anything else, such as an error body that is not JSON, is logged as severe and
            // reported as 500.
            LOGGER.log(Level.SEVERE, e.getMessage());
            return 500;
        } finally {
            // conn is still null if the lookup or the connection opening failed, so it is checked
            // before disconnect.
            if(conn!=null){
                conn.disconnect();
            }
        }



    }
}
