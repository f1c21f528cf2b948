package com.calvodex.itsf.common.network.dns.inet;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Host name and address lookups for this server and for the devices it manages.
 */
public class InetAddressHandler {

    private static final Logger LOGGER = Logger.getLogger(InetAddressHandler.class.getName());

    private InetAddressHandler() {
    }

    /**
     * Resolves a host name or address text, or returns null when it cannot be resolved.
     */
    public static InetAddress getInetAddress(String host) {
        if (host == null) {
            return null;
        }
        try {
            return InetAddress.getByName(host.trim());
        } catch (UnknownHostException | SecurityException exp) {
            LOGGER.log(Level.FINE, "Unable to resolve host {0} : {1}", new Object[]{host, exp.getMessage()}); //No I18N
            return null;
        }
    }

    /**
     * The address of this machine; the loopback address when the local name does not resolve.
     */
    public static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException exp) {
            LOGGER.log(Level.WARNING, "Unable to resolve the local host, loopback address used : {0}", exp.getMessage()); //No I18N
            return InetAddress.getLoopbackAddress();
        }
    }

    public static String getHostName() {
        return getLocalHost().getHostName();
    }

    /**
     * This machine's name without its domain part.
     */
    public static String getLocalDeviceName() {
        return getNameFromFQDN(getHostName());
    }

    /**
     * The host part of a fully qualified name: "srv1.corp.local" gives "srv1". An address is
     * returned as it is.
     */
    public static String getNameFromFQDN(String fqdn) {
        if (fqdn == null || isInetAddress(fqdn)) {
            return fqdn;
        }
        int index = fqdn.indexOf('.');
        return index > 0 ? fqdn.substring(0, index) : fqdn;
    }

    /**
     * Every address bound to this machine's network interfaces.
     */
    public static List<InetAddress> getAllLocalIPAddress() throws SocketException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            Enumeration<InetAddress> bound = interfaces.nextElement().getInetAddresses();
            while (bound.hasMoreElements()) {
                addresses.add(bound.nextElement());
            }
        }
        return addresses;
    }

    /**
     * True when the name or address is this machine: its host name (with or without domain), a
     * loopback or wildcard address, or an address bound to one of its interfaces.
     */
    public static boolean isLocalMachine(String host) {
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        String name = host.trim();
        InetAddress localHost = getLocalHost();
        if (verifyHostname(localHost, name)) {
            return true;
        }
        InetAddress address = getInetAddress(name);
        if (address == null) {
            return false;
        }
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException exp) {
            LOGGER.log(Level.FINE, "Unable to check local interfaces for {0}", name); //No I18N
            return false;
        }
    }

    /**
     * True when the name is the given machine's address text, host name or fully qualified name;
     * a name without domain part matches the host part of the other. Names compare ignoring case.
     */
    public static boolean verifyHostname(InetAddress address, String hostName) {
        if (address == null || hostName == null) {
            return false;
        }
        String name = hostName.trim();
        if (name.equalsIgnoreCase(address.getHostAddress())) {
            return true;
        }
        String[] knownNames = {address.getHostName(), address.getCanonicalHostName()};
        for (String known : knownNames) {
            if (known == null || isInetAddress(known)) {
                continue;
            }
            boolean shortName = name.indexOf('.') < 0 || known.indexOf('.') < 0;
            if (name.equalsIgnoreCase(known) || (shortName && getNameFromFQDN(name).equalsIgnoreCase(getNameFromFQDN(known)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for IPv4 or IPv6 address text; no name lookup is made.
     */
    public static boolean isInetAddress(String value) {
        return value != null && InetAddressValidator.getInstance().isValid(value.trim());
    }

    public static boolean isValidInet4Address(String value) {
        return value != null && InetAddressValidator.getInstance().isValidInet4Address(value.trim());
    }
}
