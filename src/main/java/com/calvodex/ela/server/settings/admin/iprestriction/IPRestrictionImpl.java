/*
 * Decides whether a request address belongs to another node of the same distributed deployment,
 * and the answer depends on this node's role. On the admin server, the address is compared with
 * every HOSTNAME in the Collectors table. On a collector, it is compared with the
 * adminserver.hostname entry of the enterprise properties file. Hostnames are resolved through DNS
 * on every call. Any failure, such as a missing value or an unresolvable name, ends in false.
 */
package com.calvodex.ela.server.settings.admin.iprestriction;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.iprestriction.IPRestrictionAdapter;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IPRestrictionImpl implements IPRestrictionAdapter {
    private static Logger logger = Logger.getLogger(IPRestrictionImpl.class.getName());

    @Override
    public boolean isOtherInternalRequest(InetAddress reqAdd) {

        try {
            if (DistributedSystemProperties.getInstance().isAdminServer()) {
                // On the admin server, a request is internal if it comes from one of the collectors
                DataObject dataObject = CommonUtil.getPersistence().get("Collectors", (Criteria) null);
                if (!dataObject.isEmpty()) {
                    Iterator itr = dataObject.getRows("Collectors");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        // An exception here, for example an unknown host, leaves the loop at once,
                        // so later rows are never compared and the catch below returns false.
                        InetAddress ipAddr = InetAddress.getByName((String) row.get("HOSTNAME"));
                        // InetAddress equality compares the resolved IP addresses, not the
                        // hostname strings.
                        if(ipAddr.equals(reqAdd)){
                            return true;
                        }
                    }
                }
                return false;
            } else {
                // On a collector, a request is internal if it comes from the configured admin server
                if(!new File(DistributedSystemConstants.Files.Enterprise.PATH).exists()) {
                    return false;
                }

                Properties properties = PropertiesFileUtil.getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH);
                String adminHostName = properties.getProperty("adminserver.hostname");
                if (adminHostName == null) {
                    return false;
                }
                InetAddress ipAddr = InetAddress.getByName(adminHostName);
                if(!ipAddr.equals(reqAdd)){
                    return false;
                }
                return true;
            }
        }catch (Exception e){
            // The exception is logged at INFO and the method falls through to false rather than
            // rethrowing.
            logger.log(Level.INFO, "Exception while getting Server Details", e);
        }
        return false;
    }
}
