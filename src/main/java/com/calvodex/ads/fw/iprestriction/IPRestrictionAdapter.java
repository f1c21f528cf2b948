package com.calvodex.ads.fw.iprestriction;

import java.net.InetAddress;

/**
 * The product's part of the IP restriction (IP_RESTRICTION_ADAPTER in the ObjectFactory): which
 * requests come from its own servers and so are never restricted.
 */
public interface IPRestrictionAdapter {

    boolean isOtherInternalRequest(InetAddress requestAddress);
}
