/*
 * Sends a high-availability alert mail when the local web server port answers. run calls
 * secondaryServerAlert. That method reads the web protocol and takes the port from conf/server.xml
 * under the server.home property. It then probes that port on the localIp address with
 * DeviceStatusValidator. If the probe succeeds, it loads the subject and message from the product
 * resource bundle and mails them to the recipients built by getToAddress. Exceptions anywhere in
 * this path are logged and printed rather than thrown to the caller.
 */
package com.calvodex.ela.server.ha;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.LAInstallUtil;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.settings.client.ProductNotificationManager;
import com.calvodex.itsf.common.network.status.DeviceStatusValidator;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HACheck implements Runnable {
    public static final Logger LOGGER = Logger.getLogger(HACheck.class.getName());
    @Override
    public void run() {
        secondaryServerAlert();
    }


    private void secondaryServerAlert(){
        int port = 0;
        try {
            String protocol = LAClientUtil.getWebProtocol(); // check the protocol type

            LOGGER.log(Level.INFO,"check protocol for Mail"+protocol);
            //get the web sever port
            String buildConfPath = System.getProperty("server.home");
            String serverXMLPath = buildConfPath + File.separator + "conf" + File.separator + "server.xml";
            port = LAInstallUtil.getWebServerPort(serverXMLPath);
            LOGGER.log(Level.INFO,"port no check for Mail =="+port);
            //get the ip address
            String bindAddr = System.getProperty("localIp");

            //get the port results
            if(DeviceStatusValidator.checkPortstatus(bindAddr, port, true)) {
                LOGGER.log(Level.INFO, "port check output true");
                ResourceBundle notificationBundle = ProductBundle.getInstance().getBundle();
                String message = notificationBundle.getString("Mail.HAalertMessage");
                String subject = notificationBundle.getString("Mail.HAalertSubject");
                String toaddress = getToAddress();
                LOGGER.log(Level.INFO,"HA Alert mail called with message : {0}", message);
                Mailer ma = new Mailer(toaddress, subject, message, true);
                boolean mailresult = ma.sendMail();
                // Only a successful send is logged. A false return from sendMail leaves no log
                // entry.
                if(mailresult){
                    LOGGER.log(Level.INFO,"Mail send Succesfully for HighAvailability Monitor:::\n{0}\n{1}\n{2}",new String[]{subject, toaddress, message});
                }
            }else{
                LOGGER.log(Level.INFO, "port check output false");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while calling check the server port");
            e.printStackTrace();
        }
    }

    /**
     * Builds a comma-separated recipient list: the collector-down notification ids first, then the
     * LAlertMail configuration value. For example, "A" and "B" give "A,B", only the second gives
     * "B", and neither gives an empty string. Lookup exceptions propagate to secondaryServerAlert.
     */
    private String getToAddress() throws Exception
    {
        StringBuilder toaddress=new StringBuilder();
        String tempMail;

        //Append the mail ids configured for the collector down notification
        tempMail=ProductNotificationManager.getMailIdsforNotification("LogCollectorDownNotification");
        if (tempMail != null)
        {
            toaddress.append(tempMail);
        }

        //Append LogCollector Mail Address
        tempMail=(String)ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations","LAlertMail");
        if (tempMail != null)
        {
            // The comma is added only when the first lookup contributed text, so the result never
            // starts with a separator.
            if (toaddress.length() > 0)
            {
                toaddress.append(",");
            }
            toaddress.append(tempMail);
        }

        return toaddress.toString();
    }
}
