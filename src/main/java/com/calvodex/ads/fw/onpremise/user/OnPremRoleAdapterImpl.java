package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.ds.query.SelectQuery;

/**
 * Role rules of an on-premise installation: every role may be copied, edited and deleted, and
 * the role queries are used as built. Products narrow these.
 */
public class OnPremRoleAdapterImpl {

    public SelectQuery finalizeActionSelectQuery(SelectQuery selectQuery) {
        return selectQuery;
    }

    public SelectQuery finalizeUserDelegationSelectQuery(SelectQuery selectQuery) {
        return selectQuery;
    }

    public boolean canCopyThisRole(Long roleId) {
        return true;
    }

    public boolean canDeleteThisRole(Long roleId) {
        return true;
    }

    public boolean canEditThisRole(Long roleId) {
        return true;
    }
}
