/*
 * Stores, reads, updates and deletes credentials of two types through CredentialHandler against
 * the database. Setup creates a type table with unique names and a base credential table that
 * points to a type. It also creates two detail tables keyed by the base credential's id, plus a
 * table of user name, password and domain for domain accounts. It then seeds the KEY_BASED and
 * DOMAIN types. In each test, getCustomCredential builds an unsaved credential from the request's
 * TYPE and CREDENTIAL_JSON. createNewCredentialEntry saves it and gives it an id, and
 * getCredential reads it back as the matching subclass.
 */
package com.calvodex.ads.fw.common.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class CredentialHandlerTest {

    @BeforeClass
    public static void createTables() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI api = RelationalAPI.getInstance();
        // HANDLER_CLASS is left null in the seeded rows.
        api.execute("CREATE TABLE IF NOT EXISTS ADSAuthCredentialTypes (AUTH_TYPE_ID BIGSERIAL PRIMARY KEY, AUTH_TYPE_NAME VARCHAR(100) UNIQUE NOT NULL,"
                + " HANDLER_CLASS VARCHAR(255))");
        api.execute("CREATE TABLE IF NOT EXISTS ADSAuthCredentials (AUTH_CREDENTIAL_ID BIGSERIAL PRIMARY KEY,"
                + " AUTH_TYPE_ID BIGINT REFERENCES ADSAuthCredentialTypes (AUTH_TYPE_ID), AUTH_CREDENTIAL_NAME VARCHAR(255))");
        // ON DELETE CASCADE removes the detail row when its base credential row is deleted.
        api.execute("CREATE TABLE IF NOT EXISTS ADSKeyBasedAuthCredentials (AUTH_CREDENTIAL_ID BIGINT PRIMARY KEY"
                + " REFERENCES ADSAuthCredentials (AUTH_CREDENTIAL_ID) ON DELETE CASCADE, AUTH_TOKEN TEXT)");
        api.execute("CREATE TABLE IF NOT EXISTS ADSCredentials (CREDENTIAL_ID BIGSERIAL PRIMARY KEY, USER_NAME VARCHAR(255), PASSWORD TEXT, DOMAIN_NAME VARCHAR(255))");
        api.execute("CREATE TABLE IF NOT EXISTS ADSDomainAuthCredentials (AUTH_CREDENTIAL_ID BIGINT PRIMARY KEY"
                + " REFERENCES ADSAuthCredentials (AUTH_CREDENTIAL_ID) ON DELETE CASCADE, CREDENTIAL_ID BIGINT REFERENCES ADSCredentials (CREDENTIAL_ID))");
        // ON CONFLICT DO NOTHING against the unique name lets reruns seed the types without
        // duplicates.
        api.execute("INSERT INTO ADSAuthCredentialTypes (AUTH_TYPE_NAME) VALUES ('KEY_BASED') ON CONFLICT (AUTH_TYPE_NAME) DO NOTHING");
        api.execute("INSERT INTO ADSAuthCredentialTypes (AUTH_TYPE_NAME) VALUES ('DOMAIN') ON CONFLICT (AUTH_TYPE_NAME) DO NOTHING");
    }

    /**
     * This is the request shape getCustomCredential reads: the type name plus that type's fields.
     */
    private static JSONObject request(String type, JSONObject fields) {
        return new JSONObject().put("TYPE", type).put("CREDENTIAL_JSON", fields);
    }

    @Test
    public void storedKeyIsReadBackUpdatedAndDeleted() throws Exception {
        BaseCredential credential = CredentialHandler.getCustomCredential(request("KEY_BASED", new JSONObject().put("AUTH_TOKEN", "token-1")));
        CredentialHandler.createNewCredentialEntry(credential);
        // The id is known only after createNewCredentialEntry has stored the entry.
        Long id = credential.getAuthCredentialId();
        assertNotNull(id);

        KeyBasedCredentials stored = (KeyBasedCredentials) CredentialHandler.getCredential(id);
        assertEquals("token-1", stored.getAuthToken());
        // The stored type is read back by its name.
        assertEquals("KEY_BASED", stored.getCredentialType().getType());

        stored.setAuthToken("token-2");
        CredentialHandler.updateCredentialEntry(stored);
        assertEquals("token-2", ((KeyBasedCredentials) CredentialHandler.getCredential(id)).getAuthToken());
        // With argument true, credentialObject leaves out the token.
        assertFalse(stored.credentialObject(true).has("AUTH_TOKEN"));

        assertTrue(CredentialHandler.deleteCredential(id));
        // Once the credential is deleted, getCredential answers null rather than throwing.
        assertNull(CredentialHandler.getCredential(id));
    }

    @Test
    public void domainAccountIsSplitStoredAndReadBack() throws Exception {
        // The Java literal "CORP\\alice" is CORP\alice, which is split at the backslash into
        // domain CORP and user alice.
        BaseCredential credential = CredentialHandler.getCustomCredential(request("DOMAIN", new JSONObject().put("USERNAME", "CORP\\alice").put("PASSWORD", "s3cret")));
        CredentialHandler.createNewCredentialEntry(credential);
        DomainCredentials stored = (DomainCredentials) CredentialHandler.getCredential(credential.getAuthCredentialId());
        assertEquals("alice", stored.getUserName());
        assertEquals("CORP", stored.getDomain());
        // The password reads back as given.
        assertEquals("s3cret", stored.getPassword());
        assertTrue(CredentialHandler.deleteCredential(credential.getAuthCredentialId()));
    }

    /**
     * A type with no seeded row or handler is refused with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeHasNoHandler() {
        CredentialHandler.getCustomCredential(request("NO_SUCH_TYPE", new JSONObject()));
    }
}
