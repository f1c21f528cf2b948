package com.calvodex.ela.server.common.credential.verify;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import java.util.Base64;

public class CiscoCredential extends VerifyDeviceCredentialInterface{

    private static final Logger LOGGER = Logger.getLogger(CiscoCredential.class.getName());

    private final String deviceName;
    private final String device;
    private final String userName;
    private final String password;
    
    public static CiscoCredential getInstance(String devicename,String device, String userName, String password){
        return new CiscoCredential(devicename,device,userName,password);
    }
    public CiscoCredential(String deviceName, String device, String userName, String password){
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
        * Function to verify the credentials for Cisco firewall and connectivity to the firewall.
        * cisco_url builds a connection URL for Cisco firewall and the RESTAPI, the URL pings the firewall to check if it is available at its IP address and the port specified
        * Exceptions:
        * SocketException, thrown when the connection failed between the server and intranet device
        * ConnectException, thrown when the connection failed 
        * UnknownHostException, thrown when no IP address for the device host could be found(The IP address may not be of valid format)
        * Exception, thrown general if any connexions fails at any time.
        * */
        
        HttpURLConnection conn = null;

        // ConnectException extends SocketException, so its catch must stay above the
        // SocketException catch or the code will not compile.
        try {
            String [] portProtocol=ELADeviceUtil.getFirewallConnectDetails(deviceName);
            final String cisco_url = portProtocol[0]+"://" + device +":"+portProtocol[1]+"/api/objects/networkobjects";
            conn = ADSURLConnection.openADSURLConnection(cisco_url, 75000, "GET");
            conn.setRequestProperty("Content-Type","application/json");
            conn.setDoOutput(true);
            // This is Basic authentication over "user:password". getBytes uses the platform
            // default charset, so non-ASCII credentials depend on that setting.
            String authString = this.userName + ":" + this.password;
            Base64.Encoder encoder = Base64.getEncoder();
            String authStringEnc = encoder.encodeToString(authString.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);
            conn.setRequestProperty("Accept","application/json");
            
            // Any status, including 401 or 403, is passed through unchanged; only exceptions are
            // remapped below.
            int response_code = conn.getResponseCode();
            
            return response_code;
            
        } catch(SocketTimeoutException e){
            // Timeout, connect, unknown-host, socket and malformed-URL errors give 524, handshake
            // errors give 525, and anything else gives 500.
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch(SSLHandshakeException e){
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
