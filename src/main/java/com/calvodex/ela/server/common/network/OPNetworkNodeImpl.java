/*
 * Describes the machine this server runs on as a network node, filling a NetworkNodeInfo from the
 * local host lookup and the server's cached OS. It also gathers every non-loopback local IP
 * address. Host name lookups are handed to the device utility's normalization.
 */
package com.calvodex.ela.server.common.network;

import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.adapter.NetworkNodeAdapter;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class OPNetworkNodeImpl implements NetworkNodeAdapter {

    public OPNetworkNodeImpl() {

    }

   
    public NetworkNodeInfo getLocalDeviceInfo() {

        InetAddress localDevice = InetAddressHandler.getLocalHost();
        NetworkNodeInfo info = new NetworkNodeInfo();
        // The OS comes from the server details cache rather than the InetAddress, so it reflects
        // whatever that bean holds.
        info.setDeviceOS(ServerDetailsBean.getInstance().getSystemOS());
        // The plain host name is used for both name and display name, while the canonical name
        // goes into the FQDN.
        info.setName(localDevice.getHostName());
        info.setDisplayname(localDevice.getHostName());
        info.setFqdn(localDevice.getCanonicalHostName());
        info.setIpaddress(localDevice.getHostAddress());

        List<String> availableAddress = new ArrayList<String>();

        try {
            // Loopback addresses are dropped so only addresses reachable from other machines are
            // listed; a failure partway keeps the addresses already collected.
            List<InetAddress> alladdress = InetAddressHandler.getAllLocalIPAddress();
            for (InetAddress address : alladdress) {
                if (!address.isLoopbackAddress()) {
                    availableAddress.add(address.getHostAddress());
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // An empty list is stored as null, so consumers see null rather than an empty list when no
        // usable address was found.
        info.setAvailableIPAddress(availableAddress.size() > 0 ? availableAddress : null);
        return info;
    }
    
    @Override
    public InetAddress normalizeHost(String name) {
        return ELADeviceUtil.normalizeHost(name);
    }
}
