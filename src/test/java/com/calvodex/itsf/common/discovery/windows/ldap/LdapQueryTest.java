/*
 * Checks the LDAP filter strings built by ADQueryBase. It covers the workstation filter, the
 * all-users filter with group criteria from a JSON array ANDed onto it, and an empty criteria
 * array, which must leave the user filter as it was.
 */
package com.calvodex.itsf.common.discovery.windows.ldap;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The directory filters the discovery runs with.
 */
public class LdapQueryTest {

    @Test
    public void workstationsAreComputersWhoseSystemIsNotAServer() {
        // Category and class are tested together in their own AND. The NOT clause drops any
        // computer whose operatingSystem matches the Windows*Server* wildcard.
        assertEquals("(&(&(objectCategory=computer)(objectClass=computer))(!(operatingSystem=Windows*Server*)))",
                ADQueryBase.getWorkstations().getQueryString());
    }

    @Test
    public void groupCriteriaEscapeTheDistinguishedNameAndJoinAsAsked() {
        // Each group entry carries its distinguished name, its primary group token and an
        // OPERATION value. The first name contains parentheses, which must be escaped in the
        // filter.
        JSONArray groups = new JSONArray()
                .put(new JSONObject().put("DISTINGUISHEDNAME", "CN=Ops (EU),DC=corp").put("PRIMARY_GROUP_TOKEN", "1105").put("OPERATION", "AND"))
                .put(new JSONObject().put("DISTINGUISHEDNAME", "CN=Dev,DC=corp").put("PRIMARY_GROUP_TOKEN", "1106").put("OPERATION", "OR"));
        BasicLdapQuery users = ADQueryBase.getAllUsers();
        users.andQuery(ADQueryBase.getLDAPwithGroupCriteria(groups));

        // Each group becomes an OR of a transitive memberOf match, using Active Directory's
        // in-chain matching rule OID, and a primaryGroupID match. The two group clauses are joined
        // by an outer OR, and "(EU)" appears as \28EU\29, the hex escapes for parentheses in LDAP
        // filters.
        assertEquals("(&(&(objectCategory=user)(objectClass=user))"
                + "(|(|(memberOf:1.2.840.113556.1.4.1941:=CN=Ops \\28EU\\29,DC=corp)(primaryGroupID=1105))"
                + "(|(memberOf:1.2.840.113556.1.4.1941:=CN=Dev,DC=corp)(primaryGroupID=1106))))", users.getQueryString());
    }

    @Test
    public void aMissingGroupCriteriaLeavesTheQueryAsItWas() {
        BasicLdapQuery users = ADQueryBase.getAllUsers();
        users.andQuery(ADQueryBase.getLDAPwithGroupCriteria(new JSONArray()));

        // No extra AND wraps the user filter, so an empty criteria array adds nothing to the
        // query.
        assertEquals("(&(objectCategory=user)(objectClass=user))", users.getQueryString());
    }
}
