/*
 * Runs an in-memory LDAP server with schema checking off, holding a base domain, two nested OUs,
 * two person users and one computer-category entry, plus a bind credential for the service
 * account. Each test builds domain properties that point at this server and calls static directory
 * methods. The calls cover a plain search, connecting with a wrong password, a search against a
 * port nothing listens on, the inactive-users report through a listener, and the check of a user's
 * password by binding. The server is started once for the class and shut down after it, and no
 * test changes its entries.
 */
package com.adventnet.sym.adsm.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory access against a small LDAP server in the test: searches, the report listener,
 * the values as the self-service callers read them, and the bind check of a user's password.
 */
public class ADHandlerDirectoryTest {

    static InMemoryDirectoryServer server;
    static final String BASE = "DC=corp,DC=test";
    /**
     * Sixteen bytes stored as the binary objectGUID of each user; the first test compares the
     * string that the search returns for it.
     */
    static final byte[] GUID = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10};

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so directory-style classes and attributes such
        // as objectCategory and sAMAccountName are accepted without definitions.
        config.setSchema(null);
        // Lets this DN bind with its password although no entry exists for it.
        config.addAdditionalBindCredentials("CN=svc,DC=corp,DC=test", "svc-pass");
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry(BASE, new Attribute("objectClass", "domainDNS")));
        server.add(new Entry("OU=Sales," + BASE, new Attribute("objectClass", "organizationalUnit")));
        server.add(new Entry("OU=East,OU=Sales," + BASE, new Attribute("objectClass", "organizationalUnit")));
        server.add(user("CN=Alice,OU=Sales," + BASE, "alice", "130000000000000000", "Alice-pass1"));
        server.add(user("CN=Bob,OU=East,OU=Sales," + BASE, "bob", null, "Bob-pass1"));
        // This entry has objectClass user but objectCategory computer, so filters requiring
        // objectCategory=person leave it out; it also has no lastLogon.
        server.add(new Entry("CN=Carol,OU=Sales," + BASE, new Attribute("objectClass", "user"), new Attribute("objectCategory", "computer"), new Attribute("sAMAccountName", "carol$")));
        server.startListening();
    }

    /**
     * lastLogon is added only when given, so a null argument yields a user without it.
     */
    static Entry user(String dn, String sam, String lastLogon, String password) {
        Entry e = new Entry(dn, new Attribute("objectClass", "top", "person", "user"), new Attribute("objectCategory", "person"),
                new Attribute("sAMAccountName", sam), new Attribute("objectGUID", GUID), new Attribute("userPassword", password),
                new Attribute("whenCreated", "20240102030405.0Z"));
        if (lastLogon != null) {
            e.addAttribute("lastLogon", lastLogon);
        }
        return e;
    }

    @AfterClass
    public static void stop() {
        server.shutDown(true);
    }

    /**
     * The controller list holds the server's actual listen port, and SSL is off so the connection
     * is plain LDAP; the password varies so tests can try a wrong one.
     */
    static Properties domain(String password) {
        Properties p = new Properties();
        p.setProperty("DOMAIN_NAME", "corp.test");
        p.setProperty("USER_DISTINGUISHED_NAME", "CN=svc,DC=corp,DC=test");
        p.setProperty("PASSWORD", password);
        p.setProperty("SSL", "false");
        p.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(Arrays.asList("localhost:" + server.getListenPort())));
        return p;
    }

    @Test
    public void searchReturnsValuesUnderTheRequestedNames() throws Exception {
        // Names are requested in a case that differs from the stored sAMAccountName, and results
        // must come back keyed by the requested spelling.
        ArrayList attrs = new ArrayList(Arrays.asList("samAccountName", "objectGUID", "whenCreated"));
        ArrayList list = ADHandler.getObjectsWithOutListener(domain("svc-pass"), BASE, attrs, "(&(objectClass=user)(objectCategory=person)(samAccountName=alice))");
        assertEquals(1, list.size());
        Properties alice = (Properties) list.get(0);
        assertEquals("alice", ((List) alice.get("samAccountName")).get(0));
        // The binary GUID must come back as a braced, hyphenated, upper-case hex string.
        assertEquals("{04030201-0605-0807-090A-0B0C0D0E0F10}", ((List) alice.get("objectGUID")).get(0));
        // The expected value is built with the same conversion the handler applies to whenCreated,
        // so only the conversion path is checked.
        assertEquals(String.valueOf(ADHandler.toFileTime(1704164645000L)), ((List) alice.get("whenCreated")).get(0));
        // distinguishedName is returned even though it was not requested.
        assertEquals("CN=Alice,OU=Sales,DC=corp,DC=test", ((List) alice.get("distinguishedName")).get(0));
    }

    @Test
    public void wrongServiceAccountIsRecordedAndThrown() {
        NativeError err = new NativeError();
        try {
            ADHandler.connect(domain("wrong"), err);
            throw new AssertionError("bind with a wrong password succeeded");
        } catch (NativeException e) {
            assertEquals("adssp.error.native.domain_settgs_credential_incorrect", e.getExceptionMsg());
            // Besides throwing, connect records the failure in the passed error object, keyed by
            // domain name.
            assertEquals("SEVERE", err.getSeverityLevel("corp.test"));
            // 49 is the LDAP result code for invalid credentials.
            assertEquals("49", e.getExceptionCode());
        }
    }

    @Test
    public void unreachableControllerGivesServersNotOperational() {
        Properties p = domain("svc-pass");
        // Nothing listens on loopback port 1, so every connection attempt fails.
        p.put("DOMAIN_CONTROLLER_LIST", new ArrayList<String>(Arrays.asList("127.0.0.1:1")));
        try {
            ADHandler.getObjectsWithOutListener(p, BASE, new ArrayList(), "(objectClass=*)");
            throw new AssertionError("search without a controller succeeded");
        } catch (com.calvodex.adssp.server.exception.NativeException e) {
            assertEquals("adssp.error.native.domainutil.servers_not_operational", e.getExceptionMsg());
        }
    }

    @Test
    public void inactiveUsersReportHonoursCutoffAndOneLevelScope() throws Exception {
        final List<String> found = new ArrayList<String>();
        NativeListener listener = new NativeListener() {
            public void addRow(Properties prop) {
                found.add((String) ((List) prop.get("sAMAccountName")).get(0));
            }
        };
        ArrayList attrs = new ArrayList(Arrays.asList("sAMAccountName", "lastLogon"));
        // Alice's stored lastLogon value is below the raw value this cutoff is built from and Bob
        // has none; both are expected, while the computer entry is left out.
        long cutoff = ADHandler.fromFileTime(131000000000000000L);
        ADHandler.getInActiveUsers(domain("svc-pass"), "OU=Sales," + BASE, null, attrs, listener, new Properties(), cutoff);
        // Sorted because the listener receives rows in no set order.
        assertEquals(Arrays.asList("alice", "bob"), sorted(found));

        found.clear();
        Properties oneLevel = new Properties();
        // With the lower cutoff Alice's value is above it, so she drops out; Bob sits in a child
        // OU, which one-level scope excludes, so nothing is found.
        oneLevel.put("DONT_INHERIT_OUS", Boolean.TRUE);
        ADHandler.getInActiveUsers(domain("svc-pass"), "OU=Sales," + BASE, null, attrs, listener, oneLevel, ADHandler.fromFileTime(129000000000000000L));
        assertTrue(found.isEmpty());
    }

    static List<String> sorted(List<String> l) {
        List<String> s = new ArrayList<String>(l);
        java.util.Collections.sort(s);
        return s;
    }

    @Test
    public void userPasswordIsCheckedByBinding() {
        String dc = "localhost:" + server.getListenPort();
        Properties ok = ADHandler.DomainUserADAuth(dc, "corp.test", "CN=Alice,OU=Sales," + BASE, "Alice-pass1", "false");
        assertEquals("true", ok.getProperty("IsAuthenticated"));
        Properties bad = ADHandler.DomainUserADAuth(dc, "corp.test", "CN=Alice,OU=Sales," + BASE, "nope", "false");
        assertEquals("false", bad.getProperty("IsAuthenticated"));
        // A failed bind also returns the server's error text under Bind_Error.
        assertNotNull(bad.getProperty("Bind_Error"));
        // An LDAP simple bind with an empty password is unauthenticated and may be accepted, so
        // the check must not report success for it; parseBoolean also reads a missing property as
        // false.
        Properties empty = ADHandler.DomainUserADAuth(dc, "corp.test", "CN=Alice,OU=Sales," + BASE, "", "false");
        assertFalse(Boolean.parseBoolean(empty.getProperty("IsAuthenticated")));
    }
}
