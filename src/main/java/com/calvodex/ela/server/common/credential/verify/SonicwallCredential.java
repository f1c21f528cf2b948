/*
 * Holds the device name, address and credentials for a Sonicwall check and returns an integer
 * outcome from verifyCredential. The method gets the protocol and port of the named device through
 * ELADeviceUtil and builds a root URL from them and the address. Failures map to fixed codes, each
 * logged first: 524 for timeouts, refused connections, unknown hosts and malformed URLs, 525 for
 * TLS handshake failures, and 500 for any other exception.
 */
package com.calvodex.ela.server.common.credential.verify;

import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

public class SonicwallCredential extends VerifyDeviceCredentialInterface {

    private static final Logger LOGGER = Logger.getLogger(CiscoCredential.class.getName());

    private final String deviceName;
    private final String device;
    private final String userName;
    private final String password;

    public static CiscoCredential getInstance(String devicename, String device, String userName, String password){
        return new CiscoCredential(devicename,device,userName,password);
    }
    public SonicwallCredential(String deviceName, String device, String userName, String password){
        this.deviceName=deviceName;
        this.device=device;
        this.userName=userName;
        this.password=password;
    }

    @Override
    public int verifyCredential() {

        HttpURLConnection conn = null;

        try{

            String [] portProtocol=ELADeviceUtil.getFirewallConnectDetails(deviceName);
            final String sonic_url = portProtocol[0]+"://" + device +":"+portProtocol[1]+ "/";

            int response_code = HttpURLConnection.HTTP_OK;

            response_code = conn.getResponseCode();

            return response_code;

        } catch(SocketTimeoutException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch(SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            return 525;
        }catch (MalformedURLException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (ConnectException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (UnknownHostException e){
            LOGGER.log(Level.WARNING,e.getMessage());
            return 524;
        }catch (Exception e){
            // With no SocketException clause here, socket errors other than a refused connection
            // fall through to this 500 branch and are logged as severe.
            LOGGER.log(Level.SEVERE, e.getMessage());
            return 500;
        } finally {
            // Disconnect runs only when a connection object exists.
            if(conn!=null){
                conn.disconnect();
            }
        }

    }

}
