package com.adventnet.sym.adsm.common.server.admin;

import java.util.Properties;

/**
 * The older name of the secondary attributes handler; it answers with the self-service part's.
 */
public class SecondaryAttributesHandler extends com.calvodex.adssp.server.admin.SecondaryAttributesHandler {

    /** The user's mail and mobile notification attributes. */
    public static Properties getNotificationAttributes(String loginName, String domainName) {
        return getNotificationAttributes(loginName, domainName, null);
    }
}
