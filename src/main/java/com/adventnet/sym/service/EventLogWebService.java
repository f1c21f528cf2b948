package com.adventnet.sym.service;

import com.adventnet.mfw.service.WebService;
import com.adventnet.sa.server.util.DerivedXMLHandler;
import com.adventnet.sym.security.server.EventlogpersUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Web service of the Event Log Server. Before starting, it resets a bind
 * address whose network adapter is missing and supplies the keystore password
 * when SSL is configured with an encrypted password.
 * </p>
 *
 * @see WebService
 */
public class EventLogWebService extends WebService {
  private static final Logger LOGGER = Logger.getLogger(EventLogWebService.class.getName());

  @Override
  public void start() throws Exception {
    // server.xml is read once here, and the keystore password is fetched before the bind address
    // is changed, so both checks work on the file as it was loaded.
    DerivedXMLHandler xmlH = new DerivedXMLHandler("server.xml");
    String existingPwd = xmlH.getConnectionSettings("name", "SSL", "keystorePass");
    String bindIp = xmlH.getBindAddress();
    // Reset the bind address to the default when the associated network adapter is missing
    if (bindIp != null && !bindIp.equals("") && !IsAdapterConnected(bindIp)) {
      xmlH.updateBindAddress("0.0.0.0");
      LOGGER.log(Level.INFO, "bound IP adapter missing, resetting to default");
    }
    if (existingPwd != null) {
      // Only the placeholder form "${<keystorepasswordkey>}" triggers the lookup. A literal
      // password in server.xml is left alone.
      if (existingPwd.equals("${" + EventlogpersUtil.keystorepasswordkey + "}")) {
        String pwd = EventlogpersUtil.getKeystorePwd();
        System.setProperty(EventlogpersUtil.keystorepasswordkey, pwd);
      } else {
        LOGGER.info("SSl configured : Not encrypted so no need to take key value");
      }
    } else {
      LOGGER.info("SSl not configured :  no need to take key value");
    }
    // The parent start runs last, so the bind-address reset and the system property are already in
    // place when the service starts.
    super.start();
  }

  /**
   * Checks whether the given bind address belongs to one of the local network adapters.
   * @param adapterAddress - Configured  bind address
   * @return true/false based on the connection status.
   */
  private boolean IsAdapterConnected(String adapterAddress) {
    // Comparison is by the exact text of getHostAddress(). A SocketException or no matching
    // adapter gives false, which makes start() reset the bind address to 0.0.0.0.
    boolean isAvailable = false;
    try {
      Iterator iterator = ConnectionUtil.getAllLocalIPAddress().iterator();
      InetAddress address;
      do {
        if (!iterator.hasNext()) {
          return isAvailable;
        }
        address = (InetAddress) iterator.next();
      } while (!address.getHostAddress().equals(adapterAddress));
      isAvailable = true;
    } catch (SocketException e) {
      LOGGER.log(Level.INFO, "Exception while validating bind address", e);
    }
    return isAvailable;
  }

}
