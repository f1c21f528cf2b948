package com.calvodex.ela.server.ha;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is High Availability Sevice implementation
 * @see com.adventnet.mfw.service.Service
 */

public class HAService implements Service {

    public static final Logger LOGGER = Logger.getLogger(HAService.class.getName());
    /**
     * These fields are read once at class load, so later changes to these system properties are
     * not seen here. create and stop re-read the properties directly.
     */
    static String address  						= System.getProperty("remoteIp") ;
    static String localAddress 					= System.getProperty("localIp");
    static String virtualIP  					= System.getProperty("virtualIp");
    static BufferedReader buff 					= null;
    static Process pro 							= null;
    static Properties additionalParams			= new Properties();
    /**
     * The protocol and web port are also fixed at class load and are passed to the start script as
     * its last two arguments.
     */
    static String protocol 						= LAClientUtil.getWebProtocol(); // check the protocol type
    static String homeDir                      	= System.getProperty("server.home") + File.separator + "conf" + File.separator + "server.xml";
    static int webPort                         	= LAClientUtil.getWebPort();
    /**
     * Enable the virtual IP by running the HA start script.
     *
     * @throws Exception on error while enabling the virtual IP
     */

    public void getIp(String scriptPath) throws Exception{
        LOGGER.log(Level.INFO,"High Availabily protocol check::::"+protocol);
        LOGGER.log(Level.INFO,"High Availabily webport check:::::"+webPort);
        String script ="" ;
        script = scriptPath;
        if (address != null && localAddress != null && virtualIP != null) {
            LOGGER.log(Level.INFO, "::::::::::::::::::Going started the HA script:::::::::::::::::::::::");
            try {
                String vbsPath 	= script+"\\startHA.vbs";
                ArrayList<String> commandList = new ArrayList<>(Arrays.asList("/c", "wscript", "/nologo", vbsPath, address, localAddress, virtualIP,protocol,String.valueOf(webPort)));
                pro = ProcessBuilderWrapper.executeCommand("cmd", commandList);
                LOGGER.log(Level.FINE, "arguments  "+pro);
                buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
                // readLine blocks until the script writes a line or closes its output. The line
                // itself is not used.
                String temp = buff.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs stopHA.vbs with only the virtual IP. It needs virtualIP alone, unlike getIp, which
     * needs all three addresses.
     */
    public void removeIp(String scriptPath) throws Exception
    {
        String script =""  ;
        script = scriptPath;
        if (virtualIP != null) {
            LOGGER.log(Level.INFO, "::::::Going remove the virtual IP:::::::");
            try {
                String vbsPath 							= script+"\\stopHA.vbs";
                ArrayList<String> commandList = new ArrayList<>(Arrays.asList("/c", "wscript", "/nologo", vbsPath, virtualIP));
                pro = ProcessBuilderWrapper.executeCommand("cmd", commandList);

                buff 	= new BufferedReader(new InputStreamReader(pro.getInputStream()));
                String temp = buff.readLine();
            } catch (IOException e) {
            e.printStackTrace();
            }
        }
    }

    /**
     * Starts the HA script when the remote, local and virtual IPs are all configured.
     *
     * @param dataObject DataObject that contains configuration properties
     * @throws Exception on error during high availability initialization
     */
    @Override
    public void create(DataObject dataObject) throws Exception {
        // The same three-property check guards stop, so removal is attempted only where creation
        // was.
        if (System.getProperty("remoteIp") != null && System.getProperty("localIp") != null && System.getProperty("virtualIp") != null) {
            LOGGER.log(Level.INFO, "HA Create Process");
            getIp("..\\tools\\");
        }
    }

    /**
     * Intentionally empty, because the virtual IP is set up in create.
     */
    @Override
    public void start() throws Exception {
    }

    /**
     * Disable the virtual IP inside ELA service during the service shutdown
     *
     * @throws Exception on error while removing the virtual IP
     */
    @Override
    public void stop() throws Exception {
        if (System.getProperty("remoteIp") != null && System.getProperty("localIp") != null && System.getProperty("virtualIp") != null) {
            removeIp("..\\tools\\");
        }
    }
    /**
     * Do nothing
     *
     * @throws Exception never
     */
    @Override
    public void destroy() throws Exception {
    }
}
