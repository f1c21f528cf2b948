package com.calvodex.rmp.es.security;

import java.net.InetAddress;

public class CertificateGenerator {

    /**
     * The host name of this machine; "localhost" when it cannot be found.
     */
    public static String getlocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
