/*
 * Tests IPRestrictionHandler against a database table, ADSIPRestriction, which is created if
 * missing and emptied before and after the class. Each test first saves the settings it relies on
 * through saveSettings, because all tests share this one table. The reply carries sSTATUS when a
 * save succeeds and eSTATUS when it is refused. The test then checks isAddressAllowed or
 * getSettings.
 */
package com.calvodex.ads.fw.iprestriction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class IPRestrictionHandlerTest {

    @BeforeClass
    public static void createTable() throws Exception {
        // Falls back to the relative "home" folder when no server.home is given, which is where
        // the database settings file is looked up.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // IP_ADDRESS holds the address lists as JSON text, as the parse of getSettings output in
        // the last test shows.
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS ADSIPRestriction (IS_ENABLED BOOLEAN, IP_ADDRESS TEXT)");
        RelationalAPI.getInstance().execute("DELETE FROM ADSIPRestriction");
    }

    @AfterClass
    public static void clear() throws Exception {
        RelationalAPI.getInstance().execute("DELETE FROM ADSIPRestriction");
    }

    private static JSONObject settings(boolean enabled) {
        // Holds an IPv4 range written as a FROM/TO object, an IPv6 range written as one hyphenated
        // string, and one single address.
        return new JSONObject().put("IS_ENABLED", enabled)
                .put("ipRange", new JSONArray().put(new JSONObject().put("FROM", "10.1.1.10").put("TO", "10.1.1.50")).put("fd00::1-fd00::ff"))
                .put("uniqueAddress", new JSONArray().put("172.16.5.5"));
    }

    @Test
    public void enabledRestrictionAllowsOnlyListedAddressesAndRanges() {
        assertTrue(IPRestrictionHandler.saveSettings(settings(true)).has("sSTATUS"));
        // Both ends of the range are allowed and one past either end is refused, so range bounds
        // are inclusive.
        assertTrue(IPRestrictionHandler.isAddressAllowed("10.1.1.10"));
        assertTrue(IPRestrictionHandler.isAddressAllowed("10.1.1.50"));
        assertTrue(IPRestrictionHandler.isAddressAllowed("172.16.5.5"));
        assertTrue(IPRestrictionHandler.isAddressAllowed("fd00::80"));
        assertFalse(IPRestrictionHandler.isAddressAllowed("10.1.1.51"));
        assertFalse(IPRestrictionHandler.isAddressAllowed("10.1.1.9"));
        assertFalse(IPRestrictionHandler.isAddressAllowed("fd00::100"));
        // A string that is not an address is refused rather than throwing.
        assertFalse(IPRestrictionHandler.isAddressAllowed("not-an-address"));
    }

    @Test
    public void disabledRestrictionAllowsEveryAddress() {
        IPRestrictionHandler.saveSettings(settings(false));
        // With the restriction off, an address in none of the lists passes, and IS_ENABLED false
        // is what gets stored.
        assertTrue(IPRestrictionHandler.isAddressAllowed("203.0.113.9"));
        assertFalse(IPRestrictionHandler.getSettings().getBoolean("IS_ENABLED"));
    }

    @Test
    public void invalidAddressesAreNotSaved() {
        IPRestrictionHandler.saveSettings(settings(true));
        // A range whose start is above its end is refused.
        JSONObject reversed = new JSONObject().put("IS_ENABLED", true).put("ipRange", new JSONArray().put("10.0.0.9-10.0.0.1"));
        assertTrue(IPRestrictionHandler.saveSettings(reversed).has("eSTATUS"));
        // An octet above 255 makes the address invalid and the save is refused.
        JSONObject badOctet = new JSONObject().put("IS_ENABLED", true).put("uniqueAddress", new JSONArray().put("10.0.0.256"));
        assertTrue(IPRestrictionHandler.saveSettings(badOctet).has("eSTATUS"));
        // After the two refused saves, the stored single-address list still equals the one from
        // the first save, so a refused save leaves the stored settings as they were.
        assertEquals(settings(true).getJSONArray("uniqueAddress").toString(),
                new JSONObject(IPRestrictionHandler.getSettings().getString("IP_ADDRESS")).getJSONArray("uniqueAddress").toString());
    }
}
