/*
 * Checks the directory helpers on fixed inputs with no server. It covers search filters built from
 * report filters, the reason code read from a refused bind, SID formatting, the change-password
 * check on a hand-built descriptor, and how the native error list throws by key. Each assertion
 * pins an exact string or flag, so a change to escaping or parsing fails here first.
 */
package com.adventnet.sym.adsm.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The rules the directory jobs rest on: search filters built from report filters, the reading of
 * refused binds, SIDs, and the change-password right in a security descriptor.
 */
public class ADHandlerRulesTest {

    @Test
    public void reportFiltersBecomeEscapedTermsAndScopeFlagsDoNot() {
        Properties filters = new Properties();
        filters.put("memberOf", "CN=Sales (EU),OU=Groups,DC=corp,DC=test");
        filters.put("DONT_INHERIT_OUS", "true");
        filters.put("DOMAIN_VS_DONT_INHERIT_OUS", new JSONArray().put("corp.test"));
        // Parentheses in a value become \28 and \29 while commas stay. The two scope flags add no
        // term, so only memberOf joins the base filter under "(&".
        assertEquals("(&(objectClass=user)(memberOf=CN=Sales \\28EU\\29,OU=Groups,DC=corp,DC=test))", ADHandler.buildFilter("(objectClass=user)", filters));
        // With no filters the base filter comes back unchanged and is not wrapped in "(&".
        assertEquals("(objectClass=user)", ADHandler.buildFilter("(objectClass=user)", new Properties()));
    }

    @Test
    public void refusedBindReasonIsReadFromTheDiagnostic() {
        // The expected reason is the token after "data " up to the comma, here "775".
        String reason = ADHandler.getBindReason("[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data 775, v3839]");
        assertEquals("775", reason);
        // A diagnostic without a data field gives null, not an empty string.
        assertEquals(null, ADHandler.getBindReason("[LDAP: error code 49 - Invalid Credentials]"));
    }

    @Test
    public void binarySidIsFormatted() {
        byte[] sid = {1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, (byte) 0xa0, 0x65, (byte) 0xcf, 0x7e, 0x78, 0x4b, (byte) 0x9b, 0x5f, (byte) 0xe7, 0x7c, (byte) 0x87, 0x70, 0x09, 0x1c, 0, 0};
        assertEquals("S-1-5-21-2127521184-1604012920-1887927527-7177", ADHandler.formatSID(sid));
    }

    /**
     * Builds a 20-byte header whose byte 16 points to offset 20, then an 8-byte list header and a
     * single entry. The entry holds the 16 bytes of guid at +12 and the given SID at +28. For the
     * 12-byte SID the entry is 4+4+4+16+12 = 40 bytes, and the array is 20+8+40 = 68 bytes.
     */
    static byte[] descriptorDenying(byte[] sidBytes) {
        byte[] guid = {0x53, 0x1a, 0x72, (byte) 0xab, 0x2f, 0x1e, (byte) 0xd0, 0x11, (byte) 0x98, 0x19, 0x00, (byte) 0xaa, 0x00, 0x40, 0x52, (byte) 0x9b};
        int aceSize = 4 + 4 + 4 + 16 + sidBytes.length;
        byte[] sd = new byte[20 + 8 + aceSize];
        sd[16] = 20;
        int acl = 20;
        sd[acl + 4] = 1;
        int ace = acl + 8;
        sd[ace] = 0x06;
        // The entry size is stored in one byte, so this layout fits only SIDs short enough to keep
        // aceSize under 256.
        sd[ace + 2] = (byte) aceSize;
        sd[ace + 8] = 1;
        System.arraycopy(guid, 0, sd, ace + 12, 16);
        System.arraycopy(sidBytes, 0, sd, ace + 28, sidBytes.length);
        return sd;
    }

    @Test
    public void changePasswordDeniedOnlyForEveryoneOrSelf() {
        byte[] everyone = {1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        byte[] users = {1, 2, 0, 0, 0, 0, 0, 5, 32, 0, 0, 0, 0x21, 0x02, 0, 0};
        assertTrue(ADHandler.isChangePasswordDenied(descriptorDenying(everyone)));
        // The same entry naming a different SID must not count as a denial.
        assertFalse(ADHandler.isChangePasswordDenied(descriptorDenying(users)));
    }

    @Test
    public void severeErrorsAreThrownByKey() throws Exception {
        NativeError err = new NativeError();
        err.setErrorList("CN=Computers,DC=corp,DC=test", "SEVERE", "32", "adssp.error.native.nosuch_object_on_the_server");
        err.setErrorList("sso", "WARNING", "-1", "adssp.error.native.set_attribute");
        // The key holding only a WARNING entry returns without throwing.
        err.checkForException("sso");
        try {
            err.checkForException("CN=Computers,DC=corp,DC=test");
            throw new AssertionError("no exception");
        } catch (NativeException e) {
            // The thrown exception carries the message key of the SEVERE entry stored under that
            // key.
            assertEquals("adssp.error.native.nosuch_object_on_the_server", e.getExceptionMsg());
        }
    }
}
