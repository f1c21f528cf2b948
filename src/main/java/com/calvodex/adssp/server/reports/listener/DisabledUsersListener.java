/*
 * Fetches disabled user accounts under the given container with ADHandler.getDisabledAccounts,
 * streaming them to the supplied listener. When the inherited dontInheritChildOus flag is set, it
 * adds DONT_INHERIT_OUS with the string value "true".
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Properties;

public class DisabledUsersListener extends AbstractListener {

    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

        Properties searchFilters = new Properties();
        if (dontInheritChildOus) {
            searchFilters.setProperty("DONT_INHERIT_OUS", "true");
        }

        ADHandler.getDisabledAccounts(domainName, loginId, distinguishedName, attributeList, listener, searchFilters);
    }

}
